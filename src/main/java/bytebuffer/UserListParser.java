/*
 * Turns a user list frame into Contact objects appended to items in frame order; the kind argument
 * is ignored.
 */
package bytebuffer;

import model.Contact;

import protocol.Frame;

import java.util.Vector;

/**
 * Frame 4115 (users): int32 count; count x {string userid; int32 depid; string name; string nick;
 * string signature; int32 icon; int32 image; string mobile; string officetel; string email;
 * int8 sex}.
 */
public class UserListParser {
	public Vector<Contact> items = new Vector<Contact>();

	public UserListParser(int kind) {
	}

	public void parse(Frame frame) {
		PacketBuffer reader = new PacketBuffer(frame.payload, 3);
		reader.skip(8);
		int count = reader.readInt();
		// Fields are read strictly in layout order, so adding or removing one read shifts every
		// field after it; sex is a single byte, and the other numbers are int32.
		for (int index = 0; index < count; ++index) {
			Contact contact = new Contact();
			contact.userId = reader.readString();
			contact.depId = reader.readInt();
			contact.name = reader.readString();
			contact.nick = reader.readString();
			contact.signature = reader.readString();
			contact.icon = reader.readInt();
			contact.image = reader.readInt();
			contact.mobile = reader.readString();
			contact.officetel = reader.readString();
			contact.email = reader.readString();
			contact.sex = reader.readByte();
			this.items.add(contact);
		}
	}
}
