/*
 * Holds the state of one voice WebSocket shared with WebSocketHandler. The handler's callbacks
 * write connection, connected and closed from another thread, hence volatile, while reset clears
 * them from the caller's side.
 */
package app.chat;

import okhttp3.WebSocket;

/**
 * The voice WebSocket of the logged-in user (ws://host:port/user/&lt;name&gt;), opened by
 * ChatConnection after frame 4099 and served by WebSocketHandler.
 */
public class WebSocketClient {
	public final Listener listener;
	public volatile WebSocket connection;
	public volatile boolean running;
	public volatile boolean connected;
	public volatile boolean closed;
	public String name;
	public String url;

	public WebSocketClient(Listener listener) {
		this.listener = listener;
	}

	/** Closes the socket; the next frame 4099 opens a new one. */
	public void reset() {
		// The socket is copied to a local and the fields are cleared before close runs, so close
		// callbacks that reach the handler no longer match connection and change nothing.
		WebSocket current = this.connection;
		this.running = false;
		this.connected = false;
		this.connection = null;
		if (current != null) {
			current.close(1000, null);
		}
	}

	public boolean isActive() {
		return this.connected;
	}

	public interface Listener {
	}
}
