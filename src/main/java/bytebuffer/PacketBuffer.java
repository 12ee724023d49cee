/*
 * Holds a byte array with one shared cursor (position) and an end bound (limit), and writes and
 * reads low-byte-first integers, zero-terminated GBK strings and length-prefixed blocks over it.
 * Readers and writers move the same position, and every bounds test goes through remaining().
 * Writers return false when space runs short, and readers return 0, an empty string or null,
 * leaving position unmoved in most of these cases. Storage must come first, from allocate,
 * reserve, writeRange or the byte-array constructor. writeRange and readFrame form a pair: the
 * first appends incoming bytes, the second cuts whole frames off the front.
 */
package bytebuffer;

import util.CommonUtils;
import protocol.Frame;

public class PacketBuffer {
	/**
	 * Backing storage, held as Object and cast to byte[] by every accessor; null until allocate,
	 * reserve, writeRange or the byte-array constructor supplies an array, except in the 16-byte
	 * mode.
	 */
	public Object	data;
	/**
	 * One past the last usable byte; it can be smaller than data.length, since allocate and
	 * reserve make the array longer than limit.
	 */
	public int		limit;
	/**
	 * Next byte to read or write; readFrame treats it as the count of bytes written so far.
	 */
	public int		position;
	
	/**
	 * Mode fixed at construction; it picks the branch in writeInt, writeBlock, readInt and
	 * remaining, and the prefix size writeString checks for.
	 */
	public final int stream_buffer_mask;
	
	/**
	 * Modes are compared as whole values by switch and ==, never bit by bit, so 5 and 7 are
	 * separate modes, not combinations of flags.
	 */
	public static final int CHAR_BUFFER = 0x00000001;
	public static final int SMALL_BUFFER = 0x00000002;
	public static final int BIG_BUFFER = 0x00000004;
	public static final int STREAM_BUFFER = 0x00000005;
	public static final int AUTO_EXPAND_STREAM_BUFFER16 = 0x00000007;
	
	public PacketBuffer(int stream_buffer_mask) {
		this.stream_buffer_mask = stream_buffer_mask;
		switch (stream_buffer_mask)
		{
		case STREAM_BUFFER:
			this.limit = this.position = 0;
			this.data = null;
			break;
		case BIG_BUFFER:
			this.data = null;
			this.limit = this.position = 0;
			break;
		case SMALL_BUFFER:
			this.data = null;
			this.limit = this.position = 0;
			break;
		case CHAR_BUFFER:
			this.limit = this.position = 0;
			this.data = null;
			break;
		case AUTO_EXPAND_STREAM_BUFFER16:
			// This mode gets an array here, but limit stays 0, so remaining() is 0 and writes
			// return false until allocate or reserve sets a limit.
			this.data = new byte[0x0010]; // AutoExpandStreamBuffer16
			break;
		default:
			this.limit = this.position = 0;
			this.data = null;
			break;
		}
	}
	
	public boolean writeByte(byte _byte) {
		if (remaining() < 1) {
			return false;
		}
		((byte[]) this.data)[this.position] = _byte;
		this.position += 1;
		return true;
	}
	
	/**
	 * Both branches store the low byte first: 0x01020304 becomes 04 03 02 01.
	 */
	public boolean writeInt(int _int) {
		switch (this.stream_buffer_mask)
		{
		case STREAM_BUFFER:
			if (remaining() < 4) {
				return false;
			}
			((byte []) this.data)[this.position + 0] = (byte) ((_int >> 0) & 0xFF);
			((byte []) this.data)[this.position + 1] = (byte) ((_int >> 8) & 0xFF);
			((byte []) this.data)[this.position + 2] = (byte) ((_int >> 16) & 0xFF);
			((byte []) this.data)[this.position + 3] = (byte) ((_int >> 24) & 0xFF);
			this.position += 4;
			return true;
		case AUTO_EXPAND_STREAM_BUFFER16:
		default:
			if (remaining() < 4) {
				return false;
			}
			((byte []) this.data)[this.position + 0] = (byte) ((_int >> 0) & 0xFF);
			((byte []) this.data)[this.position + 1] = (byte) ((_int >> 8) & 0xFF);
			((byte []) this.data)[this.position + 2] = (byte) ((_int >> 16) & 0xFF);
			((byte []) this.data)[this.position + 3] = (byte) ((_int >> 24) & 0xFF);
			this.position += 4;
			return true;
		}
	}
	
