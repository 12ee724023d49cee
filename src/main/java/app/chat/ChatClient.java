/*
 * Client core of the chat connection. It owns the ChatConnection session, the receive and upload
 * managers, a voice WebSocketClient and a heartbeat timer. start() opens the session socket and
 * starts its send thread. The handle* methods decode incoming frames, write them to ChatDao while
 * holding the shared "baselock" monitor, and announce them to the ChatService through Handler
 * messages. Outgoing requests (user info, group edits, file offers) are built only while connected
 * is true and state is 2. Every posted code also passes through updateState, so connection events
 * and data notices share one path.
 */
package app.chat;

import android.os.Message;

import util.MergedHolder;
import util.CommonUtils;

import bytebuffer.GroupListParser;
import bytebuffer.PacketBuffer;
import bytebuffer.PacketBuilder;
import bytebuffer.FileServerAddress;
import bytebuffer.ServerListAddress;
import bytebuffer.UserListParser;

import co.telnelor.LocalTool;

import model.Contact;
import model.Group;

import net.AddressEntry;

import protocol.Frame;

import service.ChatService;

import net.ConnectionAttempt;
import net.NioSocketConnection;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class ChatClient implements ChatListener, WebSocketClient.Listener {

	/**
	 * Set only by updateState: 0 after codes 2, 3 or 12, 1 after code 1, 2 after code 11, and 11
	 * after code 4. The send methods require 2, and HeartbeatTask restarts the client on 0.
	 */
	public volatile int state;
	public ChatConnection session;
	public ReceiveManager receiveManager;
	public TransferTaskManager uploadManager;
	public WebSocketClient voiceSocket;
	public ServerList serverList;
	public ClientListener listener;
	public Timer heartbeatTimer;
	public TimerTask heartbeatTask;

	/**
	 * Counter handed out by nextSequence; it starts from the int default of 0 unless set
	 * elsewhere.
	 */
	public int sequence;
	public boolean sending;
	public String sessionKey;
	/**
	 * Set true by start(); updateUserInfo, updateGroup and sendFileRequest return false without
	 * building a frame while it is false.
	 */
	public volatile boolean connected;
	/**
	 * Written by HeartbeatTask on every tick, in CommonUtils.nowSeconds units.
	 */
	public volatile long lastActiveTime;
	/**
	 * Together with port, the single address start() hands to the transport.
	 */
	public String host;
	public int port;
	public String userId;
	public ServerListAddress serverListAddress;
	public FileServerAddress fileServerAddress;


	/**
	 * Splits one group message into rows. The text left after removing picture tags is stored as
	 * kind 0 if it is non-empty. Each tag then becomes a received-file row plus a kind-34 message
	 * holding the file name. For example, the tag "{pic:a.jpg}" yields picName "a.jpg", and
	 * fileName is whatever stripExtension returns for it. A tag that isPicTag rejects gives an
	 * empty picName but still writes both rows.
	 */
	public final void storeGroupMessage(int groupId, String senderId, long sendTime, String content) {
		Vector<String> tags = CommonUtils.parsePicTags(content);
		String text = content;
		if (tags.size() > 0) {
			text = CommonUtils.removeTags(content, tags);
		}

		ChatDao dao;
		if (text.length() > 0) {
			dao = ChatDao.INSTANCE;
			dao.insertGroupMessage(groupId, senderId, 0, sendTime, text.getBytes());
		}

		Iterator<String> iterator = tags.iterator();

		while (iterator.hasNext()) {
			String tag = iterator.next();
			String picName = CommonUtils.isPicTag(tag) ? tag.replace("{pic:", "").replace("}", "") : "";
			String fileName = CommonUtils.stripExtension(picName);
			dao = ChatDao.INSTANCE;
			dao.insertRecvFile(fileName, picName, 0, 34, 0);
			dao.insertGroupMessage(groupId, senderId, 34, sendTime, fileName.getBytes());
		}

	}


	/**
	 * Same split as storeGroupMessage for one-to-one messages, with kind 31 for pictures. Here
	 * picName is the 36 characters after the five-character "{pic:" prefix, so a picture tag must
	 * hold at least 41 characters or substring throws.
	 */
	public final void storeUserMessage(String senderId, long sendTime, String content) {
		Vector<String> tags = CommonUtils.parsePicTags(content);
		String text = content;
		if (tags.size() > 0) {
			text = CommonUtils.removeTags(content, tags);
		}

		ChatDao dao;
		if (text.length() > 0) {
			dao = ChatDao.INSTANCE;
			dao.insertUserMessage(senderId, 0, sendTime, text.getBytes());
		}

		Iterator<String> iterator = tags.iterator();

		while (iterator.hasNext()) {
			String tag = iterator.next();
			String picName = CommonUtils.isPicTag(tag) ? tag.substring(5, 5 + 36) : "";
			String fileName = CommonUtils.stripExtension(picName);
			dao = ChatDao.INSTANCE;
			dao.insertRecvFile(fileName, picName, 0, 31, 0);
			dao.insertUserMessage(senderId, 31, sendTime, fileName.getBytes());
		}

	}

	/**
	 * State is updated before the listener is called, so the listener already sees the new value.
	 * The cast requires the listener to be a ChatService.
	 */
	public void notifyState(int newState) {
		this.updateState(newState);
		ClientListener current = this.listener;
		if (current != null) {
			((ChatService) current).onStateChanged(newState);
		}
	}

	/**
	 * Same state update, then the code is delivered as Message.what and the object as Message.obj
	 * through the service's Handler. Data codes such as 25 and 26 fall outside updateState's
	 * mapped values and leave state unchanged.
	 */
	public void postMessage(int code, Object object) {
		this.updateState(code);
		ClientListener current = this.listener;
		if (current != null) {
			ChatService service = (ChatService) current;
			Message message = service.getHandler().obtainMessage(code, object);
			service.getHandler().sendMessage(message);
		}

	}

	/**
	 * Reads a type-8196 frame: the payload is wrapped with PacketBuffer(payload, 3), the 8-byte
	 * head is skipped, and the fields are read in fixed wire order. The discarded reads still
	 * advance the cursor, so removing or reordering any of them misaligns every later field.
	 */
	public final void handleUserUpdate(Frame frame) {
		String userId = null;
		String signature = null;
		String mobile = null;
		String officetel = null;
		int flags = 0;
		int icon = 0;
		PacketBuffer reader;
		if (frame.type == 8196) {
			reader = new PacketBuffer(frame.payload, 3);
			reader.skip(8);
			userId = reader.readString();
			flags = reader.readInt();
			reader.readString();
			reader.readString();
			signature = reader.readString();
			icon = reader.readInt();
			reader.readInt();
			mobile = reader.readString();
			reader.readString();
			officetel = reader.readString();
			reader.readString();
			reader.readInt();
			reader.readInt();
		}

		// String literals are interned, so every block in the program that synchronizes on
		// "baselock" shares this one monitor.
		synchronized ("baselock") {
			ChatDao.INSTANCE.updateOrgUserFields(userId, flags, signature, mobile, officetel, icon);
		}

		// Code 25 tells the service which user's row changed.
		this.postMessage(25, userId);
	}

	/**
	 * Replaces the whole org_user table: rows are deleted, then every parsed Contact is saved, all
	 * inside one lock. Readers that also lock on "baselock" therefore never see a half-filled
	 * table.
	 */
	public final void handleUserList(Frame frame) {
		UserListParser parser = new UserListParser(1);
		parser.parse(frame);
		synchronized ("baselock") {
			ChatDao dao = ChatDao.INSTANCE;
			// The delete is skipped when the database is not ready, but the saves below still run.
			if (dao.isDatabaseReady()) {
				dao.dbHolder.helper.exec("DELETE from org_user");
			}

			Vector items = parser.items;
			Iterator iterator = items.iterator();

			while (iterator.hasNext()) {
				Contact contact = (Contact) iterator.next();
				ChatDao.INSTANCE.saveOrgUser(contact.userId, contact.depId, contact.name, contact.nick, contact.signature, contact.icon, contact.image, contact.mobile, contact.officetel, contact.email, contact.sex, (byte)0);
			}

		}
	}



	/**
	 * Same full replacement as handleUserList, applied to org_group with Group items.
	 */
	public final void handleGroupList(Frame frame) {
		GroupListParser parser = new GroupListParser(2);
		parser.parse(frame);
		synchronized ("baselock") {
			ChatDao dao = ChatDao.INSTANCE;
			if (dao.isDatabaseReady()) {
				dao.dbHolder.helper.exec("DELETE from org_group");
			}

			Vector items = parser.items;
			Iterator iterator = items.iterator();

			while (iterator.hasNext()) {
				Group group = (Group) iterator.next();
				ChatDao.INSTANCE.saveOrgGroup(group.tribeId, group.tribeName, group.tribeType, group.signature, group.icon, group.descX, group.notice, group.owner, group.manager1, group.manager2, group.manager3);
			}

		}
	}

	/**
	 * Parses a type-20480 group frame, skipping the 8-byte head and the unused fields, stores it
	 * and posts code 26 with the group id. The field order up to manager3 matches what updateGroup
	 * writes.
	 */
	public final void handleGroupInfo(Frame frame) {
		Group group = null;
		PacketBuffer reader;
		if (frame.type == 20480) {
			reader = new PacketBuffer(frame.payload, 3);
			reader.skip(8);
			group = new Group();
			group.tribeId = reader.readString();
			group.tribeName = reader.readString();
			group.tribeType = reader.readString();
			group.signature = reader.readString();
			group.icon = reader.readInt();
			group.descX = reader.readString();
			group.notice = reader.readString();
			reader.readInt();
			reader.readString();
			group.owner = reader.readString();
			group.manager1 = reader.readString();
			group.manager2 = reader.readString();
			group.manager3 = reader.readString();
			reader.readInt();
			reader.readInt();
			reader.readString();
			reader.readString();
		}

		synchronized ("baselock") {
			ChatDao.INSTANCE.saveOrgGroup(group.tribeId, group.tribeName, group.tribeType, group.signature, group.icon, group.descX, group.notice, group.owner, group.manager1, group.manager2, group.manager3);
		}

		this.postMessage(26, group.tribeId);
	}

	/**
	 * Lazily creates the single session and registers this client as its listener, so every caller
	 * shares one connection object.
	 */
	public ChatConnection getSession() {
		if (this.session == null) {
			this.session = new ChatConnection();
			this.session.listener = this;
		}

		return this.session;
	}


	/**
	 * Builds a profile-change packet whose flags has bit number field set. Field 3 sets the
	 * nickname (flags 8), 18 the status (flags 262144) and 19 the signature (flags 524288). Any
	 * other field leaves flags at 1 and sets no body value. The built bytes pass through
	 * desEncryptProtocol and are sent as frame type 48. The result is trySend's, or false when not
	 * connected or when state is not 2.
	 */
	public boolean updateUserInfo(int field, String value) {
		boolean result = false;
		if (!this.connected) {
			return result;
		} else if (this.state != 2) {
			return result;
		} else {
			String user = this.userId;
			PacketBuilder builder = new PacketBuilder();
			builder.userId = user;
			builder.flags = 1;
			if (field != 3) {
				if (field != 18) {
					if (field == 19) {
						builder.flags = 1 << field;
						builder.body.signature = value;
					}
				} else {
					builder.flags = 1 << field;
					builder.body.status = value;
				}
			} else {
				builder.flags = 1 << field;
				builder.body.nickname = value;
			}

			Frame frame = new Frame();
			byte[] data = builder.build();
			data = (new LocalTool()).desEncryptProtocol(data);
			frame.set(48, data);
			return this.getSession().trySend(frame);
		}
	}


	/**
	 * Serializes a group edit as frame type 520; groupId is sent as its decimal string.
	 */
	public boolean updateGroup(int groupId, String tribeName, String tribeType, String signature, int icon, String descX, String notice, String owner, String manager1, String manager2, String manager3) {
		boolean result = false;
		if (!this.connected) {
			return result;
		} else if (this.state != 2) {
			return result;
		} else {
			String tribeId = String.valueOf(groupId);
			Frame frame = new Frame();
			PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
			// nameLength sums the lengths of tribeId, tribeName and tribeType. For example, 40
			// characters across all string arguments give 40 * 3 + 17 = 137 bytes.
			int headLength = tribeId.length() + 0;
			headLength += tribeName.length();
			int nameLength = headLength + tribeType.length();
			int signatureLength = signature.length();
			int descLength = descX.length();
			int noticeLength = notice.length();
			int ownerLength = owner.length();
			int manager1Length = manager1.length();
			int manager2Length = manager2.length();
			int manager3Length = manager3.length();
			// up to three bytes per character, plus the integer fields
			writer.allocate((nameLength + signatureLength + descLength + noticeLength + ownerLength + manager1Length + manager2Length + manager3Length) * 3 + 1 + 16);
			writer.writeString(tribeId);
			writer.writeString(tribeName);
			writer.writeString(tribeType);
			writer.writeString(signature);
			writer.writeInt(icon);
			writer.writeString(descX);
			writer.writeString(notice);
			// The fixed 1 and the empty string fill the two slots that handleGroupInfo reads and
			// discards between notice and owner.
			writer.writeInt(1);
			writer.writeString("");
			writer.writeString(owner);
			writer.writeString(manager1);
			writer.writeString(manager2);
			writer.writeString(manager3);
			writer.writeInt(1);
			frame.set(520, writer.toByteArray());
			return this.getSession().trySend(frame);
		}
	}


	/**
	 * Offers a file to peerId as frame type 102. The body holds four strings, then fileLength,
	 * fileKind and the current time in seconds as a long. The buffer reserves 3 bytes per
	 * character plus 20 for the numbers, so 30 characters give 110 bytes.
	 */
	public boolean sendFileRequest(String peerId, int fileKind, String displayName, String storedName, int fileLength) {
		boolean result = false;
		if (!this.connected) {
			return result;
		} else if (this.state != 2) {
			return result;
		} else {
			long now = CommonUtils.nowSeconds();
			String user = this.userId;
			Frame frame = new Frame();
			PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
			int textLength = user.length();
			textLength += peerId.length();
			textLength += displayName.length();
			textLength += storedName.length();
			writer.allocate(textLength * 3 + 4 + 8 + 8);
			writer.writeString(user);
			writer.writeString(peerId);
			writer.writeString(displayName);
			writer.writeString(storedName);
			writer.writeInt(fileLength);
			writer.writeInt(fileKind);
			writer.writeLong(now);
			frame.set(102, writer.toByteArray());
			return this.getSession().trySend(frame);
		}
	}

	/**
	 * Marks the client connected, resets the voice socket and stops the session. The session is
	 * then reopened only if it is neither authenticated, pending nor started. Missing pieces are
	 * created once and reused: the transport with a 5000 ms timeout, the big read buffer, both
	 * queues, the send loop and the thread. Both queues are emptied under their own locks so no
	 * stale frame carries over.
	 */
	public void start() {
		this.connected = true;
		this.sending = false;
		this.voiceSocket.reset();
		this.getSession().stop();
		ChatConnection chatConnection = this.getSession();
		String address = this.host;
		int serverPort = this.port;
		if (!chatConnection.authenticated && !chatConnection.pending && !chatConnection.started) {
			chatConnection.stop();
			if (chatConnection.transport == null) {
				chatConnection.transport = new NioSocketConnection(chatConnection.dispatcher, chatConnection.stateCallback);
				chatConnection.transport.connection.timeoutMillis = 5000L;
			}

			if (chatConnection.buffer == null) {
				chatConnection.buffer = new PacketBuffer(PacketBuffer.BIG_BUFFER);
			}

			chatConnection.buffer.position = 0;
			if (chatConnection.receivedQueue == null) {
				chatConnection.receivedQueue = new MergedHolder(4);
			}

			// Each MergedHolder pairs a Vector (first) with the ReentrantLock (second) that guards
			// it.
			MergedHolder receivedQueue = chatConnection.receivedQueue;
			((ReentrantLock) receivedQueue.second).lock();
			((Vector) receivedQueue.first).clear();
			((ReentrantLock) receivedQueue.second).unlock();
			if (chatConnection.outgoingQueue == null) {
				chatConnection.outgoingQueue = new MergedHolder(4);
			}

			MergedHolder outgoingQueue = chatConnection.outgoingQueue;
			((ReentrantLock) outgoingQueue.second).lock();
			((Vector) outgoingQueue.first).clear();
			((ReentrantLock) outgoingQueue.second).unlock();
			// The flags are set before connecting, so a second start() call finds started true and
			// skips this block.
			chatConnection.started = true;
			chatConnection.pending = true;
			NioSocketConnection transport = chatConnection.transport;
			AddressEntry[] addresses = {new AddressEntry(address, serverPort)};
			ConnectionAttempt attempt = transport.connection;
			// The attempt gets a one-entry address list, with its index reset to -1 before
			// connectNext runs.
			attempt.addressIndex = -1;
			attempt.addresses = addresses;
			transport.connectNext();
			if (chatConnection.sendLoop == null) {
				chatConnection.sendLoop = chatConnection.new SendLoop();
			}

			if (chatConnection.thread == null) {
				chatConnection.thread = new Thread(chatConnection.sendLoop);
			}

			chatConnection.thread.start();
		}
	}



	/**
	 * Builds the helper objects with this client as their callback target; the session is created
	 * later, on the first getSession call.
	 */
	public ChatClient(ClientListener listener) {
		this.listener = listener;
		this.receiveManager = new ReceiveManager(this);
		this.uploadManager = new TransferTaskManager(this);
		this.voiceSocket = new WebSocketClient(this);
	}

	/**
	 * Returns the current value, then increments it: a fresh client yields 0, 1, 2 on successive
	 * calls.
	 */
	public int nextSequence() {
		int current = this.sequence;
		this.sequence = current + 1;
		return current;
	}


	// maps a connection event code to the client state
	public final void updateState(int newState) {
		// Codes not listed, such as 25 or 26, leave state unchanged. For example, code 4 gives
		// state 11 and code 11 gives state 2.
		if (newState == 1) {
			this.state = 1;
		} else if (newState == 4) {
			this.state = 11;
		} else if (newState != 2 && newState != 3 && newState != 12) {
			if (newState == 11) {
				this.state = 2;
			}
		} else {
			this.state = 0;
		}

	}
}
