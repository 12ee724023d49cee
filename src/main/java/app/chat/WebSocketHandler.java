/*
 * Receives voice messages over the WebSocket, saves the audio with MediaFiles, records a received
 * file and a chat row in ChatDao, and tells ChatClient which state to announce. It also keeps
 * WebSocketClient's connection fields in step with the socket's life: onOpen adopts the socket,
 * and the closing callbacks clear the fields only while this socket is still the stored one.
 */
package app.chat;

import util.CommonUtils;

import bytebuffer.PacketBuffer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Events of the voice WebSocket. Binary messages from the server (int32 LE and length-prefixed
 * blocks, as the chat pages send them, with the sender in place of the recipients):
 * private voice 4100 | block(senderId) | block(inner);
 * group voice 4104 | int32 groupId | block(senderId) | block(inner);
 * inner = int32 33 | block(file name) | block(audio bytes).
 */
public class WebSocketHandler extends WebSocketListener {
	public final WebSocketClient client;

	public WebSocketHandler(WebSocketClient client) {
		this.client = client;
	}

	@Override
	public void onOpen(WebSocket webSocket, Response response) {
		// The socket may open before ChatConnection has stored it.
		WebSocket current = this.client.connection;
		// A socket that opens after reset (running false), or one other than the stored socket, is
		// ignored, so a stale socket cannot mark the client connected.
		if (this.client.running && (current == null || current == webSocket)) {
			this.client.connection = webSocket;
			this.client.connected = true;
		}
	}

	@Override
	public void onMessage(WebSocket webSocket, ByteString bytes) {
		PacketBuffer reader = new PacketBuffer(bytes.toByteArray(), PacketBuffer.STREAM_BUFFER);
		int kind = reader.readInt();
		int groupId = 0;
		// Only kind 4104 carries a group id before the sender; any kind other than 4100 or 4104 is
		// dropped unread.
		if (kind == 4104) {
			groupId = reader.readInt();
		} else if (kind != 4100) {
			return;
		}

		byte[] sender = reader.readByteArray();
		byte[] inner = reader.readByteArray();
		// A block read as null ends the message without storing anything.
		if (sender == null || inner == null) {
			return;
		}

		PacketBuffer body = new PacketBuffer(inner, PacketBuffer.STREAM_BUFFER);
		if (body.readInt() != 33) {
			return;
		}

		byte[] fileName = body.readByteArray();
		byte[] audio = body.readByteArray();
		if (fileName == null || audio == null) {
			return;
		}

		String name = new String(fileName);
		// Nothing reaches the database unless the audio file was written.
		if (!MediaFiles.writeSpeakFile(name, audio)) {
			return;
		}

		ChatDao dao = ChatDao.INSTANCE;
		// The file name serves as both name arguments, and the message body is the name's bytes
		// rather than the audio, so the chat row points at the saved file.
		dao.insertRecvFile(name, name, audio.length, 33, 2);
		// The client's listener must be a ChatClient, or this cast throws.
		ChatClient chatClient = (ChatClient) this.client.listener;
		if (kind == 4100) {
			dao.insertUserMessage(new String(sender), 33, CommonUtils.nowSeconds(), name.getBytes());
			chatClient.notifyState(27);
		} else {
			dao.insertGroupMessage(groupId, new String(sender), 33, CommonUtils.nowSeconds(), name.getBytes());
			chatClient.notifyState(28);
		}
	}

	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
		// The peer's close is answered with code 1000 before the fields are cleared.
		webSocket.close(1000, null);
		closed(webSocket);
	}

	@Override
	public void onClosed(WebSocket webSocket, int code, String reason) {
		// If onClosing already cleared the fields, connection no longer equals this socket, so
		// this call changes nothing.
		closed(webSocket);
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable t, Response response) {
		closed(webSocket);
	}

	/** Drops the socket, unless a newer one replaced it, so the next frame 4099 reopens it. */
	private void closed(WebSocket webSocket) {
		if (this.client.connection == webSocket) {
			this.client.connected = false;
			this.client.connection = null;
			this.client.closed = true;
		}
	}
}
