/*
 * Keeps one chat socket session. Bytes that reach dispatcher.onReceive are added to a PacketBuffer
 * and split into frames. handleMessage queues each frame, then drains the queue by switching on
 * the frame type, which updates the ChatClient listener, the ChatDao singleton and the file
 * managers. Outgoing frames enter outgoingQueue through trySend, and SendLoop hands their payloads
 * to dispatcher.send every 100 ms. The transport callbacks, SendLoop and stop share the pending,
 * started and authenticated flags: onConnected needs pending and started, sets authenticated and
 * queues the login frame, and every close path clears all three flags.
 */
package app.chat;

import util.MergedHolder;

import bytebuffer.DepList;
import bytebuffer.PacketBuffer;
import bytebuffer.RecordList;
import bytebuffer.ServerListAddress;
import bytebuffer.FileServerAddress;

import co.telnelor.LocalTool;

import protocol.Frame;

import net.NioSocketConnection;

import packet.Packet;

import records.Contact;
import model.DepRecord;
import records.ExtraRecord;
import records.FileRecord;
import records.OfflineMessage;
import records.CompanyRecord;
import records.UserStatusRecord;

import model.ParsedMessage;
import net.Connection;
import net.ConnectionListener;
import net.PacketHandler;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import util.CommonUtils;

/** Socket session that queues frames in both directions and dispatches received ones to the chat client. */
public class ChatConnection {
    /**
     * The socket that stop closes and that SendLoop writes to through dispatcher.send; stop
     * returns at once while it is null.
     */
    public NioSocketConnection transport = null;
    /**
     * Must be true for stateCallback to act on a connect or close event; onConnected, both close
     * handlers and stop clear it, so each connect attempt is handled once.
     */
    public volatile boolean pending = false;
    /**
     * True from onConnected until a close or stop; while false, trySend refuses frames and
     * SendLoop does not poll the outgoing queue.
     */
    public volatile boolean authenticated = false;
    /**
     * Run flag that SendLoop checks on every pass; it also gates trySend and both close handlers.
     */
    public volatile boolean started = false;
    /**
     * Collects received bytes across onReceive calls; frames are read out of it until readFrame
     * returns null.
     */
    public PacketBuffer buffer = null;
    /**
     * handleMessage adds frames here but polls the queue of client.getSession(), so frames are
     * dispatched from this queue only when that session is this connection.
     */
    public MergedHolder receivedQueue = null;
    /**
     * trySend fills it and SendLoop takes out at most one frame per 100 ms pass.
     */
    public MergedHolder outgoingQueue = null;
    public ChatConnection.SendLoop sendLoop = null;
    /**
     * stop joins this thread, so it has to be the one running sendLoop, which exits once started
     * is cleared; both references are set to null after the join.
     */
    public Thread thread = null;
    /**
     * Cast to ChatClient wherever it is used; while it is null, received frames stay queued and no
     * state is reported.
     */
    public ChatListener listener = null;

    /**
     * Gets packets and close events from the transport, and its send method also writes the
     * outgoing payloads for SendLoop.
     */
    public PacketHandler dispatcher = new PacketHandler(3) {

        @Override
        public void onReceive(Connection connection, LinkedList<Packet> packets) {
            // Every packet's slice, from offset for length bytes, is appended before any frame is
            // read, so a frame split over packets in the same batch can be read whole.
            for (int index = 0; index < packets.size(); ++index) {
                Packet received = packets.get(index);
                ChatConnection.this.buffer.writeRange(received.data, received.offset, received.length);
            }

            // Reads frames until readFrame reports none, and hands each one to handleMessage on
            // the receiving thread.
            while (true) {
                Frame next = ChatConnection.this.buffer.readFrame();
                if (next == null) {
                    return;
                }

                ChatConnection.handleMessage(ChatConnection.this, next);
            }
        }

        @Override
        public void onClosed() {
            ChatConnection owner = ChatConnection.this;
            // Acts only on a session that was both started and authenticated, and clears all flags
            // first, so SendLoop stops and a repeated close notice does nothing.
            if (owner.started) {
                if (owner.authenticated) {
                    owner.started = false;
                    owner.authenticated = false;
                    owner.pending = false;
                    // The frame has type 39321 and no payload, so a close after login goes through
                    // the normal dispatch path, where it becomes notifyState(3).
                    Frame closed = new Frame();
                    closed.set(39321, null);
                    ChatConnection.handleMessage(ChatConnection.this, closed);
                }
            }
        }
    };

