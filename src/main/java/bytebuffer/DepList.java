/*
 * Reads a department list frame into DepRecord objects appended to records in frame order; the
 * constructor's kind argument is ignored.
 */
package bytebuffer;

import model.DepRecord;

import protocol.Frame;

import java.util.Vector;

/**
 * Frame 4114 (departments): int32 count; count x {int32 depid; int32 superid; string name;
 * string descx}.
 */
public class DepList {
	public Vector<DepRecord> records = new Vector<DepRecord>();

	public DepList(int kind) {
	}

	public void parse(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		int count = reader.readInt();
		// Each parse appends, so parsing two frames into one instance keeps both lists.
		for (int index = 0; index < count; ++index) {
			DepRecord dep = new DepRecord();
			dep.depId = reader.readInt();
			dep.superId = reader.readInt();
			dep.name = reader.readString();
			dep.descX = reader.readString();
			this.records.add(dep);
		}
	}
}
