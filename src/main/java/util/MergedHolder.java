/*
 * One class stands in for several holders: the constructor's kind decides what the untyped first
 * and second slots hold, so callers must know the kind before casting them. Kind 4 pairs a Vector
 * with its lock, and add and poll work only on that pair. Kinds 1 to 3 start with both slots null
 * until read decodes one frame payload into them. read keeps no state between calls, and each call
 * replaces the slots it sets.
 */
package util;

import android.view.View;

import bytebuffer.PacketBuffer;

import protocol.Frame;

import records.OfflineMessage;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Several small holders merged into one class, told apart by the constructor:
 * <ul>
 * <li>MergedHolder(View, View): the bottom-nav include's binding, first the root view and second
 * the layout;</li>
 * <li>MergedHolder(4): a locked queue, first a Vector, second its ReentrantLock;</li>
 * <li>MergedHolder(1): read(Frame) reads frame 4119 (offline messages) into first, a Vector of
 * OfflineMessage;</li>
 * <li>MergedHolder(2): read(Frame) reads frame 4149 (group members) into first, the group id, and
 * second, a Vector of user ids;</li>
 * <li>MergedHolder(3): read(Frame) reads frame 12291 (group picture) into first, the group id, and
 * second, the picture name.</li>
 * </ul>
 */
public class MergedHolder {
	/**
	 * Fixed at construction; read picks its branch from it, and the queue methods assume it is 4.
	 */
	public final int kind;
	/**
	 * Untyped on purpose: the value's type depends on kind, and a cast to the wrong type fails at
	 * the caller.
	 */
	public Object first;
	public Object second;

	public MergedHolder(View root, View layout) {
		this.kind = 0;
		this.first = root;
		this.second = layout;
	}

	/**
	 * Any kind other than 4 leaves second without a lock, so add or poll on such a holder fails at
	 * the cast or on null.
	 */
	public MergedHolder(int kind) {
		this.kind = kind;
		if (kind == 4) {
			this.first = new Vector();
			this.second = new ReentrantLock();
		}
	}

	/** Appends to the queue. */
	public void add(Object item) {
		((ReentrantLock) this.second).lock();
		// Unlocking in finally keeps the lock from staying held if the Vector call throws.
		try {
			((Vector) this.first).add(item);
		} finally {
			((ReentrantLock) this.second).unlock();
		}
	}

	/** Removes and returns the first queued item, or null when the queue is empty. */
	public <T> T poll() {
		((ReentrantLock) this.second).lock();
		try {
			Vector queue = (Vector) this.first;
			// The emptiness check and the removal happen under one lock hold, so another poll
			// cannot take the last item between them; taking index 0 gives first-in, first-out
			// order.
			return queue.isEmpty() ? null : (T) queue.remove(0);
		} finally {
			((ReentrantLock) this.second).unlock();
		}
	}

	public void read(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		// Every kind reads its fields only after these same leading bytes.
		reader.skip(8);
		// Kinds 0 and 4 match no branch, so read on them only advances a local reader and changes
		// neither slot.
		if (this.kind == 1) {
			// 4119: int32 count; count x {string sender; int32 category; int32 messageId;
			// int8 contentType; int32 contentLength; content; string groupId; date sendTime; int32}
			Vector<OfflineMessage> messages = new Vector<OfflineMessage>();
			int count = reader.readInt();
			for (int index = 0; index < count; ++index) {
				OfflineMessage info = new OfflineMessage();
				info.sender = reader.readString();
				info.category = reader.readInt();
				info.messageId = reader.readInt();
				info.contentType = reader.readByte();
				int contentLength = reader.readInt();
				// A length of zero or less reads no bytes and leaves content null, so the group id
				// is read straight after the length field.
				if (contentLength > 0) {
					info.content = new byte[contentLength];
					reader.readBytes(info.content, contentLength);
				}
				info.groupId = reader.readString();
				info.sendTime = reader.readExcelDate();
				// The trailing int32 is read and dropped only so the next record starts at its
				// sender string.
				reader.readInt();
				messages.add(info);
			}
			// A count of 0 or less skips the loop and stores an empty Vector, never null.
			this.first = messages;
		} else if (this.kind == 2) {
			// 4149: string tribeid; int32 count; count x string userid
			this.first = reader.readString();
			Vector<String> members = new Vector<String>();
			int count = reader.readInt();
			for (int index = 0; index < count; ++index) {
				members.add(reader.readString());
			}
			this.second = members;
		} else if (this.kind == 3) {
			// 12291, the body of frame 100: string groupId; string picName; string userId; int8;
			// string
			this.first = reader.readString();
			// Only groupId and picName are kept; the user id and the fields after it stay unread.
			this.second = reader.readString();
		}
	}
}
