package androidx.appcompat.widget;

import android.view.View;

import bytebuffer.PacketBuffer;

import protocol.Frame;

import records.GroupMemberInfo;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Project class of several merged parts, told apart by the constructor:
 * <ul>
 * <li>y_2(View, View): the bottom-nav include's binding, b the root view and c the layout;</li>
 * <li>y_2(4): a locked queue, b a Vector, c its ReentrantLock;</li>
 * <li>y_2(1): c(Frame) reads frame 4119 (offline messages) into b, a Vector of GroupMemberInfo;</li>
 * <li>y_2(2): c(Frame) reads frame 4149 (group members) into b, the group id, and c, a Vector of
 * user ids;</li>
 * <li>y_2(3): c(Frame) reads frame 12291 (group picture) into b, the group id, and c, the
 * picture name.</li>
 * </ul>
 */
public class y_2 {
	public final int a;
	public Object b;
	public Object c;

	public y_2(View root, View layout) {
		this.a = 0;
		this.b = root;
		this.c = layout;
	}

	public y_2(int kind) {
		this.a = kind;
		if (kind == 4) {
			this.b = new Vector();
			this.c = new ReentrantLock();
		}
	}

	/** Appends to the queue. */
	public void a(Object item) {
		((ReentrantLock) this.c).lock();
		try {
			((Vector) this.b).add(item);
		} finally {
			((ReentrantLock) this.c).unlock();
		}
	}

	/** Removes and returns the first queued item, or null when the queue is empty. */
	public <T> T b() {
		((ReentrantLock) this.c).lock();
		try {
			Vector queue = (Vector) this.b;
			return queue.isEmpty() ? null : (T) queue.remove(0);
		} finally {
			((ReentrantLock) this.c).unlock();
		}
	}

	public void c(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		if (this.a == 1) {
			// 4119: int32 count; count x {string sender; int32 category; int32 messageId;
			// int8 contentType; int32 contentLength; content; string groupId; date sendTime; int32}
			Vector<GroupMemberInfo> messages = new Vector<GroupMemberInfo>();
			int count = reader.readInt();
			for (int index = 0; index < count; ++index) {
				GroupMemberInfo info = new GroupMemberInfo();
				info.sender = reader.readString();
				info.category = reader.readInt();
				info.messageId = reader.readInt();
				info.contentType = reader.readByte();
				int contentLength = reader.readInt();
				if (contentLength > 0) {
					info.content = new byte[contentLength];
					reader.readBytes(info.content, contentLength);
				}
				info.groupId = reader.readString();
				info.sendTime = reader.readExcelDate();
				reader.readInt();
				messages.add(info);
			}
			this.b = messages;
		} else if (this.a == 2) {
			// 4149: string tribeid; int32 count; count x string userid
			this.b = reader.readString();
			Vector<String> members = new Vector<String>();
			int count = reader.readInt();
			for (int index = 0; index < count; ++index) {
				members.add(reader.readString());
			}
			this.c = members;
		} else if (this.a == 3) {
			// 12291, the body of frame 100: string groupId; string picName; string userId; int8;
			// string
			this.b = reader.readString();
			this.c = reader.readString();
		}
	}
}
