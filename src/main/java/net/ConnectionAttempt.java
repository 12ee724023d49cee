/*
 * Tries a list of addresses one at a time, running each ConnectionTask on a new thread and moving
 * to the next address when a task fails. The TaskHandler updates state and currentTask under this
 * object's monitor; advance takes no lock itself, so every caller must hold that monitor.
 */
package net;


public final class ConnectionAttempt {
    public ConnectionListener callback;
    public long timeoutMillis = 10000;
    public AddressEntry[] addresses = null;
    /**
     * Starts before the first slot so the first advance tries index 0.
     */
    public int addressIndex = -1;
    /**
     * Only state 1 lets advance start a task; it becomes 2 while a task runs and 3 once it
     * connects.
     */
    public int state = 1;
    public ConnectionTask currentTask;
    public TaskHandler listener = new TaskHandler() {
        // Events of a task that is no longer the current one (cancelled by closeConnection) are
        // ignored.
        @Override
        public void onConnected(ConnectionTask task) {
            synchronized (ConnectionAttempt.this) {
                if (task != currentTask) return;
                state = 3;
            }
            // Called after the monitor is released.
            if (callback != null) callback.onConnected();
        }

        @Override
        public void onFailed(ConnectionTask task) {
            synchronized (ConnectionAttempt.this) {
                if (task != currentTask) return;
                state = 1;
                currentTask = null;
                // The next address is tried at once, since state was just set back to 1.
                advance();
            }
        }

        @Override
        public void onClosed(ConnectionTask task) {
            synchronized (ConnectionAttempt.this) {
                if (task != currentTask) return;
                state = 1;
                currentTask = null;
            }
        }
    };
    public NioSocketConnection owner;

    public ConnectionAttempt(NioSocketConnection owner, ConnectionListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final void advance() {
        if (!(state == 1)) return;
        addressIndex += 1;
        if (addressIndex < addresses.length && addressIndex >= 0) {
            state = 2;
            currentTask = new ConnectionTask(addresses[addressIndex].host, addresses[addressIndex].port, timeoutMillis, owner, listener);
            currentTask.runner = currentTask.new Runner(null);
            new Thread(currentTask.runner).start();
        } else {
            // With two addresses the index goes -1, 0, 1, then 2, which is out of range, so it
            // resets to -1 and onClosed is reported.
            addressIndex = -1;
            if (callback != null) callback.onClosed();
        }
    }
}
