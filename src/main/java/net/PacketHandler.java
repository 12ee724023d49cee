/*
 * Default, empty handling of connection data, plus a send helper that feeds the outgoing queue of
 * a Connection.
 */
package net;

import packet.Packet;

import java.util.LinkedList;

/**
 * The data listener of a Connection. onReceive gets the packets read from the socket, onClosed
 * is told when the connection closed, send queues bytes to be written.
 */
public class PacketHandler {
    /** The kind is not read. */
    public PacketHandler(int kind) {
    }

    /** Data arrived: the packets are released after this returns. */
    public void onReceive(Connection connection, LinkedList<Packet> packets) {
    }

    /** The connection closed or reading failed. */
    public void onClosed() {
    }

    /** Copies the bytes into a packet, queues it on the connection and wakes its selector. */
    public void send(Connection connection, byte[] bytes) {
        // decode is reused here only to copy the bytes into a pooled packet. The wake-up lets the
        // selector thread's writePending send it.
        connection.outgoing.add(connection.decoder.decode(bytes, 0, bytes.length));
        connection.wakeSelector();
    }
}
