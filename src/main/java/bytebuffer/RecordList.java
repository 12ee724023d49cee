/*
 * Parses one of two list frames, chosen by kind at construction. Both land in records, whose
 * elements are UserStatusRecord only for kind 0, so readers of kind 1 must treat them as
 * FileRecord.
 */
package bytebuffer;

import protocol.Frame;

import records.FileRecord;
import records.UserStatusRecord;

import java.util.Vector;

/**
 * Kind 0 reads frame 4118 (statuses): int32 count; count x {string userid; int8 status}.
 * Kind 1 reads frame 12292 (offline files) into FileRecords held in the same vector: int32 count;
 * count x {string senderId; string receiverId; string path; string name; int32 size; int32 kind;
 * int64 time}, each item being the body of frame 102.
 */
public class RecordList {
	public final int kind;
	public Vector<UserStatusRecord> records = new Vector<UserStatusRecord>();

	public RecordList(int kind) {
		this.kind = kind;
	}

	public void parse(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		int count = reader.readInt();
		for (int index = 0; index < count; ++index) {
			// Any kind other than 0 reads file records.
			if (this.kind == 0) {
				UserStatusRecord status = new UserStatusRecord();
				status.userId = reader.readString();
				status.status = reader.readByte();
				this.records.add(status);
			} else {
				FileRecord file = new FileRecord();
				file.senderId = reader.readString();
				// The receiver id is read and discarded to move past it; FileRecord keeps only the
				// sender.
				reader.readString();
				file.path = reader.readString();
				file.name = reader.readString();
				file.size = reader.readInt();
				file.kind = reader.readInt();
				file.time = reader.readLong();
				((Vector) this.records).add(file);
			}
		}
	}
}
