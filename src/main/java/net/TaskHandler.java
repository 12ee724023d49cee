/*
 * Callbacks that one ConnectionTask makes from the thread running its Runner, each passing the
 * task.
 */
package net;


/**
 * Events of one ConnectionTask: connected, connect failed, closed after being connected.
 */
public interface TaskHandler {
    void onConnected(ConnectionTask task);

    void onFailed(ConnectionTask task);

    void onClosed(ConnectionTask task);
}
