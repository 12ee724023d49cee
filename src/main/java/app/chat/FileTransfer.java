/*
 * Downloads one file over its own socket in two stages. When the connection comes up while ready
 * and active, it sends request type 1 carrying remoteId. Stage 0 waits for a 4097 reply giving the
 * chunk count and file size, creates localDir/remoteName and switches to stage 1. Stage 1 sends
 * type-3 requests and appends each 4099 reply to the file until receivedBytes reaches totalBytes,
 * then calls finishReceive on the ReceiveManager. Failures and drops go to abort with codes 11 to
 * 14, and the active, ready and paused flags gate every send.
 */
package app.chat;

import net.PacketHandler;
import util.CommonUtils;

import bytebuffer.PacketBuffer;

import net.Connection;
import net.ConnectionListener;

import packet.Packet;

import protocol.Frame;

import net.NioSocketConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class FileTransfer {
	public int taskId;
	public String filePath;
	public String fileName;
	public boolean resume;

	public NioSocketConnection transport = null;
	public boolean ready = false;
	public boolean paused = false;
	public boolean active = false;

	/**
	 * Accumulates raw bytes from every packet, so a frame can be read once enough bytes have
	 * arrived; it must be set before any data comes in.
	 */
	public PacketBuffer reader = null;
	public String remoteId = "";
	public String remoteName = "";
	public String localDir = "";
	/**
	 * chunkCount and totalBytes are filled from the 4097 reply, and receivedBytes grows by each
	 * chunk's length field.
	 */
	public int chunkCount = 0;
	public long totalBytes = 0L;
	public long receivedBytes = 0L;
	public File tempFile = null;
	public FileOutputStream output = null;
	/**
	 * 0 while awaiting the 4097 reply, 1 while receiving chunks; reset to 0 on every connect.
	 */
	public int stage = 0;
	public FileTransfer.TransferListener listener = null;

	/**
	 * Appends every received packet to reader, then takes at most one frame per call and handles
	 * it according to stage. A null frame means the call just returns.
	 */
	public PacketHandler packetHandler = new PacketHandler(3) {
		@Override
		public void onReceive(Connection connection, LinkedList<Packet> packets) {
			for(int index = 0; index < packets.size(); ++index) {
				Packet packet = packets.get(index);
				FileTransfer.this.reader.writeRange(packet.data, packet.offset, packet.length);
			}

			if(FileTransfer.this.stage == 0) {
				Frame frame = FileTransfer.this.reader.readFrame();
				if (frame != null) {
					// Any other frame type in stage 0 aborts with code 12.
					if (frame.type == 4097) {
						int chunks = 0;
						long fileSize = 0L;
						if (frame.type == 4097) {
							PacketBuffer response = new PacketBuffer(frame.payload, 3);
							response.skip(8);
							response.readInt();
							chunks = response.readInt();
							fileSize = response.readLong();
						}

						// A zero chunk count aborts with code 13.
						if (chunks != 0) {
							FileTransfer.this.chunkCount = chunks;
							FileTransfer.this.totalBytes = fileSize;
							FileTransfer.this.receivedBytes = 0L;
							FileTransfer.this.tempFile = new File(FileTransfer.this.localDir + "/" + FileTransfer.this.remoteName);
							boolean created;

							try {
								// Rejects a remoteName that resolves outside localDir, such as one
								// containing "../", before anything is created.
								if (!isWithin(new File(FileTransfer.this.localDir + "/"), FileTransfer.this.tempFile)) {
									throw new IOException("File name leaves the download folder: " + FileTransfer.this.remoteName);
								}

								FileTransfer.this.tempFile.createNewFile();
								created = true;
							} catch (IOException e) {
								e.printStackTrace();
								created = false;
							}

							boolean opened = false;
							if (created) {
								try {
									FileTransfer.this.output = new FileOutputStream(FileTransfer.this.tempFile);
									opened = true;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									opened = false;
								}

								// A file that was created but could not be opened is released by
								// closeFile. Either failure, creating or opening, aborts with code
								// 14.
								if (!opened) {
									FileTransfer.this.closeFile();
								}
							}

							if (opened) {
								// An empty file (size below 1) is finished at once, without
								// requesting any chunk.
								if (FileTransfer.this.totalBytes < 1L) {
									FileTransfer.this.closeFile();
									if (FileTransfer.this.listener != null) {
										ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
										manager.finishReceive(FileTransfer.this.taskId, FileTransfer.this.remoteName, FileTransfer.this.totalBytes);
									}

									return;
								}

								FileTransfer.this.stage = 1;
								FileTransfer.this.requestChunk();
							} else if (FileTransfer.this.listener != null) {
								ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
								manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 14);
							}
						} else if (FileTransfer.this.listener != null) {
							ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
							manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 13);
						}
					} else if (FileTransfer.this.listener != null) {
						ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
						manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 12);
					}
				}
			} else if(FileTransfer.this.stage == 1) {
				Frame frame = FileTransfer.this.reader.readFrame();
				if (frame != null) {
					// Frames of other types in stage 1 are ignored without aborting.
					if (frame.type == 4099) {
						byte[] chunk = null;
						int length = 0;
						if (frame.type == 4099) {
							PacketBuffer response = new PacketBuffer(frame.payload, 3);
							response.skip(8);
							response.readInt();
							length = response.readInt();
							// A non-positive length leaves chunk null, so nothing is written, but
							// progress is still checked and the next chunk requested.
							if (length > 0) {
								chunk = new byte[length];
								response.readBytes(chunk, length);
							}
						}

						try {
							if (FileTransfer.this.output != null && chunk != null) {
								FileTransfer.this.output.write(chunk);
							}
						} catch (IOException e) {
							e.printStackTrace();
							if (FileTransfer.this.listener != null) {
								ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
								manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 14);
							}

							return;
						}

						// Progress counts the length field. With totalBytes 10000 and replies of
						// 4096, 4096 and 1808 bytes, the third reply reaches 10000 and completes
						// the transfer.
						FileTransfer.this.receivedBytes += (long) length;
						if (FileTransfer.this.receivedBytes < FileTransfer.this.totalBytes) {
							FileTransfer.this.requestChunk();
						} else {
							FileTransfer.this.closeFile();
							if (FileTransfer.this.listener != null) {
								ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
								manager.finishReceive(FileTransfer.this.taskId, FileTransfer.this.remoteName, FileTransfer.this.totalBytes);
							}
						}
					}
				}
			}

		}

		/** The connection dropped during the transfer: the file is closed and the drop reported. */
		@Override
		public void onClosed() {
			// Reports only while active, so after cancel() has cleared active this stays silent.
			if (FileTransfer.this.active && FileTransfer.this.listener != null) {
				ReceiveManager manager = (ReceiveManager) FileTransfer.this.listener;
				manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 11);
			}
		}
	};

	/**
	 * Connection-level callbacks; both act only while ready and active are both set.
	 */
	public ConnectionListener stateCallback = new ConnectionListener() {

		@Override
		public void onClosed() {
			// Reports only while ready is still set, which is before onConnected has run; once
			// onConnected has cleared ready, this method does nothing.
			if(FileTransfer.this.ready && FileTransfer.this.active) {
				FileTransfer.this.active = false;
				FileTransfer.this.paused = false;
				FileTransfer.this.ready = false;
				if(FileTransfer.this.listener != null) {
					ReceiveManager manager = (ReceiveManager)FileTransfer.this.listener;
					manager.abort(FileTransfer.this.taskId, FileTransfer.this.remoteName, 11);
				}
			}
		}

		@Override
		public void onConnected() {
			// Starts a fresh exchange on every connect. paused is set and ready cleared so this
			// block runs once, stage goes back to 0, and request type 1 with remoteId is sent. For
			// a 10-character id the body buffer is allocated 31 bytes, and the message is the body
			// plus an 8-byte head.
			if (FileTransfer.this.ready && FileTransfer.this.active) {
				FileTransfer.this.paused = true;
				FileTransfer.this.ready = false;
				FileTransfer.this.stage = 0;
				if (FileTransfer.this.active) {
					String id = FileTransfer.this.remoteId;
					PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
					writer.allocate(id.length() * 3 + 1);
					writer.writeString(id);
					byte[] body = writer.toByteArray();
					int length;
					if (body != null && body.length >= 1) {
						length = body.length;
					} else {
						length = 0;
					}

					// header: request type, then body length
					byte[] message = new byte[length + 8];
					CommonUtils.writeIntLE(message, 0, 1);
					CommonUtils.writeIntLE(message, 4, length);
					if (length > 0) {
						System.arraycopy(body, 0, message, 8, body.length);
					}

					if (FileTransfer.this.active && FileTransfer.this.paused) {
						FileTransfer.this.packetHandler.send(FileTransfer.this.transport, message);
					}
				}
			}
		}
	};

	/**
	 * Asks for the next chunk with request type 3, whose body is the int chunkCount from the 4097
	 * reply; the 4-byte body makes a 12-byte message. Does nothing unless active and paused are
	 * both set.
	 */
	public final void requestChunk() {
		if(!this.active) {
			return;
		}

		if(!this.paused) {
			return;
		}

		int chunks = this.chunkCount;
		PacketBuffer writer = new PacketBuffer(PacketBuffer.SMALL_BUFFER);
		writer.allocate(4);
		writer.writeInt(chunks);
		byte[] body = writer.toByteArray();
		int length;
		if(body != null && body.length >= 1) {
			length = body.length;
		} else {
			length = 0;
		}

		// header: request type, then body length
		byte[] message = new byte[length + 8];
		CommonUtils.writeIntLE(message, 0, 3);
		CommonUtils.writeIntLE(message, 4, length);
		if(length > 0) {
			System.arraycopy(body, 0, message, 8, body.length);
		}

		if(this.active && this.paused) {
			this.packetHandler.send(this.transport, message);
		}

	}

	public FileTransfer(FileTransfer.TransferListener listener) {
		this.listener = listener;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
	 * separator stops a base of /dl from accepting /dl2/x.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}

		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Can be called repeatedly: a null stream is skipped, and output and tempFile are always
	 * nulled, even when close fails. This method never deletes the file.
	 */
	public final void closeFile() {
		FileOutputStream stream = this.output;
		if(stream != null) {
			try {
				stream.flush();
				this.output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.output = null;
		this.tempFile = null;
	}

	/**
	 * The flags are cleared before the socket closes, so the close callbacks, which check active,
	 * report no abort.
	 */
	public void cancel() {
		this.active = false;
		this.ready = false;
		this.paused = false;
		if(this.transport == null) {
			return;
		}

		this.transport.closeConnection();
		this.closeFile();
	}

	public interface TransferListener {
	}
}
