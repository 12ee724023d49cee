/*
 * Exchanges packets with a host over a SocketChannel, using a ConnectionAttempt to pick the
 * address and run the connecting task. readFromChannel drains the channel in 64 KiB chunks into
 * the decoder and hands decoded packets to the listener; writePending sends queued packets,
 * splitting those larger than the write buffer. When reading ends or writing fails, queued
 * outbound packets are released through the encoder. The static block seeds the packet pool and
 * its size settings, guarded by InitFlag.
 */
package net;


import packet.Packet;
import packet.PacketConfig;

import packet.PacketPool;

import init.InitFlag;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection to a host over an NIO socket channel.
 */
public final class NioSocketConnection extends Connection {
    static {
        // Runs at class initialization and is skipped if the flag was already set, so the pool is
        // seeded with six Packets only once.
        if (!InitFlag.initialized) {
            ConcurrentLinkedQueue<Packet> pool = PacketPool.pool;
            for (int i = 0; i < 6; i++)
                pool.add(new Packet());

            // Packet pool configuration
            PacketConfig.smallBufferSize = 8192;
            PacketConfig.mediumBufferSize = 65536;
            PacketConfig.largeBufferSize = 1048576;
            PacketConfig.smallPoolLimit = 5;
            PacketConfig.mediumPoolLimit = 2;
            PacketConfig.largePoolLimit = 0;
            PacketConfig.reserveCount = 2;
            InitFlag.initialized = true;
        }
    }

    public SocketChannel channel;

    public ConnectionAttempt connection;

    /**
     * Both buffers hold 65536 bytes; the read side decodes in chunks of this size and the write
     * side splits packets longer than this.
     */
    public ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);
    public ByteBuffer writeBuffer = ByteBuffer.allocate(64 * 1024);

    public NioSocketConnection(PacketHandler listener, ConnectionListener connectionListener) {
        super(listener);
        this.connection = new ConnectionAttempt(this, connectionListener);
    }

    @Override
    public void wakeSelector() {
        ConnectionAttempt attempt = this.connection;
        ConnectionTask task = attempt.currentTask;
        // While connecting or connected only wake the selector, otherwise try the next address
        if (task != null) {
            int state = attempt.state;
            // Only state 3 reaches the wakeup; state 2 returns without touching the selector.
            if (state == 3 || state == 2) {
                if (state == 3) {
                    ConnectionTask.Runner runner = task.runner;
                    if (runner != null) {
                        Selector selector = task.selector;
                        if (selector != null) {
                            selector.wakeup();
                        }
                    }
                }
                return;
            }
        }
        // Does nothing unless the attempt is in state 1. Locked as in connectNext.
        synchronized (attempt) {
            attempt.advance();
        }
    }

    @Override
    public boolean readFromChannel() {
        // Stays false when the peer closed the channel or reading failed
        boolean anyReads = false;
        try {
            readBuffer.clear();
            boolean open = true;
            int read = 0;
            int n;
            do {
                // A read of 0 ends the loop and -1 marks the channel closed.
                n = channel.read(readBuffer);
                if (n == -1) {
                    open = false;
                    break;
                } else {
                    read += n;
                    // read counts bytes since the last clear, so a full buffer is decoded and
                    // emptied mid-loop; 100000 available bytes are decoded as 65536 here and 34464
                    // after the loop.
                    if (read == readBuffer.capacity()) {
                        readBuffer.flip();
                        if (readBuffer.remaining() > 0) {
                            decoder.enqueue(decoder.decode(readBuffer.array(), 0, readBuffer.remaining()));
                        }
                        readBuffer.clear();
                        read = 0;
                    }
                }
            } while (n > 0);
            // Bytes read before a -1 are still decoded, though the call then reports the channel
            // closed.
            readBuffer.flip();
            if (readBuffer.remaining() > 0) {
                decoder.enqueue(decoder.decode(readBuffer.array(), 0, readBuffer.remaining()));
            }
            readBuffer.clear();
            anyReads = open;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null && decoder.pending.size() > 0) {
            // The listener sees the whole pending queue before each packet is polled off and
            // dispatched.
            listener.onReceive(this, decoder.pending);
            Packet packet;
            while ((packet = decoder.pending.poll()) != null) {
                decoder.dispatch(packet);
            }
        }
        // On close or a read error, outbound packets still queued are released unsent and the
        // listener is told the connection closed.
        if (!anyReads) {
            Packet packet;
            while ((packet = nextPacket()) != null) {
                encoder.release(packet);
            }
            if (listener != null) listener.onClosed();
        }
        return anyReads;
    }

    @Override
    public boolean writePending() {
        // Packets are sent in queue order and each is released once written; while the socket's
        // send buffer is full, the write is tried again until it takes the rest.
        Packet packet = nextPacket();
        try {
            while (packet != null) {
                // A packet no longer than the buffer is copied in one piece; the write loop spins
                // until the channel has accepted every byte.
                if (writeBuffer.capacity() >= packet.length) {
                    writeBuffer.put(packet.data, packet.offset, packet.length);
                    writeBuffer.flip();
                    while (writeBuffer.hasRemaining()) {
                        channel.write(writeBuffer);
                    }
                    writeBuffer.clear();
                } else {
                    int offset = 0;
                    int length = packet.length;
                    do {
                        int write;
                        // Chunks are capped at the capacity: 150000 bytes go out as 65536, 65536
                        // and 18928.
                        if (length > writeBuffer.capacity()) {
                            write = writeBuffer.capacity();
                        } else {
                            write = length;
                        }
                        writeBuffer.put(packet.data, packet.offset + offset, write);
                        writeBuffer.flip();
                        offset += write;
                        length -= write;
                        while (writeBuffer.hasRemaining()) {
                            channel.write(writeBuffer);
                        }
                        writeBuffer.clear();
                    } while (length > 0);
                }
                // Released only after all of its bytes are written.
                encoder.release(packet);
                packet = nextPacket();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // packet still holds the one being written when the error hit, so it is released
            // before the rest of the queue.
            if (packet != null) {
                encoder.release(packet);
            }
            while ((packet = nextPacket()) != null) {
                encoder.release(packet);
            }
            return false;
        }
    }

    /**
     * Holds the attempt's monitor, which advance needs.
     */
    public void connectNext() {
        synchronized (connection) {
            connection.advance();
        }
    }

    public void closeConnection() {
        synchronized (connection) {
            connection.state = 1;
            // owner is this connection, so its own channel field is cleared.
            connection.owner.channel = null;
            // With currentTask cleared, later events from the cancelled task fail the identity
            // check in the TaskHandler and are ignored. addressIndex is kept, so a following
            // connectNext tries the next address.
            if (connection.currentTask != null) {
                connection.currentTask.cancel();
                connection.currentTask = null;
            }
        }
    }
}
