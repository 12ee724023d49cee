/*
 * Base of a socket connection that moves pooled Packets. Subclasses read into decoder.pending and
 * write what nextPacket returns. Every packet goes back to PacketPool through Decoder.dispatch or
 * Encoder.release once it has been handled. The outgoing queue is concurrent, so packets can be
 * added from any thread while the I/O thread polls it.
 */
package net;

import packet.PacketPool;

import packet.Packet;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A byte connection with a queue of packets read (decoder.pending, handed to listener.i) and a
 * queue of packets to write (outgoing, filled by listener.j and drained by nextPacket).
 */
public abstract class Connection {
    public PacketHandler listener;
    public final Decoder decoder = new Decoder();
    public final Encoder encoder = new Encoder();
    public final ConcurrentLinkedQueue<Packet> outgoing = new ConcurrentLinkedQueue<Packet>();

    public Connection(PacketHandler listener) {
        this.listener = listener;
    }

    /** The next packet to write, or null. */
    public Packet nextPacket() {
        return this.outgoing.poll();
    }

    /**
     * Interrupts a blocking select, so newly queued packets are written without waiting for
     * incoming data.
     */
    public abstract void wakeSelector();

    /** Reads what is available; false when the peer closed the channel or reading failed. */
    public abstract boolean readFromChannel();

    /** Writes the queued packets; false when writing failed. */
    public abstract boolean writePending();

    public static class Decoder {
        public final LinkedList<Packet> pending = new LinkedList<Packet>();

        /** Copies bytes into a pooled packet. */
        public Packet decode(byte[] bytes, int offset, int length) {
            // The pooled buffer may be longer than length, so offset and length mark the valid
            // bytes.
            Packet packet = PacketPool.obtain(length);
            System.arraycopy(bytes, offset, packet.data, 0, length);
            packet.offset = 0;
            packet.length = length;
            return packet;
        }

        public void enqueue(Packet packet) {
            this.pending.add(packet);
        }

        /** Returns a handled packet to the pool. */
        public void dispatch(Packet packet) {
            // After this call, obtain may hand the packet out again, so no reference to it may be
            // kept.
            PacketPool.release(packet);
        }
    }

    public static class Encoder {
        /** Returns a written or dropped packet to the pool. */
        public void release(Packet packet) {
            PacketPool.release(packet);
        }
    }
}
