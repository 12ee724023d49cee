/*
 * Shares one concurrent queue of spare packets across threads. obtain takes a packet or makes one,
 * and release resets the packet and returns it.
 */
package packet;



import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reused packets. A packet gets a buffer of the smallest configured size that holds the bytes;
 * on release, buffers larger than the medium size are dropped and the pool keeps at most the
 * configured number of packets.
 */
public final class PacketPool {
    public static ConcurrentLinkedQueue<Packet> pool = new ConcurrentLinkedQueue<Packet>();

    public static Packet obtain(int length) {
        Packet packet = pool.poll();
        if (packet == null) {
            packet = new Packet();
        }

        // A pooled buffer that is already large enough is kept, even if it is bigger than needed.
        // Otherwise the size rounds up: with sizes 256, 1024 and 4096, a length of 300 gets 1024
        // and a length of 5000 gets exactly 5000.
        if (packet.data == null || packet.data.length < length) {
            int size = length;
            if (length <= PacketConfig.smallBufferSize) {
                size = PacketConfig.smallBufferSize;
            } else if (length <= PacketConfig.mediumBufferSize) {
                size = PacketConfig.mediumBufferSize;
            } else if (length <= PacketConfig.largeBufferSize) {
                size = PacketConfig.largeBufferSize;
            }
            packet.data = new byte[size];
        }

        packet.offset = 0;
        packet.length = 0;
        return packet;
    }

    public static void release(Packet packet) {
        if (packet == null) {
            return;
        }

        // Only small and medium buffers return to the pool with their packet. A larger buffer is
        // dropped and rebuilt on the next obtain.
        if (packet.data != null && packet.data.length > PacketConfig.mediumBufferSize) {
            packet.data = null;
        }

        packet.offset = 0;
        packet.length = 0;
        int limit = PacketConfig.smallPoolLimit + PacketConfig.mediumPoolLimit + PacketConfig.largePoolLimit + PacketConfig.reserveCount;
        if (pool.size() < limit) {
            pool.add(packet);
        }
    }
}
