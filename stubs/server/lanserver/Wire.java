/*
 * Part of the chat server stand-in (see ChatServer): the byte layout the app's PacketBuffer uses.
 * Integers are little-endian; a string is GBK bytes and one 0 byte; a block (WebSocket only) is
 * an int32 length and the bytes. A frame is int32 type, int32 body length, body. DES is
 * DES/ECB/PKCS5Padding with the keys of stubs/native/LocalTool.c.
 */
package lanserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Wire {
	static final Charset GBK = Charset.forName("GBK");
	static final byte[] PROTOCOL_KEY = "LanProto".getBytes(Charset.forName("US-ASCII"));
	static final byte[] MESSAGE_KEY = "LanMsgKy".getBytes(Charset.forName("US-ASCII"));

	private Wire() {
	}

	static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	/** Reads one frame: returns {type} and fills body[0], or null at the end of the stream. */
	static int[] readFrame(DataInputStream in, byte[][] body) throws IOException {
		byte[] header = new byte[8];
		try {
			in.readFully(header);
		} catch (java.io.EOFException e) {
			return null;
		}
		In h = new In(header);
		int type = h.i32();
		int length = h.i32();
		if (length < 0 || length > (64 << 20)) {
			throw new IOException("bad frame length " + length);
		}
		body[0] = new byte[length];
		in.readFully(body[0]);
		return new int[]{type};
	}

	static void writeFrame(OutputStream out, int type, byte[] body) throws IOException {
		byte[] frame = new Out().i32(type).i32(body.length).raw(body).bytes();
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	static final class Out {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		Out i8(int v) {
			buffer.write(v);
			return this;
		}

		Out i16(int v) {
			return i8(v).i8(v >> 8);
		}

		Out i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Out i64(long v) {
			return i32((int) v).i32((int) (v >> 32));
		}

		Out str(String s) {
			if (s != null) {
				raw(s.getBytes(GBK));
			}
			return i8(0);
		}

		Out raw(byte[] b) {
			buffer.write(b, 0, b.length);
			return this;
		}

		Out block(byte[] b) {
			return i32(b.length).raw(b);
		}

		byte[] bytes() {
			return buffer.toByteArray();
		}
	}

	static final class In {
		final byte[] data;
		int pos;

		In(byte[] data) {
			this.data = data;
		}

		int remaining() {
			return data.length - pos;
		}

		int i8() {
			return remaining() < 1 ? 0 : data[pos++];
		}

		int i32() {
			if (remaining() < 4) {
				pos = data.length;
				return 0;
			}
			int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
			pos += 4;
			return v;
		}

		long i64() {
			long low = i32() & 0xFFFFFFFFL;
			return low | (long) i32() << 32;
		}

		String str() {
			int end = pos;
			while (end < data.length && data[end] != 0) {
				end++;
			}
			String s = new String(data, pos, end - pos, GBK);
			pos = Math.min(end + 1, data.length);
			return s;
		}

		byte[] raw(int n) {
			n = Math.max(0, Math.min(n, remaining()));
			byte[] b = java.util.Arrays.copyOfRange(data, pos, pos + n);
			pos += n;
			return b;
		}

		byte[] block() {
			return raw(i32());
		}
	}
}