	/**
	 * Eight bytes, low byte first, in the order readLong expects.
	 */
	public boolean writeLong(long _long) {
		if (remaining() < 8) {
			return false;
		}
		((byte []) this.data)[this.position + 0] = (byte) ((_long >> 0) & 0xFF);
		((byte []) this.data)[this.position + 1] = (byte) ((_long >> 8) & 0xFF);
		((byte []) this.data)[this.position + 2] = (byte) ((_long >> 16) & 0xFF);
		((byte []) this.data)[this.position + 3] = (byte) ((_long >> 24) & 0xFF);
		((byte []) this.data)[this.position + 4] = (byte) ((_long >> 32) & 0xFF);
		((byte []) this.data)[this.position + 5] = (byte) ((_long >> 40) & 0xFF);
		((byte []) this.data)[this.position + 6] = (byte) ((_long >> 48) & 0xFF);
		((byte []) this.data)[this.position + 7] = (byte) ((_long >> 56) & 0xFF);
		this.position += 8;
		return true;
	}
	
	/**
	 * Encodes str as GBK, writes it through writeBlock and then a zero terminator; a null or empty
	 * string becomes a single zero byte. Example in STREAM_BUFFER mode: "hi" needs 2 + 5 = 7
	 * bytes, written as 02 00 00 00 'h' 'i' 00. The space check covers the whole record first, so
	 * a false result writes nothing.
	 */
	public boolean writeString(String str) {
		switch (this.stream_buffer_mask)
		{
		default:
			{
				if (null == str || str.length() < 1)
				{
					return writeByte((byte) 0);
				}
				byte[] byteArray = null;
				try {
					byteArray = str.getBytes("GBK");
				} catch (java.io.UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// writeBlock puts a 4-byte length first in every mode but SMALL_BUFFER.
				if (remaining() < byteArray.length + (this.stream_buffer_mask == SMALL_BUFFER ? 1 : 5)) {
					return false;
				}
				writeBlock(byteArray);
				writeByte((byte) 0);
				return true;
			}
		}
	}
	
	/**
	 * In SMALL_BUFFER mode only the raw bytes are copied, and null writes nothing. In other modes
	 * a 4-byte length comes first, and a null or empty array writes just a zero length, which
	 * readByteArray turns back into null.
	 */
	public boolean writeBlock(final byte[] byteArray) {
		switch (this.stream_buffer_mask)
		{
		case SMALL_BUFFER:
			if (null != byteArray)
			{
				if (remaining() < byteArray.length) {
					return false;
				}
				System.arraycopy(byteArray, 0, (byte[]) this.data, this.position, byteArray.length);
				this.position += byteArray.length;
			}
			return true;
		default:
			{
				if (null == byteArray || byteArray.length < 1) {
					return writeInt(0);
				}
				if (remaining() < byteArray.length + 4) {
					return false;
				}
				writeInt((byteArray.length));
				if (byteArray.length >= 1)
				{
					System.arraycopy(byteArray, 0, (byte[]) this.data, this.position, byteArray.length);
					this.position += byteArray.length;
				}
				return true;
			}
		}
	}
	
	/**
	 * Copies bytes 0 to position-1, that is, what has been written so far; returns null rather
	 * than an empty array when position is 0.
	 */
	public byte[] toByteArray() {
		byte[] byteArray = null;
		if (this.position >= 1) {
			byteArray = new byte[this.position];
			System.arraycopy((byte[]) this.data, 0, byteArray, 0, this.position);
		}
		return byteArray;
	}
	
	public byte readByte() {
		if (remaining() < 1) {
			return 0;
		}
		byte result = ((byte[]) this.data)[this.position];
		this.position += 1;
		return result;
	}
	
	/**
	 * Bytes 0x34 0x12 give 0x1234; the 0x00FF mask stops a byte's sign extension from spilling
	 * into the high bits.
	 */
	public short readShort() {
		if (remaining() < 2) {
			return 0;
		}
		short result = 0x0000;
		result |= (((short) ((((byte[]) this.data)[this.position + 0])) & 0x00FF) << 0);
		result |= (((short) ((((byte[]) this.data)[this.position + 1])) & 0x00FF) << 8);
		this.position += 2;
		return result;
	}
	
	/**
	 * Both branches build the value low byte first; a short buffer gives 0 without moving
	 * position, which a caller cannot tell apart from a stored 0.
	 */
	public int readInt() {
		switch (this.stream_buffer_mask)
		{
		case BIG_BUFFER:
			if (remaining() < 4) {
				return 0;
			}
			int result1 = 0;
			result1 |= (((int) ((((byte[]) this.data)[this.position + 3])) & 0x000000FF) << 24);
			result1 |= (((int) ((((byte[]) this.data)[this.position + 2])) & 0x000000FF) << 16);
			result1 |= (((int) ((((byte[]) this.data)[this.position + 1])) & 0x000000FF) << 8);
			result1 |= (((int) ((((byte[]) this.data)[this.position + 0])) & 0x000000FF) << 0);
			this.position += 4;
			return result1;
		default:
			{
				if (remaining() < 4) {
					return 0;
				}
				int result2 = 0;
				result2 |= (((int) ((((byte[]) this.data)[this.position + 0])) & 0x000000FF) << 0);
				result2 |= (((int) ((((byte[]) this.data)[this.position + 1])) & 0x000000FF) << 8);
				result2 |= (((int) ((((byte[]) this.data)[this.position + 2])) & 0x000000FF) << 16);
				result2 |= (((int) ((((byte[]) this.data)[this.position + 3])) & 0x000000FF) << 24);
				this.position += 4;
				return result2;
			}
		}
	}
	
	public long readLong() {
		if (remaining() < 8) {
			return 0;
		}
		long result = 0x0000000000000000L;
		result |= (((long) ((((byte[]) this.data)[this.position + 0])) & 0x00000000000000FFL) << 0);
		result |= (((long) ((((byte[]) this.data)[this.position + 1])) & 0x00000000000000FFL) << 8);
		result |= (((long) ((((byte[]) this.data)[this.position + 2])) & 0x00000000000000FFL) << 16);
		result |= (((long) ((((byte[]) this.data)[this.position + 3])) & 0x00000000000000FFL) << 24);
		result |= (((long) ((((byte[]) this.data)[this.position + 4])) & 0x00000000000000FFL) << 32);
		result |= (((long) ((((byte[]) this.data)[this.position + 5])) & 0x00000000000000FFL) << 40);
		result |= (((long) ((((byte[]) this.data)[this.position + 6])) & 0x00000000000000FFL) << 48);
		result |= (((long) ((((byte[]) this.data)[this.position + 7])) & 0x00000000000000FFL) << 56);
		this.position += 8;
		return result;
	}
	
	/**
	 * Decodes GBK bytes from position up to the next zero byte before limit, then steps past that
	 * terminator. With no terminator, indexOfByte gives -1 and an empty string comes back with
	 * position unmoved; a terminator right at position is consumed and also gives an empty string.
	 */
	public String readString() {
		switch (this.stream_buffer_mask)
		{
		default:
		if (remaining() < 1) {
			return "";
		}
		int index = indexOfByte((byte) 0); // '\0' == byteArray[index]
		if (index < this.position) {
			return "";
		}
		if (index == this.position) {
			this.position += 1;
			return "";
		}
		byte[] byteArray = new byte[index - this.position];
		System.arraycopy((byte[]) this.data, this.position, byteArray, 0, index - this.position);
		this.position = index + 1;
		String value = "";
		try {
			value = new String(byteArray, "GBK");
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
		}
	}
	
	/**
	 * A zero or negative length gives null. When fewer bytes remain than the length asks for, it
	 * also gives null, and the 4 length bytes stay consumed.
	 */
	public byte[] readByteArray() {
		int byteArrayLength = readInt();
		if (byteArrayLength < 1) {
			return null;
		}
		if (remaining() < byteArrayLength) {
			return null;
		}
		byte[] byteArray = new byte[byteArrayLength];
		if (!readFully(byteArray, byteArrayLength)) {
			return null;
		}
		return byteArray;
	}
	
	/**
	 * Same checks as readFully plus a null test on the array; on any failure nothing is copied and
	 * position stays put.
	 */
	public boolean readBytes(byte[] byteArray, int byteArrayLength) {
		if (null == byteArray) {
			return false;
		}
		if (byteArrayLength < 1) {
			return false;
		}
		if (byteArray.length < byteArrayLength) {
			return false;
		}
		if (remaining() < byteArrayLength) {
			return false;
		}
		System.arraycopy(((byte []) this.data), this.position, byteArray, 0, byteArrayLength);
		this.position += byteArrayLength;
		return true;
	}
	
	public boolean readFully(byte[] byteArray, int byteArrayLength) {
		if (byteArrayLength < 1) {
			return false;
		}
		if (byteArray.length < byteArrayLength) {
			return false;
		}
		if (remaining() < byteArrayLength) {
			return false;
		}
		System.arraycopy(((byte []) this.data), this.position, byteArray, 0, byteArrayLength);
		this.position += byteArrayLength;
		return true;
	}
	
	// Reads a day number stored as a double (days since 1899-12-30) and
	// converts it to seconds since 1970-01-01.
	public long readExcelDate() {
		switch (this.stream_buffer_mask)
		{
		default:
		{
			// 25569 is the day count from 1899-12-30 to 1970-01-01, so subtracting it gives days
			// since the Unix epoch: 25570.5 becomes 1.5 days, that is 129600 seconds.
			double time = (Double.longBitsToDouble(readLong()) - 25569.0000);
			// Dates before the epoch, or less than 0.0001 day (about 8.6 seconds) after it, come
			// back as 0.
			if (time < 0.0001) { return 0L; }
			return (long) (time * 86400.0);
		}
		}
	}
	
	/**
	 * Searches only from position up to limit and returns an absolute index, or -1 when the byte
	 * is absent.
	 */
	public int indexOfByte(byte value) {
		for (int i = this.position; i < this.limit; 	++i) {
			if (((byte []) this.data)[i] == value) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Moves position without reading; when fewer than i bytes remain it returns false and leaves
	 * position unchanged.
	 */
	public boolean skip(int i) {
		if (remaining() < i) {
			return false;
		}
		this.position += i;
		return true;
	}
	
	/**
	 * Every mode computes the same limit minus position.
	 */
	public int remaining() {
		switch (this.stream_buffer_mask)
		{
		case SMALL_BUFFER:
			return this.limit - this.position;
		case BIG_BUFFER:
			return this.limit - this.position;
		case STREAM_BUFFER:
			return this.limit - this.position;
		case AUTO_EXPAND_STREAM_BUFFER16:
			return this.limit - this.position;
		default:
			return this.limit - this.position;
		}
	}
	
	/**
	 * Replaces data with a new zeroed array one byte longer than size; earlier contents are
	 * dropped and position is left as it was.
	 */
	public boolean allocate(int size) {
		if (size < 1) {
			return false;
		}
		this.data = new byte[size + 1];
		this.limit = size;
		return true;
	}
	
	/**
	 * Like allocate, but with 10 bytes of slack past limit; contents are dropped here as well, so
	 * writeRange copies the old bytes across itself.
	 */
	public boolean reserve(int size) {
		if (size < 1) {
			return false;
		}
		this.data = new byte[size + 0x000A];
		this.limit = size;
		return true;
	}
	
	/**
	 * Appends a slice at position and grows the storage instead of failing for lack of room.
	 */
	public boolean writeRange(final byte[] byteArray, int offset, int length)
	{
		// Make sure 'byteArray' is valid and offset and length point to a sub-section that is also valid within the byte array:
		if (null == byteArray) { return false; }
		if (byteArray.length < 1) { return false; }
		if (offset < 0) { return false; }
		if (length < 1) { return false; }
		if (offset + length > byteArray.length) { return false; }
		
		// Grow the buffer when needed, keeping what has already been written.
		if ((byte[]) this.data == null)
		{
			// First write: room for the slice plus 5000 bytes, with position starting at 0.
			reserve(length + 5000);
			this.position = 0;
		}
		else
		{
			if (length > remaining())
			{
				byte [] oldBytes = (byte[]) this.data;
				// Example: limit 6000, position 5900, a 200-byte slice exceeds the 100 remaining,
				// so the new limit is 6000 + 200 + 5000 = 11200 and the 5900 written bytes are
				// copied over.
				reserve(this.limit + length + 5000);
				if (this.position > 0)
					System.arraycopy(oldBytes, 0, (byte[]) this.data, 0, this.position);
			}
		}
		System.arraycopy(byteArray, offset, (byte[]) this.data, this.position, length);
		this.position += length;
		return true;
	}
	
	/**
	 * Wraps the given array as readable input with limit at its length and position 0. Both
	 * branches do the same, the array is held rather than copied, and bytes must be non-null
	 * because its length is read.
	 */
	public PacketBuffer(byte[] bytes, int stream_buffer_mask) {
		this.stream_buffer_mask = stream_buffer_mask;
		switch (stream_buffer_mask)
		{
		case AUTO_EXPAND_STREAM_BUFFER16:
			this.data = null;
			this.limit = this.position = 0;
			this.data = bytes;
			this.limit = bytes.length;
			this.position = 0;
			break;
		default:
			this.data = null;
			this.limit = this.position = 0;
			this.data = bytes;
			this.limit = bytes.length;
			this.position = 0;
			break;
		}
	}
	
	// Takes one complete frame from the start of the written data, if present,
	// and shifts the remaining bytes to the front.
	public Frame readFrame() {
		// Frame layout: an 8-byte header followed by payload_length bytes; the returned Frame's
		// payload holds the whole frame, header included.
		int frame_byte_offset = 0;
		// Fewer than 8 written bytes means the header is incomplete, so null comes back and
		// nothing is consumed.
		if (this.position < (frame_byte_offset + 8)) { return null; }
		// Header: packet type at offset 0, payload length at offset 4.
		int payload_length = CommonUtils.readIntLE((byte[]) this.data, frame_byte_offset + 4);
		// Also waits, returning null, while the payload is still arriving or when the length is
		// negative: with position 20 and payload_length 16 the frame needs 24 bytes.
		if (payload_length < 0 || payload_length > this.position - (frame_byte_offset + 8)) { return null; }
		int length = payload_length + 8;
		if (length > this.position) { return null; }
		// STEP 0 - GET PACKET TYPE AND FRAME LENGTH:
		Frame frame = new Frame();
		byte[] bytes = (byte[]) this.data;
		if (bytes != null && length >= 8 && (frame_byte_offset + length) <= bytes.length) {
			int network_fragment_number = CommonUtils.readIntLE(bytes, frame_byte_offset + 4);
			if (length == network_fragment_number + 8) {
				frame.payload = new byte[length];
				System.arraycopy(bytes, 0, frame.payload, 0, length);
				frame.type = CommonUtils.readIntLE(frame.payload, 0);
				frame.length = network_fragment_number;
			}
		}
		// A frame that ends exactly at position empties the buffer by resetting position;
		// otherwise the bytes after it move to index 0, so the next frame again starts at offset
		// 0.
		if (length < 1 || length > this.position) return frame;
		if (length == this.position) {
			this.position = 0;
		} else {
			
			// STEP 1 - SHIFT DATA INSIDE BUFFER:
			bytes = ((byte[]) this.data);
			// Source and destination overlap, which System.arraycopy handles as if it went through
			// a temporary copy.
			System.arraycopy(bytes, length, bytes, 0, this.position - length);
			this.position -= length;
		}
		return frame;
	}
	
}