    /**
     * Tracks the outcome of a connect attempt. Both handlers need pending and started and both
     * clear pending, so only the first event of an attempt is acted on.
     */
    public ConnectionListener stateCallback = new ConnectionListener() {
        @Override
        public void onClosed() {
            ChatConnection owner = ChatConnection.this;
            // A close before onConnected ends the attempt and reports state 2 to a connected
            // client. After onConnected, pending is false, so a later close is left to
            // dispatcher.onClosed.
            if (owner.pending) {
                if (owner.started) {
                    owner.started = false;
                    owner.authenticated = false;
                    owner.pending = false;
                    if (owner.listener != null) {
                        ChatClient client = (ChatClient) owner.listener;
                        if (client.connected) {
                            client.notifyState(2);
                        }
                    }

                }
            }
        }

        @Override
        public void onConnected() {
            ChatConnection owner = ChatConnection.this;
            if (owner.pending) {
                if (owner.started) {
                    // authenticated is set before the login frame is queued, because trySend
                    // rejects every frame until it is true.
                    owner.authenticated = true;
                    owner.pending = false;
                    if (owner.listener != null) {
                        ChatClient client = (ChatClient) owner.listener;
                        if (client.connected) {
                            // Restarts the client's sequence counter at 1 for the new session
                            // before state 1 is reported.
                            client.sequence = 1;
                            client.notifyState(1);
                            ChatConnection connection = client.getSession();
                            String userId = client.userId;
                            String sessionKey = client.sessionKey;
                            Frame login = new Frame();
                            PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
                            // Reserves 72 bytes plus 3 bytes per character and 2 per string for
                            // the two strings. A 5-character userId and a 32-character sessionKey
                            // give 72 + 98 + 17 = 187 bytes.
                            writer.allocate(72 + (sessionKey.length() * 3 + 2) + (userId.length() * 3 + 2));
                            // The login body holds, in order: a zero byte, userId, sessionKey, the
                            // byte 8, six zero longs and 24 zero bytes.
                            writer.writeByte((byte) 0);
                            writer.writeString(userId);
                            writer.writeString(sessionKey);
                            writer.writeByte((byte) 8);
                            writer.writeLong(0L);
                            writer.writeLong(0L);
                            writer.writeLong(0L);
                            writer.writeLong(0L);
                            writer.writeLong(0L);
                            writer.writeLong(0L);
                            int remaining = writer.remaining();
                            // The padding is written straight into data and position is moved by
                            // hand, only when at least 24 bytes remain; otherwise the body ends
                            // after the longs.
                            if (remaining >= 24) {
                                // 24 bytes of zero padding
                                for (int index = 0; index < 24; ++index) {
                                    ((byte[]) writer.data)[writer.position + index] = 0;
                                }

                                writer.position += 24;
                            }

                            byte[] body = writer.toByteArray();
                            LocalTool tool = new LocalTool();
                            // The finished body goes through LocalTool's desEncryptProtocol and is
                            // carried as the payload of a type 16 frame.
                            login.set(16, tool.desEncryptProtocol(body));
                            // Queued through client.getSession().trySend, so it is sent only if
                            // that session's started and authenticated flags are set.
                            connection.trySend(login);
                        }
                    }

                }
            }
        }
    };

    /**
     * Drops the frame and returns false unless the session is started and authenticated. True
     * means only that the frame is queued: SendLoop sends it later and skips it if a flag is
     * cleared in between.
     */
    public boolean trySend(Frame outgoing) {
        if (!this.started) {
            return false;
        } else if (!this.authenticated) {
            return false;
        } else {
            this.outgoingQueue.add(outgoing);
            return true;
        }
    }

