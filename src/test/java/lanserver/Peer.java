/*
 * A raw TCP client of the chat server on its main port. The constructor opens the socket and
 * starts a daemon thread that decodes frames with Wire.readFrame into a queue of {type, body}
 * pairs. connect sends the DES-encrypted login frame, and login then also waits for 4099. await
 * and poll take from that queue on the test thread, discarding frames of other types on the way.
 */
package lanserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/** A second account for the tests: a bare client of the chat server stand-in on its main port. */
public class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();

	private Peer(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				// A one-slot array that readFrame fills with the body, while the returned ints
				// hold the header with the type first.
				byte[][] body = new byte[1][];
				int[] frame;
				// Reading stops once readFrame returns null or throws, for example when the socket
				// is closed.
				while ((frame = Wire.readFrame(in, body)) != null) {
					frames.add(new Object[] {frame[0], body[0]});
				}
			} catch (IOException e) {
				// closed
			}
		}, "peer");
		// Daemon, so a peer left open does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/** Logs in as the server's login frame 16 has it and waits for 4099. */
	public static Peer login(int port, String userId, String password) throws Exception {
		Peer peer = connect(port, userId, password);
		peer.await(4099);
		return peer;
	}

	/** Sends the login frame 16 only: the frames of the login (4105 ... 4099) are left to await. */
	public static Peer connect(int port, String userId, String password) throws Exception {
		Peer peer = new Peer(port);
		byte[] login = new Wire.Out().i8(0).str(userId).str(password).i8(8).raw(new byte[48 + 24]).bytes();
		// The login body is DES-encrypted with PROTOCOL_KEY before framing as type 16.
		peer.send(16, Wire.des(Cipher.ENCRYPT_MODE, Wire.PROTOCOL_KEY, login));
		return peer;
	}

	public void send(int type, byte[] body) throws IOException {
		Wire.writeFrame(out, type, body);
	}

	/** Writes a whole frame, header included (as the app's protocol.Frame holds it). */
	public void sendRaw(byte[] frame) throws IOException {
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	/** The body of the next frame of this type (others are skipped); fails after 10 s. */
	public byte[] await(int type) throws InterruptedException {
		// One 10 s deadline for the whole wait, not per frame; Math.max keeps the poll timeout at
		// least 1 ms, so the loop ends with null once the deadline has passed.
		long end = System.currentTimeMillis() + 10000;
		Object[] frame;
		while ((frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			// Frames of other types are dropped here and are lost to later awaits.
			if ((Integer) frame[0] == type) {
				return (byte[]) frame[1];
			}
		}
		throw new AssertionError("no frame " + type);
	}

	/** The body of the next frame of this type if one has come (others before it are skipped), else null. */
	public byte[] poll(int type) {
		Object[] frame;
		// Never blocks: only frames already queued are looked at.
		while ((frame = frames.poll()) != null) {
			if ((Integer) frame[0] == type) {
				return (byte[]) frame[1];
			}
		}
		return null;
	}

	/** The text of a 65535 message body: its content decrypted, the <text> of its XML. */
	public static String text(byte[] body) throws Exception {
		Wire.In in = new Wire.In(body);
		// Skips two strings and an int to reach the payload block; inside it, an int and a byte
		// come before the encrypted content.
		in.str();
		in.str();
		in.i32();
		Wire.In payload = new Wire.In(in.raw(in.i32()));
		payload.i32();
		payload.i8();
		// Decrypted with MESSAGE_KEY and read as GBK, then cut between the text tags.
		byte[] plain = Wire.des(Cipher.DECRYPT_MODE, Wire.MESSAGE_KEY, payload.raw(payload.i32()));
		String xml = new String(plain, Wire.GBK);
		return xml.substring(xml.indexOf("<text>") + 6, xml.indexOf("</text>"));
	}
}
