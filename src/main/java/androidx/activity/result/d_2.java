package androidx.activity.result;

import net.Connection;

import packet.Packet;

import java.util.LinkedList;

/**
 * Project class (not AndroidX): the data listener of a net.Connection. i receives the packets
 * read from the socket, f is told when the connection closed, j queues bytes to be written.
 */
public class d_2 {
    /** The kind is not read. */
    public d_2(int kind) {
    }

    /** Data arrived: the packets are released after this returns. */
    public void i(Connection connection, LinkedList<Packet> packets) {
    }

    /** The connection closed or reading failed. */
    public void f() {
    }

    /** Copies the bytes into a packet, queues it on the connection and wakes its selector. */
    public void j(Connection connection, byte[] bytes) {
        connection.outgoing.add(connection.decoder.decode(bytes, 0, bytes.length));
        connection.wakeSelector();
    }
}
