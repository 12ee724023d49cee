/*
 * Static helpers for tests that read or change a running ChatServer's fields directly, mostly
 * between server start and the app's next login.
 */
package lanserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** What the tests read or change inside a running chat server stand-in. */
public class ServerState {
	/** Messages the server keeps for a user until they are acked. */
	public static int pending(ChatServer server, String user) {
		// A user with no entry counts as 0.
		return server.offlineMessages.getOrDefault(user, List.of()).size();
	}

	/** The nickname the server holds for a user, as the app's update set it. */
	public static String nick(ChatServer server, String user) {
		return server.users.get(user).nick;
	}

	public static void join(ChatServer server, String group, String user) {
		// The group must already be in the server's groups.
		server.groups.get(group).members.add(user);
	}

	/** The group is gone from the server's directory from the next login on. */
	public static void disband(ChatServer server, String group) {
		server.groups.remove(group);
	}

	/** A socket of the test's own stands in for the file server from the next login on (4121 names it). */
	public static ServerSocket takeFilePort(ChatServer server) throws IOException {
		// The old file listener is closed first; the new one takes any free port on loopback and
		// keeps the store directory.
		server.fileServer.socket.close();
		ServerSocket own = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.fileServer = new FileServer(own, server.fileServer.storeDir, server);
		return own;
	}

	/** The voice WebSocket's port stops taking connections. */
	public static void closeVoice(ChatServer server) throws IOException {
		// Closes only the listening socket of the WebSocket server.
		server.wsServer.socket.close();
	}
}
