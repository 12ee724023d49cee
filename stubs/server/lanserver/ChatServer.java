/*
 * Chat server stand-in for running and testing the app: a small plain-JDK program, written from
 * the app's own frame-building and parsing code, that listens on 127.0.0.1 only.
 * <ul>
 * <li>main TCP port: login, roster, message relay, offline store, status, profile and group
 * updates (frames below);</li>
 * <li>file port: upload and download of pictures and files (FileServer), kept under storeDir by
 * their remote names;</li>
 * <li>HTTP port: GET /svrlist, the service list naming the WebSocket server "wbserver";</li>
 * <li>WebSocket port: /user/&lt;id&gt;, voice relay (WsServer).</li>
 * </ul>
 * Start: java -cp &lt;classes&gt; lanserver.ChatServer mainPort filePort httpPort wsPort dataFile
 * storeDir (port 0 picks a free port; the chosen ports are printed). Tests call start(...). The
 * data file (users.txt beside this package) lists departments, users and groups; changes made
 * while running are kept in memory only.
 */
package lanserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class ChatServer {
	static final int ONLINE = 4;
	static final int OFFLINE = 0;
	/**
	 * 127.0.0.1 as the app reads an IPv4 number (CommonUtils.intToIp prints the high byte first).
	 */
	static final int LOOPBACK_IP = 0x7F000001;

	static final class Dep {
		int id;
		int superId;
		String name;
		String descx;
	}

	static final class User {
		String id;
		String account;
		String password;
		int depId;
		String name;
		String nick;
		int icon;
		String mobile;
		String officetel;
		String email;
		String signature = "";
	}

	static final class Group {
		String id;
		String name;
		String type = "0";
		String signature = "";
		int icon;
		String descx = "";
		String notice = "";
		String owner = "";
		String manager1 = "";
		String manager2 = "";
		String manager3 = "";
		List<String> members = new ArrayList<String>();
	}

	/** A message kept for a user until that user acks it with 97. */
	static final class Pending {
		int id;
		String sender;
		byte[] payload;
	}

	final List<Dep> deps = new ArrayList<Dep>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
	final Map<String, List<Pending>> offlineMessages = new ConcurrentHashMap<String, List<Pending>>();
	final Map<String, List<byte[]>> offlineFiles = new ConcurrentHashMap<String, List<byte[]>>();
	final AtomicInteger nextMessageId = new AtomicInteger(1);
	final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	ServerSocket mainSocket;
	FileServer fileServer;
	HttpServer httpServer;
	WsServer wsServer;
	volatile boolean running = true;

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 6) {
			System.err.println("usage: lanserver.ChatServer mainPort filePort httpPort wsPort dataFile storeDir");
			System.exit(2);
		}
		ChatServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]), new File(args[4]), new File(args[5]));
		System.out.println("main " + server.getMainPort() + " file " + server.getFilePort() + " http "
				+ server.getHttpPort() + " ws " + server.getWsPort());
		// every server thread is a daemon: serve until the process is ended
		new java.util.concurrent.CountDownLatch(1).await();
	}

	/** Starts every endpoint on 127.0.0.1; a port of 0 picks a free one. */
	public static ChatServer start(int mainPort, int filePort, int httpPort, int wsPort, File dataFile, File storeDir) throws IOException {
		ChatServer server = new ChatServer();
		server.load(dataFile);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server.mainSocket = new ServerSocket(mainPort, 50, loopback);
		server.fileServer = new FileServer(new ServerSocket(filePort, 50, loopback), storeDir, server);
		server.wsServer = new WsServer(new ServerSocket(wsPort, 50, loopback), server);
		server.httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.httpServer.createContext("/svrlist", exchange -> {
			byte[] json = ("{\"ver\":1,\"servicelist\":[{\"name\":\"wbserver\",\"ver\":1,\"addr\":\"\",\"port\":"
					+ server.getWsPort() + "}]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.httpServer.start();
		server.thread("main-accept", server::acceptLoop);
		server.thread("file-accept", server.fileServer::acceptLoop);
		server.thread("ws-accept", server.wsServer::acceptLoop);
		return server;
	}

	public int getMainPort() {
		return mainSocket.getLocalPort();
	}

	public int getFilePort() {
		return fileServer.socket.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	public int getWsPort() {
		return wsServer.socket.getLocalPort();
	}

	public void stop() {
		running = false;
		httpServer.stop(0);
		for (java.io.Closeable c : new java.io.Closeable[]{mainSocket, fileServer.socket, wsServer.socket}) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	void thread(String name, Runnable body) {
		Thread t = new Thread(body, "lanserver-" + name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Lines of fields split by '|', '#' starts a comment:
	 * dep|depid|superid|name|description
	 * user|id|account|password|depid|name|nickname|icon 1..34|mobile|officetel|email|signature
	 * group|id (decimal)|name|icon 1..16|owner id|member ids split by ','|signature|notice
	 */
	void load(File dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = Arrays.copyOf(line.split("\\|", -1), 12);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i] == null ? "" : f[i].trim();
			}
			if (f[0].equals("dep")) {
				Dep d = new Dep();
				d.id = Integer.parseInt(f[1]);
				d.superId = Integer.parseInt(f[2]);
				d.name = f[3];
				d.descx = f[4];
				deps.add(d);
			} else if (f[0].equals("user")) {
				User u = new User();
				u.id = f[1];
				u.account = f[2];
				u.password = f[3];
				u.depId = Integer.parseInt(f[4]);
				u.name = f[5];
				u.nick = f[6];
				u.icon = Integer.parseInt(f[7]);
				u.mobile = f[8];
				u.officetel = f[9];
				u.email = f[10];
				u.signature = f[11];
				users.put(u.id, u);
			} else if (f[0].equals("group")) {
				Group g = new Group();
				g.id = f[1];
				g.name = f[2];
				g.icon = Integer.parseInt(f[3]);
				g.owner = f[4];
				for (String member : f[5].split(",")) {
					if (!member.trim().isEmpty()) {
						g.members.add(member.trim());
					}
				}
				g.signature = f[6];
				g.notice = f[7];
				groups.put(g.id, g);
			}
		}
	}

	void acceptLoop() {
		while (running) {
			try {
				Socket s = mainSocket.accept();
				sockets.add(s);
				thread("session", new Session(s)::run);
			} catch (IOException e) {
				return;
			}
		}
	}

	void broadcast(int type, byte[] body, Session except) {
		for (Session s : online.values()) {
			if (s != except) {
				s.send(type, body);
			}
		}
	}

	/** One main TCP connection. */
	final class Session {
		final Socket socket;
		OutputStream out;
		User user;

		Session(Socket socket) {
			this.socket = socket;
		}

		void send(int type, byte[] body) {
			try {
				Wire.writeFrame(out, type, body);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new BufferedOutputStream(socket.getOutputStream());
				byte[][] body = new byte[1][];
				int[] frame;
				while ((frame = Wire.readFrame(in, body)) != null) {
					handle(frame[0], new Wire.In(body[0]), body[0]);
				}
			} catch (Exception e) {
				// the connection ends
			} finally {
				close();
				sockets.remove(socket);
				if (user != null && online.remove(user.id, this)) {
					broadcast(8195, status(user.id, OFFLINE), null);
				}
			}
		}

		void handle(int type, Wire.In in, byte[] body) throws Exception {
			if (type == 16) {
				login(new Wire.In(Wire.des(Cipher.DECRYPT_MODE, Wire.PROTOCOL_KEY, body)));
				return;
			}
			if (user == null) {
				return;
			}
			switch (type) {
				case 48:
					profile(new Wire.In(Wire.des(Cipher.DECRYPT_MODE, Wire.PROTOCOL_KEY, body)));
					break;
				case 50: {
					// string groupId; int32 1 -> 4149 of that group
					Group g = groups.get(in.str());
					if (g != null) {
						send(4149, members(g));
					}
					break;
				}
				case 96:
					message(in);
					break;
				case 97: {
					// int32 messageId: delivered, no longer kept
					int id = in.i32();
					List<Pending> list = offlineMessages.get(user.id);
					if (list != null) {
						list.removeIf(p -> p.id == id);
					}
					break;
				}
				case 100: {
					// string groupId; string "uuid.jpg"; string userId; int8 1; string "" -> the same
					// body as 12291 to the other online members
					Group g = groups.get(in.str());
					if (g != null) {
						for (String member : g.members) {
							Session s = online.get(member);
							if (s != null && !member.equals(user.id)) {
								s.send(12291, body);
							}
						}
					}
					break;
				}
				case 102: {
					// string senderId; string receiverId; string displayName; string fileId;
					// int32 size; int32 kind; int64 time -> one item of 12292 for the receiver
					in.str();
					String receiver = in.str();
					User to = users.get(receiver);
					if (to == null) {
						break;
					}
					byte[] item = new Wire.Out().str(user.id).str(to.id).str(in.str()).str(in.str()).i32(in.i32())
							.i32(in.i32()).i64(in.i64()).bytes();
					Session s = online.get(to.id);
					if (s != null) {
						s.send(12292, new Wire.Out().i32(1).raw(item).bytes());
					} else {
						offlineFiles.computeIfAbsent(to.id, k -> new CopyOnWriteArrayList<byte[]>()).add(item);
					}
					break;
				}
				case 103: {
					// string userId; string fileName; string fileId; string title; int32 1; int32 resume:
					// the offline file was fetched, so it is dropped
					in.str();
					in.str();
					fileServer.delete("OffFiles\\" + in.str());
					break;
				}
				case 520:
					updateGroup(in);
					break;
				default:
					break;
			}
		}

		/**
		 * 16: int8 0; string userId (the app takes it as its own id, so an account name is refused);
		 * string password; int8 8; 6 x int64; 24 bytes.
		 * Wrong: 4098 {int32 16; string ""; string reason}, then the connection is ended. Right:
		 * 4105, 4121, 4129, 4114, 4115, 4118, 4120, 4149 per group, 4099, then 4119 and 12292 when
		 * something is waiting, and 8195 (online) to the others. A first session of the same user
		 * gets 4104 and is no longer served.
		 */
		void login(Wire.In in) throws IOException {
			in.i8();
			User u = users.get(in.str());
			String password = in.str();
			if (user != null) {
				return;
			}
			if (u == null || !u.password.equals(password)) {
				send(4098, new Wire.Out().i32(16).str("").str(u == null ? "用户不存在" : "密码错误").bytes());
				socket.shutdownOutput();
				return;
			}
			user = u;
			Session previous = online.put(u.id, this);
			if (previous != null) {
				previous.send(4104, new Wire.Out().str("").bytes());
			}
			// 4105: string account; int32 userType; string name; string nickname; string mobile;
			// string telephone; string email; int32 depId; int32 sortOrder; int8 gender; string
			// signature (the later fields of the app's parser are left out and read as 0 or "")
			send(4105, new Wire.Out().str(u.account).i32(0).str(u.name).str(u.nick).str(u.mobile).str(u.officetel)
					.str(u.email).i32(u.depId).i32(0).i8(0).str(u.signature).bytes());
			// 4121: int32; int16; int32 fileIp; int16 filePort (the rest left out)
			send(4121, new Wire.Out().i32(0).i16(0).i32(LOOPBACK_IP).i16(getFilePort()).bytes());
			// 4129: int32 httpIp; int16 httpPort
			send(4129, new Wire.Out().i32(LOOPBACK_IP).i16(getHttpPort()).bytes());
			// 4114: int32 count; count x {int32 depid; int32 superid; string name; string descx}
			Wire.Out d = new Wire.Out().i32(deps.size());
			for (Dep dep : deps) {
				d.i32(dep.id).i32(dep.superId).str(dep.name).str(dep.descx);
			}
			send(4114, d.bytes());
			// 4115: int32 count; count x {string userid; int32 depid; string name; string nick;
			// string signature; int32 icon; int32 image; string mobile; string officetel; string
			// email; int8 sex}
			Wire.Out list = new Wire.Out().i32(users.size());
			for (User each : users.values()) {
				list.str(each.id).i32(each.depId).str(each.name).str(each.nick).str(each.signature).i32(each.icon).i32(0)
						.str(each.mobile).str(each.officetel).str(each.email).i8(0);
			}
			send(4115, list.bytes());
			// 4118: int32 count; count x {string userid; int8 status (4 online, 0 offline)}
			Wire.Out statuses = new Wire.Out().i32(users.size());
			for (User each : users.values()) {
				statuses.str(each.id).i8(online.containsKey(each.id) ? ONLINE : OFFLINE);
			}
			send(4118, statuses.bytes());
			// 4120: int32 count; count x group record (as 20480)
			Wire.Out groupList = new Wire.Out().i32(groups.size());
			for (Group g : groups.values()) {
				groupRecord(groupList, g);
			}
			send(4120, groupList.bytes());
			for (Group g : groups.values()) {
				send(4149, members(g));
			}
			send(4099, new byte[0]);
			// 4119: int32 count; count x {string sender; int32 category 5; the payload of 65535:
			// int32 messageId; int8 type; int32 contentLength; content; string groupId; date; int32}
			List<Pending> waiting = offlineMessages.get(u.id);
			if (waiting != null && !waiting.isEmpty()) {
				List<Pending> copy = new ArrayList<Pending>(waiting);
				Wire.Out m = new Wire.Out().i32(copy.size());
				for (Pending p : copy) {
					m.str(p.sender).i32(5).raw(p.payload);
				}
				send(4119, m.bytes());
			}
			// 12292: int32 count; count x {the body of frame 102}
			List<byte[]> files = offlineFiles.remove(u.id);
			if (files != null && !files.isEmpty()) {
				Wire.Out f = new Wire.Out().i32(files.size());
				for (byte[] item : files) {
					f.raw(item);
				}
				send(12292, f.bytes());
			}
			broadcast(8195, status(u.id, ONLINE), this);
		}

		/**
		 * 48 (decrypted): string userId; int32 flags; string nickname; string status; string
		 * signature; int32 headId -> 8196 to everyone: string userid; int32 flags; string; string;
		 * string signature; int32 icon; int32; string mobile; string; string officetel; string;
		 * int32; int32. The app's 8196 bits are 4 signature, 32 mobile, 128 officetel, 8 icon:
		 * signature (1<<19) goes as 4 and headId (64) as 8; nickname (1<<3) has no 8196 bit, so it
		 * goes with flags 0 and reaches the others in the next 4115. The status text (1<<18) is
		 * in no record the server sends, so it is not kept.
		 */
		void profile(Wire.In in) {
			in.str();
			int flags = in.i32();
			String nickname = in.str();
			in.str();
			String signature = in.str();
			int headId = in.i32();
			int outFlags = 0;
			if (flags == 1 << 3) {
				user.nick = nickname;
			} else if (flags == 1 << 19) {
				user.signature = signature;
				outFlags = 4;
			} else if (flags == 64) {
				user.icon = headId;
				outFlags = 8;
			}
			broadcast(8196, new Wire.Out().str(user.id).i32(outFlags).str("").str("").str(user.signature).i32(user.icon).i32(0)
					.str(user.mobile).str("").str(user.officetel).str("").i32(0).i32(0).bytes(), null);
		}

		/**
		 * 96, a chat message, laid out as the body of 65535: string fromUserId; string toUserId
		 * ("" for a group); int32 1; int32 n; n bytes of payload {int32 messageId; int8 type
		 * (3 group, else private); int32 contentLength; content (DES, message key); string
		 * groupId; date; int32}. The server puts its own message id into the payload, keeps it
		 * for each recipient until 97, and sends it at once as 65535 {string sender; string
		 * toUserId; int32 1; int32 n; payload} to those online.
		 */
		void message(Wire.In in) {
			in.str();
			String to = in.str();
			if (in.i32() != 1) {
				return;
			}
			byte[] payload = in.raw(in.i32());
			if (payload.length < 5) {
				return;
			}
			Wire.In p = new Wire.In(payload);
			p.i32();
			int messageType = p.i8();
			p.raw(p.i32());
			String groupId = p.str();
			List<String> recipients = new ArrayList<String>();
			if (messageType == 3) {
				Group g = groups.get(groupId);
				if (g != null) {
					recipients.addAll(g.members);
				}
			} else {
				User u = users.get(to);
				if (u != null) {
					recipients.add(u.id);
				}
			}
			recipients.remove(user.id);
			int id = nextMessageId.getAndIncrement();
			payload[0] = (byte) id;
			payload[1] = (byte) (id >> 8);
			payload[2] = (byte) (id >> 16);
			payload[3] = (byte) (id >> 24);
			for (String recipient : recipients) {
				Pending pending = new Pending();
				pending.id = id;
				pending.sender = user.id;
				pending.payload = payload;
				offlineMessages.computeIfAbsent(recipient, k -> new CopyOnWriteArrayList<Pending>()).add(pending);
				Session s = online.get(recipient);
				if (s != null) {
					s.send(65535, new Wire.Out().str(user.id).str(to).i32(1).i32(payload.length).raw(payload).bytes());
				}
			}
		}

		/**
		 * 520: string tribeid; string tribename; string tribetype; string signature; int32 icon;
		 * string descx; string notice; int32 1; string ""; string owner; string manager1..3;
		 * int32 1 -> stored, and 20480 (the group record) to everyone.
		 */
		void updateGroup(Wire.In in) {
			Group g = groups.get(in.str());
			if (g == null) {
				return;
			}
			g.name = in.str();
			g.type = in.str();
			g.signature = in.str();
			g.icon = in.i32();
			g.descx = in.str();
			g.notice = in.str();
			in.i32();
			in.str();
			g.owner = in.str();
			g.manager1 = in.str();
			g.manager2 = in.str();
			g.manager3 = in.str();
			Wire.Out record = new Wire.Out();
			groupRecord(record, g);
			broadcast(20480, record.bytes(), null);
		}
	}

	/** 8195: string userId; int8 status; int32 0. */
	static byte[] status(String userId, int status) {
		return new Wire.Out().str(userId).i8(status).i32(0).bytes();
	}

	/** 4149: string tribeid; int32 count; count x string userid. */
	static byte[] members(Group g) {
		Wire.Out out = new Wire.Out().str(g.id).i32(g.members.size());
		for (String member : g.members) {
			out.str(member);
		}
		return out.bytes();
	}

	/**
	 * Group record of 4120 and 20480: string tribeid; string tribename; string tribetype; string
	 * signature; int32 icon; string descx; string notice; int32; string; string owner; string
	 * manager1; string manager2; string manager3; int32; int32; string; string.
	 */
	static void groupRecord(Wire.Out out, Group g) {
		out.str(g.id).str(g.name).str(g.type).str(g.signature).i32(g.icon).str(g.descx).str(g.notice).i32(0).str("")
				.str(g.owner).str(g.manager1).str(g.manager2).str(g.manager3).i32(0).i32(0).str("").str("");
	}
}
