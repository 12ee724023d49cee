/*
 * Turns a group list frame into Group objects through read, which is public and static so the same
 * record layout can be read from another frame's buffer.
 */
package bytebuffer;

import model.Group;

import protocol.Frame;

import java.util.Vector;

/**
 * Frame 4120 (groups): int32 count; count x the group record of frame 20480 (see read).
 */
public class GroupListParser {
	public Vector<Group> items = new Vector<Group>();

	public GroupListParser(int kind) {
	}

	public void parse(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		int count = reader.readInt();
		for (int index = 0; index < count; ++index) {
			// Records are appended in frame order; repeated parse calls add to items.
			this.items.add(read(reader));
		}
	}

	/**
	 * string tribeid; string tribename; string tribetype; string signature; int32 icon; string
	 * descx; string notice; int32; string; string owner; string manager1; string manager2; string
	 * manager3; int32; int32; string; string.
	 */
	public static Group read(PacketBuffer reader) {
		Group group = new Group();
		group.tribeId = reader.readString();
		group.tribeName = reader.readString();
		group.tribeType = reader.readString();
		group.signature = reader.readString();
		group.icon = reader.readInt();
		group.descX = reader.readString();
		group.notice = reader.readString();
		// Unnamed fields are read and discarded only to move the reader past them; dropping any of
		// these reads would shift every later field.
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
		return group;
	}
}
