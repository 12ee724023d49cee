/*
 * Builds outgoing frames. set() writes the 8-byte header and the body into payload. privateMessage
 * and groupMessage fill in the two recipients and call message(), which nests the encrypted
 * message XML inside two PacketBuffer layers before calling set().
 */
package protocol;

import util.CommonUtils;

import bytebuffer.PacketBuffer;

import co.telnelor.LocalTool;

import java.io.UnsupportedEncodingException;

/**
 * One frame of the main and the file connections: int32 LE type, int32 LE body length, body.
 * payload holds the whole frame, header included, as SendLoop writes it and as
 * PacketBuffer.readFrame copies it; length holds only the body length.
 */
public class Frame {
	/** Type of the chat message frame that privateMessage and groupMessage build. */
	public static final int MESSAGE = 96;

	public int type;
	public int length;
	public byte[] payload;

	public Frame() {
	}

	/**
	 * Sets the type and stores [type][data length][data]. A null data gives a frame of the
	 * 8 header bytes.
	 */
	public void set(int type, byte[] data) {
		// For example, 5 data bytes give a 13-byte payload with 5 stored at offset 4. writeIntLE
		// cannot fail here because the array is sized to fit.
		int dataLength = data == null ? 0 : data.length;
		this.type = type;
		this.length = dataLength;
		this.payload = new byte[dataLength + 8];
		CommonUtils.writeIntLE(this.payload, 0, type);
		CommonUtils.writeIntLE(this.payload, 4, dataLength);
		if (dataLength > 0) {
			System.arraycopy(data, 0, this.payload, 8, dataLength);
		}
	}

	public static Frame privateMessage(int sequence, long timeSec, String toUserId, String fromUserId, String text) {
		return message(sequence, timeSec, toUserId, fromUserId, 1, "", text);
	}

	public static Frame groupMessage(int sequence, long timeSec, int groupId, String fromUserId, String text) {
		return message(sequence, timeSec, "", fromUserId, 3, String.valueOf(groupId), text);
	}

	/**
	 * Frame 96, whose body is laid out as the body of frame 65535 so the server relays it as is:
	 * string fromUserId; string toUserId ("" for a group); int32 1; int32 n; n bytes of {int32
	 * sequence; int8 type (1 private, 3 group); int32 contentLength; content; string groupId (""
	 * for private); date sent; int32 0}. The content is the message XML of
	 * CommonUtils.buildMessageXml in GBK with a trailing 0, encrypted with desEncryptMsg; the date
	 * is a double of days since 1899-12-30.
	 */
	private static Frame message(int sequence, long timeSec, String toUserId, String fromUserId, int messageType, String groupId, String text) {
		byte[] content = null;
		try {
			// The text becomes XML with the time cut to int, then GBK bytes with a trailing 0,
			// then passes through desEncryptMsg. OfflineMessage.parseContent undoes these steps in
			// reverse order.
			content = new LocalTool().desEncryptMsg(CommonUtils.appendNul(CommonUtils.buildMessageXml(text, (int) timeSec).getBytes("GBK")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int contentLength = content == null ? 0 : content.length;
		PacketBuffer inner = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
		// Sized as 4+1+4 for sequence, type and length, then the content, then groupId.length() *
		// 3 + 1, then 8 and 4 for the date and the final int. A content of 24 bytes and groupId
		// "7" give 4+1+4+24+3+1+8+4 = 49.
		inner.allocate(4 + 1 + 4 + contentLength + groupId.length() * 3 + 1 + 8 + 4);
		inner.writeInt(sequence);
		inner.writeByte((byte) messageType);
		inner.writeInt(contentLength);
		inner.writeBlock(content);
		inner.writeString(groupId);
		// The date is stored as the raw bits of the double. For example, timeSec 43200 gives 0.5 +
		// 25569.0 = 25569.5.
		inner.writeLong(Double.doubleToLongBits(timeSec / 86400.0 + 25569.0));
		inner.writeInt(0);
		byte[] payload = inner.toByteArray();

		PacketBuffer body = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
		// Sized as (fromUserId.length() + toUserId.length()) * 3 + 2 + 8 + payload.length. Ids of
		// 4 and 0 characters with a 49-byte payload give 12 + 2 + 8 + 49 = 71.
		body.allocate((fromUserId.length() + toUserId.length()) * 3 + 2 + 8 + payload.length);
		body.writeString(fromUserId);
		body.writeString(toUserId);
		body.writeInt(1);
		body.writeInt(payload.length);
		body.writeBlock(payload);
		Frame frame = new Frame();
		frame.set(MESSAGE, body.toByteArray());
		return frame;
	}
}
