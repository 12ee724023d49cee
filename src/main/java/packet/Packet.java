/*
 * Pooled by PacketPool, which resets offset and length to 0 on obtain and on release.
 */
package packet;

/**
 * A chunk of bytes read from or queued for a socket: data[offset, offset + length).
 */
public class Packet {
    public byte[] data;
    public int offset;
    public int length;

    public Packet() {
    }
}
