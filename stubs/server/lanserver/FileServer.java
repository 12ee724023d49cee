/*
 * Part of the chat server stand-in (see ChatServer): the file server whose address goes out in
 * frame 4121. One request is answered by one reply; files are kept under the store folder by
 * their remote names ("OffFiles\<id>" as OffFiles/<id>).
 * <ul>
 * <li>download: 1 {string remoteName} -> 4097 {int32 0; int32 handle (0 = not found); int64
 * size}, then each 3 {int32 handle} -> 4099 {int32 0; int32 n; n bytes}, the next bytes in
 * order;</li>
 * <li>upload: 2 {string remoteName; int64 length} -> 4098 {int32 0; int32 handle}, then each
 * 4 {int32 handle; int32 n; n bytes} -> 4100 {int32 0}; the file is complete at length
 * bytes.</li>
 * </ul>
 */
package lanserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

final class FileServer {
	static final int CHUNK = 8192;
	static final int HANDLE = 1;

	final ServerSocket socket;
	final File storeDir;
	final ChatServer server;

	FileServer(ServerSocket socket, File storeDir, ChatServer server) {
		this.socket = socket;
		this.storeDir = storeDir;
		this.server = server;
	}

	/** The stored file of a remote name, or null when the name leaves the store folder. */
	File file(String remoteName) {
		File file = storeDir;
		for (String part : remoteName.split("[\\\\/]")) {
			if (part.equals("..")) {
				return null;
			}
			if (!part.isEmpty() && !part.equals(".")) {
				file = new File(file, part);
			}
		}
		return file == storeDir ? null : file;
	}

	void delete(String remoteName) {
		File file = file(remoteName);
		if (file != null) {
			file.delete();
		}
	}

	void acceptLoop() {
		while (server.running) {
			try {
				Socket s = socket.accept();
				server.sockets.add(s);
				server.thread("file", () -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		InputStream download = null;
		OutputStream upload = null;
		long left = 0;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			byte[][] body = new byte[1][];
			int[] frame;
			while ((frame = Wire.readFrame(in, body)) != null) {
				Wire.In r = new Wire.In(body[0]);
				if (frame[0] == 1) {
					File file = file(r.str());
					boolean found = file != null && file.isFile();
					if (download != null) {
						download.close();
					}
					download = found ? new FileInputStream(file) : null;
					Wire.writeFrame(out, 4097, new Wire.Out().i32(0).i32(found ? HANDLE : 0).i64(found ? file.length() : 0).bytes());
				} else if (frame[0] == 3) {
					byte[] chunk = new byte[CHUNK];
					int n = download == null ? -1 : download.read(chunk);
					n = Math.max(n, 0);
					Wire.writeFrame(out, 4099, new Wire.Out().i32(0).i32(n).raw(java.util.Arrays.copyOf(chunk, n)).bytes());
				} else if (frame[0] == 2) {
					File file = file(r.str());
					left = r.i64();
					if (upload != null) {
						upload.close();
					}
					upload = null;
					if (file != null) {
						file.getParentFile().mkdirs();
						upload = new FileOutputStream(file);
					}
					Wire.writeFrame(out, 4098, new Wire.Out().i32(0).i32(upload != null ? HANDLE : 0).bytes());
					if (upload != null && left <= 0) {
						upload.close();
						upload = null;
					}
				} else if (frame[0] == 4) {
					r.i32();
					byte[] data = r.raw(r.i32());
					if (upload != null) {
						upload.write(data);
						left -= data.length;
						if (left <= 0) {
							upload.close();
							upload = null;
						}
					}
					Wire.writeFrame(out, 4100, new Wire.Out().i32(0).bytes());
				}
			}
		} catch (IOException e) {
			// the connection ends
		} finally {
			try {
				if (download != null) {
					download.close();
				}
				if (upload != null) {
					upload.close();
				}
				s.close();
			} catch (IOException ignored) {
			}
			server.sockets.remove(s);
		}
	}
}
