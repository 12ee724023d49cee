/*
 * Runs one connection attempt on whatever thread executes its Runner. It does a blocking connect
 * with the timeout, then a non-blocking read loop on its own selector, writing the owner's queue
 * after each pass. cancel() may come from another thread. The volatile fields let it see and close
 * the current channel and selector, which ends the loop. The listener gets onFailed if connecting
 * fails, otherwise onConnected and later onClosed.
 */
package net;


import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Connects to one address within the timeout, then reads and writes the owner's channel on a
 * selector until the peer closes it or the task is cancelled.
 */
public class ConnectionTask {
    public final String host;
    public final int port;
    public final long timeoutMillis;
    public final NioSocketConnection owner;
    public final TaskHandler listener;
    public Runner runner;
    public volatile Selector selector;
    public volatile SocketChannel channel;
    public volatile boolean cancelled;

    public ConnectionTask(String host, int port, long timeoutMillis, NioSocketConnection owner, TaskHandler listener) {
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.owner = owner;
        this.listener = listener;
    }

    /** Stops the loop and closes the channel and the selector. */
    public void cancel() {
        this.cancelled = true;
        closeQuietly();
    }

    private void closeQuietly() {
        Selector current = this.selector;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
            }
        }

        SocketChannel open = this.channel;
        if (open != null) {
            try {
                open.close();
            } catch (IOException e) {
            }
        }
    }

    public class Runner implements Runnable {
        /** The attempt hands in nothing (null). */
        public Runner(Object unused) {
        }

        @Override
        public void run() {
            ConnectionTask task = ConnectionTask.this;
            try {
                SocketChannel ch = SocketChannel.open();
                // Stored before the cancel check, so a cancel() arriving now can close it. The
                // check then stops an attempt that was cancelled before the socket opened.
                task.channel = ch;
                if (task.cancelled) {
                    throw new IOException("cancelled");
                }
                // Socket.connect blocks for up to the timeout; a timeout of 0 waits without limit.
                ch.socket().connect(new InetSocketAddress(task.host, task.port), (int) task.timeoutMillis);
                // A channel must be non-blocking before it can be registered with a selector.
                ch.configureBlocking(false);
                task.selector = Selector.open();
                if (task.cancelled) {
                    throw new IOException("cancelled");
                }
                ch.register(task.selector, SelectionKey.OP_READ);
                // The owner gets the channel only after registration has succeeded.
                task.owner.channel = ch;
            } catch (Exception e) {
                task.closeQuietly();
                task.listener.onFailed(task);
                return;
            }

            task.listener.onConnected(task);
            try {
                // Packets queued while connecting go out first. A failed write ends the loop
                // through the read that then sees the broken channel.
                task.owner.writePending();
                boolean open = true;
                while (open && !task.cancelled) {
                    // When cancel() closes the selector, this call wakes up. The loop then ends
                    // through the cancelled check or through a ClosedSelectorException, which is a
                    // RuntimeException caught below.
                    task.selector.select();
                    Iterator<SelectionKey> keys = task.selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        SelectionKey key = keys.next();
                        // Removed so the key is not handled again on the next pass, because the
                        // selector does not clear its selected set itself.
                        keys.remove();
                        if (key.isValid() && key.isReadable() && !task.cancelled && !task.owner.readFromChannel()) {
                            open = false;
                        }
                    }

                    if (open && !task.cancelled) {
                        task.owner.writePending();
                    }
                }
            } catch (IOException | RuntimeException e) {
            }

            task.closeQuietly();
            task.listener.onClosed(task);
        }
    }
}