    /**
     * Clears the flags before closing, so the close callbacks, which need started, report nothing
     * and SendLoop leaves its loop. The join then waits for at most about one 100 ms sleep. If the
     * join is interrupted, the fields are still cleared.
     */
    public void stop() {
        if (this.transport == null) {
            return;
        }
        this.started = false;
        this.pending = false;
        this.authenticated = false;
        this.transport.closeConnection();
        if (this.thread != null) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
            }
        }

        this.sendLoop = null;
        this.thread = null;

    }

    /**
     * Static entry used by both the receive path and the close path. It queues the frame, then,
     * for a connected ChatClient listener, drains the session queue and handles every frame in
     * order, including frames left from calls made while the client was not connected.
     */
    public static void handleMessage(ChatConnection connection, Frame received) {
        connection.receivedQueue.add(received);
        ChatListener chatListener = connection.listener;
        if (chatListener != null) {
            ChatClient client = (ChatClient) chatListener;
            if (client.connected) {
                while (true) {
                    Frame message = client.getSession().receivedQueue.poll();
                    if (message == null) {
                        break;
                    }

                    // Each case checks the type again before parsing, skips the first 8 payload
                    // bytes and reads the fields in wire order. Values that are thrown away are
                    // still read so that later fields line up.
                    switch (message.type) {
                        case 4098: {
                            int authType = 0;
                            String text = "";
                            if (message.type == 4098) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                authType = reader.readInt();
                                reader.readString();
                                text = reader.readString();
                            }

                            // Only an authType of 16 is passed on, as postMessage(12) with the
                            // second string read; other values end the case silently.
                            if (authType == 16) {
                                client.postMessage(12, text);
                            }
                            break;
                        }
                        case 4099: {
                            if (message.type == 4099) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                reader.readInt();
                                reader.readInt();
                                reader.readString();
                                reader.readInt();
                                reader.readInt();
                            }
                            // State 11 is reported only when client.sending is already set, which
                            // case 4105 does.
                            if (client.sending) {
                                client.notifyState(11);
                            }

                            // fetch the server list over HTTP
                            String serverHost = CommonUtils.intToIp(client.serverListAddress.ip);
                            int serverPort = client.serverListAddress.port;
                            client.serverList = null;

                            try {
                                Request listRequest = new Request.Builder().url("http://" + serverHost + ":" + serverPort + "/svrlist").build();
                                // The request runs synchronously on the receiving thread, so frame
                                // handling waits for it. The finally block closes the response
                                // even when parsing throws.
                                Response response = new OkHttpClient().newCall(listRequest).execute();
                                try {
                                    if (response.isSuccessful()) {
                                        client.serverList = ServerList.parse(response.body().string());
                                    }
                                } finally {
                                    response.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            ServerList servers = client.serverList;
                            if (servers == null) {
                                break;
                            }

                            // The web socket endpoint comes from the server entry named wbserver;
                            // a null or empty address falls back to client.host.
                            ServerList.ServerInfo wsServer = servers.findByName("wbserver");
                            if (wsServer == null) {
                                break;
                            }

                            String wsHost = wsServer.address;
                            int wsPort = wsServer.port;
                            if (wsHost == null || wsHost.isEmpty()) {
                                wsHost = client.host;
                            }

                            WebSocketClient socketClient = client.voiceSocket;
                            String userId = client.userId;
                            // An existing voiceSocket connection is kept, so a repeat of this
                            // frame does not open a second socket.
                            if (socketClient.connection != null) {
                                break;
                            }

                            socketClient.running = true;
                            socketClient.connected = false;
                            socketClient.closed = false;
                            socketClient.name = userId;
                            socketClient.url = "ws://" + wsHost + ":" + wsPort + "/user/" + userId;

                            // open the web socket
                            OkHttpClient httpClient = new OkHttpClient.Builder()
                                    .readTimeout(5L, TimeUnit.SECONDS)
                                    .connectTimeout(5L, TimeUnit.SECONDS)
                                    .callTimeout(10L, TimeUnit.SECONDS)
                                    .build();
                            Request request = new Request.Builder().url(socketClient.url).build();
                            WebSocketHandler handler = new WebSocketHandler(socketClient);
                            socketClient.connection = httpClient.newWebSocket(request, handler);
                            break;
                        }
                        case 4104: {
                            if (message.type == 4104) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                reader.readString();
                            }

                            // The string is read and thrown away; only notifyState(4) follows.
                            client.notifyState(4);
                            break;
                        }
                        case 4105: {
                            // Reads the contact, company and extra fields in a fixed order. The
                            // records are filled but not stored or passed on here; the only
                            // effects are the database reset below and setting sending.
                            Contact contact = new Contact();
                            CompanyRecord companyRecord = new CompanyRecord();
                            ExtraRecord extraRecord = new ExtraRecord();
                            byte[] tail = new byte[4];
                            if (message.type == 4105) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                contact.account = reader.readString();
                                contact.userType = reader.readInt();
                                contact.name = reader.readString();
                                contact.nickname = reader.readString();
                                contact.mobile = reader.readString();
                                contact.telephone = reader.readString();
                                contact.email = reader.readString();
                                contact.departmentId = reader.readInt();
                                contact.sortOrder = reader.readInt();
                                contact.gender = reader.readByte();
                                contact.signature = reader.readString();
                                reader.readExcelDate();
                                reader.readByte();
                                reader.readInt();
                                reader.readExcelDate();
                                contact.title = reader.readString();
                                reader.readInt();
                                reader.readInt();
                                reader.readInt();
                                contact.address = reader.readString();
                                contact.postcode = reader.readString();
                                contact.homepage = reader.readString();
                                contact.remark = reader.readString();
                                reader.readInt();
                                reader.readByte();
                                contact.photo = reader.readString();
                                reader.readExcelDate();
                                reader.readInt();
                                companyRecord.companyId = reader.readString();
                                companyRecord.companyName = reader.readString();
                                companyRecord.shortName = reader.readString();
                                companyRecord.address = reader.readString();
                                companyRecord.telephone = reader.readString();
                                companyRecord.fax = reader.readString();
                                companyRecord.email = reader.readString();
                                companyRecord.website = reader.readString();
                                companyRecord.postcode = reader.readString();
                                companyRecord.contact = reader.readString();
                                companyRecord.remark = reader.readString();
                                extraRecord.serverName = reader.readString();
                                extraRecord.serverVersion = reader.readString();
                                extraRecord.downloadUrl = reader.readString();
                                extraRecord.notice = reader.readString();
                                extraRecord.homepage = reader.readString();
                                extraRecord.helpUrl = reader.readString();
                                extraRecord.description = reader.readString();
                                reader.readExcelDate();
                                reader.readInt();
                                reader.readInt();
                                reader.readBytes(tail, 4);
                            }

                            // Under the baselock lock, opens the user's database and resets status
                            // 1 rows to 0 in recv_files and send_files. Readiness is checked
                            // before each update.
                            synchronized ("baselock") {
                                ChatDao dao = ChatDao.INSTANCE;
                                dao.openDatabase(client.userId);
                                if (dao.isDatabaseReady()) {
                                    dao.dbHolder.helper.exec("UPDATE recv_files SET status=0 WHERE status=1");
                                }

                                if (dao.isDatabaseReady()) {
                                    dao.dbHolder.helper.exec("UPDATE send_files SET status=0 WHERE status=1");
                                }
                            }

                            // Marks the client as sending, which lets case 4099 report state 11.
                            client.sending = true;
                            break;
                        }
                        case 4114: {
                            // Empties org_dep and refills it from the parsed list while holding
                            // the lock, so other baselock holders see no state between the delete
                            // and the inserts. The inserts run even when the database was not
                            // ready for the delete.
                            DepList depList = new DepList(0);
                            depList.parse(message);
                            synchronized ("baselock") {
                                ChatDao dao = ChatDao.INSTANCE;
                                if (dao.isDatabaseReady()) {
                                    dao.dbHolder.helper.exec("DELETE from org_dep");
                                }

                                for (DepRecord dep : depList.records) {
                                    ChatDao.INSTANCE.saveOrgDep(dep.depId, dep.superId, dep.name, dep.descX);
                                }
                            }
                            break;
                        }
                        case 4115:
                            client.handleUserList(message);
                            break;
                        case 4118: {
                            // Each status record updates the stored org user status; no state is
                            // reported.
                            RecordList statusList = new RecordList(0);
                            statusList.parse(message);
                            for (UserStatusRecord status : statusList.records) {
                                ChatDao.INSTANCE.updateOrgUserStatus(status.userId, status.status);
                            }
                            break;
                        }
                        case 4119: {
                            // Every offline message is first acknowledged with a type 97 frame
                            // whose 4-byte body is its messageId written by writeIntLE, whatever
                            // its content turns out to be.
                            MergedHolder offline = new MergedHolder(1);
                            offline.read(message);
                            for (OfflineMessage info : (Vector<OfflineMessage>) offline.first) {
                                ChatConnection ackConnection = client.getSession();
                                int messageId = info.messageId;
                                Frame ack = new Frame();
                                byte[] ackBody = new byte[4];
                                CommonUtils.writeIntLE(ackBody, 0, messageId);
                                ack.set(97, ackBody);
                                ackConnection.trySend(ack);
                                // Only category 5 is stored. Content types 5 and 6 are skipped,
                                // type 3 is saved as a group message under groupId, and any other
                                // type as a user message, each only when the parsed text is
                                // non-empty.
                                if (info.category == 5) {
                                    byte contentType = (byte) (info.contentType & 0xff);
                                    if (contentType != 5 && contentType != 6) {
                                        if (contentType == 3) {
                                            ParsedMessage entry = info.parseContent();
                                            if (entry != null && entry.text.length() > 0) {
                                                client.storeGroupMessage(Integer.valueOf(info.groupId), info.sender, info.sendTime, entry.text);
                                            }
                                        } else {
                                            ParsedMessage entry = info.parseContent();
                                            if (entry != null && entry.text.length() > 0) {
                                                client.storeUserMessage(info.sender, info.sendTime, entry.text);
                                            }
                                        }
                                    }
                                }
                            }

                            // Sent once after the whole batch, even when the batch was empty.
                            client.notifyState(23);
                            break;
                        }
                        case 4120:
                            client.handleGroupList(message);
                            break;
                        case 4121: {
                            // The new FileServerAddress is assigned to the client before parsing,
                            // so the managers below read the values filled in here.
                            FileServerAddress info = new FileServerAddress();
                            client.fileServerAddress = info;
                            if (message.type == 4121) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                reader.readInt();
                                reader.readShort();
                                info.ip = reader.readInt();
                                // The port is read as a short and masked into 0 to 65535, so a
                                // stored -1 becomes 65535.
                                info.port = reader.readShort() & 0xFFFF;
                                reader.readInt();
                                reader.readShort();
                                reader.readInt();
                                reader.readShort();
                                reader.readString();
                                reader.readString();
                                reader.readShort();
                                reader.readString();
                                // The count read last sets how many host strings are added to
                                // hosts; zero adds none.
                                int count = reader.readInt();

                                for (int index = 0; index < count; ++index) {
                                    String host = reader.readString();
                                    info.hosts.add(host);
                                }
                            }

                            // The receive and upload managers both get the same host and port.
                            client.receiveManager.host = CommonUtils.intToIp(client.fileServerAddress.ip);
                            client.receiveManager.port = client.fileServerAddress.port;
                            client.uploadManager.host = CommonUtils.intToIp(client.fileServerAddress.ip);
                            client.uploadManager.port = client.fileServerAddress.port;
                            break;
                        }
                        case 4128: {
                            // Five ints are read and thrown away; nothing else happens for this
                            // type.
                            if (message.type == 4128) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                reader.readInt();
                                reader.readInt();
                                reader.readInt();
                                reader.readInt();
                                reader.readInt();
                            }
                            break;
                        }
                        case 4129:
                            (client.serverListAddress = new ServerListAddress(0)).parse(message);
                            break;
                        case 4149: {
                            MergedHolder groupMembers = new MergedHolder(2);
                            groupMembers.read(message);
                            Vector<String> members = (Vector<String>) groupMembers.second;
                            String userList = "";
                            // Joins the members with a bar, so [a, b, c] becomes a|b|c; a null or
                            // empty list stores an empty string.
                            if (members != null && members.size() >= 1) {
                                for (String member : members) {
                                    if (!userList.isEmpty()) {
                                        userList = userList + "|";
                                    }

                                    userList = userList + member;
                                }
                            }

                            ChatDao dao = ChatDao.INSTANCE;
                            String tribeId = (String) groupMembers.first;
                            // The update is skipped when the database is not ready, but state 41
                            // is still reported.
                            if (dao.isDatabaseReady()) {
                                dao.dbHolder.helper.execute("UPDATE org_group SET userlist=? WHERE tribeid=?",
                                        new Object[]{userList, tribeId});
                            }

                            client.notifyState(41);
                            break;
                        }
                        case 8195: {
                            String userId = "";
                            byte status = 0;
                            // Reads one user's id and status byte, stores the status and posts 24
                            // with that userId; on a type mismatch the defaults are empty and 0.
                            if (message.type == 8195) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                userId = reader.readString();
                                status = reader.readByte();
                                reader.readInt();
                            }

                            ChatDao.INSTANCE.updateOrgUserStatus(userId, status);
                            client.postMessage(24, userId);
                            break;
                        }
                        case 8196:
                            client.handleUserUpdate(message);
                            break;
                        case 12291: {
                            MergedHolder fileInfo = new MergedHolder(3);
                            fileInfo.read(message);
                            // Integer.valueOf throws NumberFormatException unless the first field
                            // is a decimal integer; the parsed value is not kept.
                            Integer.valueOf((String) fileInfo.first).intValue();
                            String fileName = CommonUtils.stripExtension((String) fileInfo.second);
                            // Stored with the extension-less name, the full name, size 0 and state
                            // 34; nothing is reported to the client.
                            ChatDao.INSTANCE.insertRecvFile(fileName, (String) fileInfo.second, 0, 34, 0);
                            break;
                        }
                        case 12292: {
                            RecordList fileList = new RecordList(1);
                            fileList.parse(message);
                            // Kind 0 is stored with state 31 and reported whatever the insert
                            // returns. Kind 1 is stored with state 32 and, only if insertRecvFile
                            // returns true, also saved as a user message from senderId carrying
                            // the file name's bytes, then reported. Other kinds are skipped
                            // without a report.
                            for (FileRecord file : (Vector<FileRecord>) (Vector) fileList.records) {
                                int kind = file.kind;
                                int state;
                                if (kind == 0) {
                                    ChatDao.INSTANCE.insertRecvFile(file.name, file.path, file.size, 31, 0);
                                    state = 31;
                                } else {
                                    if (kind != 1) {
                                        continue;
                                    }

                                    ChatDao dao = ChatDao.INSTANCE;
                                    if (!dao.insertRecvFile(file.name, file.path, file.size, 32, 0)) {
                                        continue;
                                    }

                                    dao.insertUserMessage(file.senderId, 32, file.time, file.name.getBytes());
                                    state = 32;
                                }

                                client.notifyState(state);
                            }
                            break;
                        }
                        case 20480:
                            client.handleGroupInfo(message);
                            break;
                        // The synthetic close frame from dispatcher.onClosed arrives here and
                        // becomes state 3.
                        case 39321:
                            client.notifyState(3);
                            break;
                        // The outer payload holds the sender, a string that is thrown away, a
                        // hasPayload flag and a length-prefixed inner block; only a hasPayload of
                        // 1 goes on.
                        case 65535: {
                            String sender = "";
                            int hasPayload = 0;
                            byte[] payload = null;
                            if (message.type == 65535) {
                                PacketBuffer reader = new PacketBuffer(message.payload, 3);
                                reader.skip(8);
                                sender = reader.readString();
                                reader.readString();
                                hasPayload = reader.readInt();
                                int payloadLength = reader.readInt();
                                if (payloadLength > 0) {
                                    payload = new byte[payloadLength];
                                    reader.readBytes(payload, payloadLength);
                                }
                            }

                            if (hasPayload != 1) {
                                break;
                            }

                            PacketBuffer inner = new PacketBuffer(payload, 3);
                            // The inner block holds messageId, messageType, length-prefixed
                            // content, groupId, a date and an int.
                            int messageId = inner.readInt();
                            byte messageType = inner.readByte();
                            int contentLength = inner.readInt();
                            byte[] content = null;
                            if (contentLength > 0) {
                                content = new byte[contentLength];
                                inner.readBytes(content, contentLength);
                            }

                            String groupId = inner.readString();
                            inner.readExcelDate();
                            inner.readInt();

                            // Acknowledged with a type 97 frame before the type check, so types 5
                            // and 6 are acknowledged too, even though they are not stored.
                            ChatConnection ackConnection = client.getSession();
                            Frame ack = new Frame();
                            byte[] ackBody = new byte[4];
                            CommonUtils.writeIntLE(ackBody, 0, messageId);
                            ack.set(97, ackBody);
                            ackConnection.trySend(ack);

                            if (messageType != 3) {
                                if (messageType == 5 || messageType == 6) {
                                    break;
                                }

                                ParsedMessage entry;
                                // The content goes through desDecryptMsg, gbkString and
                                // parseMessageXml. Empty content, or empty parsed text, ends the
                                // case without storing anything or reporting a state.
                                if (contentLength >= 1 && content.length >= 1) {
                                    entry = CommonUtils.parseMessageXml(CommonUtils.gbkString(new LocalTool()
                                            .desDecryptMsg(content)));
                                } else {
                                    entry = null;
                                }

                                if (entry == null || entry.text.length() <= 0) {
                                    break;
                                }

                                // Stored with the local time from nowSeconds instead of a time
                                // carried by the frame, then state 21 is reported.
                                client.storeUserMessage(sender, CommonUtils.nowSeconds(), entry.text);
                                client.notifyState(21);
                            } else {
                                ParsedMessage entry;
                                if (contentLength >= 1 && content.length >= 1) {
                                    entry = CommonUtils.parseMessageXml(CommonUtils.gbkString(new LocalTool()
                                            .desDecryptMsg(content)));
                                } else {
                                    entry = null;
                                }

                                if (entry == null || entry.text.length() <= 0) {
                                    break;
                                }

                                // groupId has to parse with Integer.valueOf for the group message
                                // to be stored; state 22 follows.
                                client.storeGroupMessage(Integer.valueOf(groupId), sender,
                                        CommonUtils.nowSeconds(), entry.text);
                                client.notifyState(22);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }


    /**
     * Sends queued frames from its own thread and ends only when started is cleared, for example
     * by stop.
     */
    public class SendLoop implements Runnable {
        public SendLoop() {
        }

        @Override
        public void run() {
            // Each pass sends at most one frame and then sleeps 100 ms, so 20 queued frames take
            // about 2 s to send. No frame is polled while authenticated is false.
            while (true) {
                ChatConnection owner = ChatConnection.this;
                if (!owner.started) {
                    return;
                }

                if (owner.authenticated) {
                    Frame next = ChatConnection.this.outgoingQueue.poll();
                    if (next != null) {
                        owner = ChatConnection.this;
                        // The flags are checked again after polling because stop or a close can
                        // clear them in between; a frame polled at that moment is dropped, not
                        // queued again.
                        if (owner.started) {
                            if (owner.authenticated) {
                                owner.dispatcher.send(owner.transport, next.payload);
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
