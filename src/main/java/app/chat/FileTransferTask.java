/*
 * Uploads one local file to a server over its own socket connection, sending it in chunks of at
 * most 4096 bytes. start opens the file, creates the connection and receive buffer, and connects.
 * stateCallback.onConnected then sends an opening packet with the remote path and file length.
 * sendCallback.onReceive reads reply frames: in step 0 a 4098 reply supplies a start offset and
 * moves the task to step 1, and in step 1 each 4100 reply sends the next chunk until the whole
 * file has gone. At the end the task records a status, sends follow-up requests or messages
 * through the manager's client, and removes itself. The flags started, pending and sending are
 * shared by both callbacks and decide which of them still acts, and every failure is reported
 * through the listener's onTaskEvent with a status code.
 */
package app.chat;

import net.PacketHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Objects;

import bytebuffer.PacketBuffer;
import net.ConnectionAttempt;
import net.NioSocketConnection;
import packet.Packet;
import protocol.Frame;
import net.AddressEntry;
import net.Connection;
import net.ConnectionListener;
import util.CommonUtils;

/**
 * One upload job, normally created and held by a TransferTaskManager, which is also the listener
 * it reports to.
 */
public class FileTransferTask {
   public String displayName;
   public FileInputStream input = null;
   /**
    * Set by start and cleared when the connection either opens or closes while started, so it
    * marks a connect that is still in progress.
    */
   public boolean pending = false;
   public int groupId;
   /**
    * True from onConnected until reset or a close. Sends only happen while both started and
    * sending are true.
    */
   public boolean sending = false;
   /**
    * Picks the remote folder and the follow-up work: 31, 32 and 34 each have their own path, and
    * any other value gets the OffFiles path and no follow-up.
    */
   public int type;
   public boolean started = false;
   public int taskId;
   /**
    * Handles both directions of the transfer: its send method writes packets to the connection,
    * and onReceive drives the step machine from the server's replies.
    */
   public PacketHandler sendCallback = new PacketHandler(3) {
      @Override
      public void onReceive(Connection source, LinkedList<Packet> packets) {
         // Stays 0 unless a 4098 reply carries a value, and a zero offset is then reported as a
         // failure.
         int startOffset = 0;

         // Every delivered packet is appended to the shared buffer before any frame is read, so a
         // reply split across deliveries is rebuilt there. A null frame ends this call until more
         // data arrives.
         for(int index = 0; index < packets.size(); ++index) {
            Packet packet = packets.get(index);
            FileTransferTask.this.buffer.writeRange(packet.data, packet.offset, packet.length);
         }

         int step = FileTransferTask.this.step;
         Frame frame;
         // Step 0 waits for the reply to the opening packet that onConnected sends.
         if(step == 0) {
            frame = FileTransferTask.this.buffer.readFrame();
            if(frame == null) {
               return;
            }

            if(frame.type == 4098) {
               if(frame.type == 4098) {
                  PacketBuffer reply;
                  (reply = new PacketBuffer(frame.payload, 3)).skip(8);
                  reply.readInt();
                  startOffset = reply.readInt();
               }

               // A nonzero offset starts the data phase, for example a reply carrying 7 sets
               // offset to 7, zeroes bytesSent, sets step 1 and reads the first chunk.
               if(startOffset != 0) {
                  FileTransferTask.this.offset = startOffset;
                  FileTransferTask.this.bytesSent = 0L;
                  FileTransferTask.this.step = 1;
                  FileTransferTask.this.sendNextChunk();
                  return;
               }

               // A zero offset is reported with status 13 and any other frame type with 12.
               // onTaskEvent then resets this task and removes it from the manager.
               if(FileTransferTask.this.listener == null) {
                  return;
               }

               ((TransferTaskManager)FileTransferTask.this.listener).onTaskEvent(FileTransferTask.this.taskId, FileTransferTask.this.type, FileTransferTask.this.fileName, 13);
               return;
            }

            if(FileTransferTask.this.listener == null) {
               return;
            }

            ((TransferTaskManager)FileTransferTask.this.listener).onTaskEvent(FileTransferTask.this.taskId, FileTransferTask.this.type, FileTransferTask.this.fileName, 12);
            return;
         }

         // Step 1 treats each 4100 frame as the go-ahead for the next chunk, and any other frame
         // type is ignored.
         if(step == 1) {
            frame = FileTransferTask.this.buffer.readFrame();
            if(frame == null) {
               return;
            }

            if(frame.type == 4100) {
               if(frame.type == 4100) {
                  PacketBuffer reply;
                  (reply = new PacketBuffer(frame.payload, 3)).skip(8);
                  reply.readInt();
               }

               // Example: a 10000-byte file goes out as 4096, 4096 and 1808 bytes, and after the
               // third reply bytesSent is 10000, so this branch closes the file and finishes.
               if(FileTransferTask.this.bytesSent >= FileTransferTask.this.fileLength) {
                  try {
                     FileTransferTask.this.input.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  FileTransferTask.this.input = null;
                  FileTransferTask.this.file = null;
                  if(FileTransferTask.this.listener == null) {
                     return;
                  }

                  int id = FileTransferTask.this.taskId;
                  int kind = FileTransferTask.this.type;
                  TransferTaskManager manager = (TransferTaskManager)FileTransferTask.this.listener;
                  // The task is looked up again in the manager, and if it has already been removed
                  // nothing below runs.
                  FileTransferTask task = manager.findTask(id, kind);
                  if(task != null) {
                     // Types 31 and 32 mark the chat user record with status 2, and 34 marks the
                     // group message record.
                     if(kind != 31 && kind != 32) {
                        if(kind == 34) {
                           ChatDao.INSTANCE.updateGroupMessageStatus(id, 2);
                        }
                     } else {
                        ChatDao.INSTANCE.updateChatUserStatus(id, 2);
                     }

                     // Type 31 sends a file request named fileName plus ".jpg" and then, only
                     // while the client is connected in state 2, a private "{pic:...}" text
                     // message to the peer.
                     if(kind == 31) {
                        manager.client.sendFileRequest(task.peerId, 0, task.fileName + ".jpg", task.fileName, (int)task.fileLength);
                        String text = "{pic:" + task.fileName + ".jpg}";
                        ChatClient client = manager.client;
                        String peerId = task.peerId;
                        if(client.connected && client.state == 2) {
                           long time = CommonUtils.nowSeconds();
                           Frame message = Frame.privateMessage(client.nextSequence(), time, peerId, client.userId, text);
                           client.getSession().trySend(message);
                        }
                     } else if(kind == 32) {
                        manager.client.sendFileRequest(task.peerId, 1, task.displayName, task.fileName, (int)task.fileLength);
                     } else if(kind == 34) {
                        ChatClient client = manager.client;
                        int groupId = task.groupId;
                        String picName = task.fileName + ".jpg";
                        if(client.connected && client.state == 2) {
                           String userId = client.userId;
                           String groupText = String.valueOf(groupId);
                           Frame request = new Frame();
                           PacketBuffer body;
                           (body = new PacketBuffer(PacketBuffer.SMALL_BUFFER)).allocate((userId.length() + picName.length() + groupText.length() + 0) * 3 + 4 + 1);
                           body.writeString(groupText);
                           body.writeString(picName);
                           body.writeString(userId);
                           body.writeByte((byte)1);
                           body.writeString("");
                           request.set(100, body.toByteArray());
                           client.getSession().trySend(request);
                        }

                        // After the command-100 request, type 34 also posts a "{pic:...}" message
                        // to the group, again only while the client is connected in state 2.
                        String text = "{pic:" + task.fileName + ".jpg}";
                        ChatClient groupClient = manager.client;
                        int tribeId = task.groupId;
                        if(groupClient.connected && groupClient.state == 2) {
                           long time = CommonUtils.nowSeconds();
                           Frame message = Frame.groupMessage(groupClient.nextSequence(), time, tribeId, groupClient.userId, text);
                           groupClient.getSession().trySend(message);
                        }
                     }

                     // The finished task is reset, which closes its connection, and removed before
                     // the client is told state 35.
                     FileTransferTask finished = manager.findTask(id, kind);
                     if(finished != null) {
                        finished.reset();
                        manager.tasks.remove(finished);
                     }

                     manager.client.notifyState(35);
                  }

               } else {
                  // Not all bytes have been sent yet, so this acknowledgement triggers the next
                  // chunk.
                  FileTransferTask.this.sendNextChunk();
               }
            }
         }
      }

      /** The connection dropped during the upload: the file is closed and the drop reported. */
      @Override
      public void onClosed() {
         // This reports status 11 only while sending is true. A drop before the connection opened
         // is reported by stateCallback instead.
         if(FileTransferTask.this.sending && FileTransferTask.this.listener != null) {
            ((TransferTaskManager)FileTransferTask.this.listener).onTaskEvent(FileTransferTask.this.taskId, FileTransferTask.this.type, FileTransferTask.this.fileName, 11);
         }
      }
   };
   public File file = null;
   /**
    * Reused read buffer, allocated once at 4096 bytes, which caps each chunk's data.
    */
   public byte[] chunk = null;
   public long fileLength = 0L;
   /**
    * Connection lifecycle callbacks: opening sends the upload header, and closing before the open
    * completes cancels the task.
    */
   public ConnectionListener stateCallback = new ConnectionListener() {
      @Override
      public void onClosed() {
         FileTransferTask task = FileTransferTask.this;
         // Acts only while pending and started are both true, that is, when the connection fails
         // before onConnected has cleared pending. All three flags are then cleared and status 11
         // is reported.
         if(task.pending && task.started) {
            task.started = false;
            task.sending = false;
            task.pending = false;
            if(task.listener != null) {
               ((TransferTaskManager)task.listener).onTaskEvent(task.taskId, task.type, task.fileName, 11);
            }
         }
      }

      @Override
      public void onConnected() {
         FileTransferTask task = FileTransferTask.this;
         // A connect that completes after reset has cleared pending or started is ignored.
         // Otherwise the task enters sending mode at step 0.
         if(task.pending) {
            boolean wasStarted = task.started;
            if(wasStarted) {
               task.sending = true;
               task.pending = false;
               task.step = 0;
               if(wasStarted) {
                  int kind = task.type;
                  StringBuilder builder;
                  String suffix;
                  // Example: type 34 with fileName "a1" gives "TribeImages\a1.jpg", and types 31,
                  // 32 or anything else with fileName "a1" give "OffFiles\a1".
                  if(kind != 31 && kind != 32) {
                     if(kind == 34) {
                        builder = new StringBuilder("TribeImages\\");
                        builder.append(task.fileName);
                        suffix = ".jpg";
                     } else {
                        builder = new StringBuilder();
                        builder.append("OffFiles\\");
                        suffix = task.fileName;
                     }
                  } else {
                     builder = new StringBuilder();
                     builder.append("OffFiles\\");
                     suffix = task.fileName;
                  }

                  String remotePath = builder.append(suffix).toString();
                  long length = task.fileLength;
                  PacketBuffer body;
                  (body = new PacketBuffer(PacketBuffer.SMALL_BUFFER)).allocate(remotePath.length() * 3 + 1 + 8);
                  body.writeString(remotePath);
                  body.writeLong(length);
                  byte[] payload = body.toByteArray();
                  int payloadLength;
                  // A null or empty payload counts as zero length, so only the 8-byte header would
                  // be sent.
                  if(payload != null && payload.length >= 1) {
                     payloadLength = payload.length;
                  } else {
                     payloadLength = 0;
                  }

                  // 8-byte header: command, then payload length
                  byte[] packet = new byte[payloadLength + 8];
                  // Command 2 fills bytes 0 to 3 and the payload length fills bytes 4 to 7, both
                  // little-endian. A 20-byte payload therefore makes a 28-byte packet.
                  CommonUtils.writeIntLE(packet, 0, 2);
                  CommonUtils.writeIntLE(packet, 4, payloadLength);
                  if(payloadLength > 0) {
                     System.arraycopy(payload, 0, packet, 8, payload.length);
                  }

                  // The flags are checked again so that nothing is written if the task has been
                  // reset in the meantime.
                  if(task.started && task.sending) {
                     task.sendCallback.send(task.connection, packet);
                  }
               }
            }
         }
      }
   };
   /**
    * Counts the data bytes read since step 1 began, and the completion test compares it with
    * fileLength.
    */
   public long bytesSent = 0L;
   /**
    * 0 while waiting for the start reply, 1 while sending chunks.
    */
   public int step = 0;
   public FileTransferTask.TaskListener listener = null;
   /**
    * Written as the first int of every chunk. Its value comes only from the server's start reply.
    */
   public int offset = 0;
   public String peerId;
   /**
    * Holds incoming bytes across deliveries, and its position is rewound to 0 on each start.
    */
   public PacketBuffer buffer = null;
   public String fileName;
   public String rootDir;
   /**
    * Created on the first start and kept for later starts.
    */
   public NioSocketConnection connection = null;

   /**
    * The flags are always cleared. The connection is closed, and the input stream closed and
    * dropped, only once a connection has been created.
    */
   public void reset() {
      this.started = false;
      this.pending = false;
      this.sending = false;
      if(this.connection == null) {
         return;
      }

      this.connection.closeConnection();
      if(this.input != null) {
         try {
            this.input.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.input = null;
      this.file = null;
   }

   /**
    * Reads the next block of the open file into chunk and sends it as a command-4 packet. It
    * returns at once when bytesSent has already reached fileLength.
    */
   public final void sendNextChunk() {
      if(this.bytesSent >= this.fileLength) {
         return;
      }

      int read;

      try {
         // A read IOException is treated as reading 0 bytes, which leads to the failure report
         // below.
         read = this.input.read(this.chunk);
      } catch (IOException e) {
         e.printStackTrace();
         read = 0;
      }

      // End of stream or an error reports status 14 and sends nothing, so the upload stops.
      if(read < 1) {
         if(this.listener != null) {
            ((TransferTaskManager)this.listener).onTaskEvent(this.taskId, this.type, this.fileName, 14);
         }

         return;
      }

      int chunkOffset = this.offset;
      byte[] data = this.chunk;
      PacketBuffer body;
      (body = new PacketBuffer(PacketBuffer.SMALL_BUFFER)).allocate(read + 8);
      body.writeInt(chunkOffset);
      body.writeInt(read);
      // The data is copied straight into the body's backing array, so position must be advanced by
      // hand for toByteArray to include it.
      if(read > 0 && read >= 1 && data != null && data.length >= read) {
         System.arraycopy(data, 0, (byte[])body.data, body.position, read);
         body.position += read;
      }

      byte[] payload = body.toByteArray();
      int payloadLength;
      if(payload != null && payload.length >= 1) {
         payloadLength = payload.length;
      } else {
         payloadLength = 0;
      }

      // 8-byte header: command, then payload length
      byte[] packet = new byte[payloadLength + 8];
      // Same 8-byte little-endian header as the opening packet, with command 4.
      CommonUtils.writeIntLE(packet, 0, 4);
      CommonUtils.writeIntLE(packet, 4, payloadLength);
      if(payloadLength > 0) {
         System.arraycopy(payload, 0, packet, 8, payload.length);
      }

      if(this.started && this.sending) {
         this.sendCallback.send(this.connection, packet);
      }

      // bytesSent grows by the bytes read even when the send was skipped because the flags had
      // been cleared.
      this.bytesSent += (long)read;
      if(this.listener != null) {
         Objects.requireNonNull(this.listener);
      }
   }

   /**
    * Returns true without doing anything while a transfer is already sending, pending or started.
    * It returns false if rootDir/fileName is missing, empty or cannot be opened, and true once a
    * connect has been issued.
    */
   public boolean start(String host, int port) {
      if(this.sending) {
         return true;
      } else if(this.pending) {
         return true;
      } else if(this.started) {
         return true;
      } else {
         // Resetting first closes any connection and stream left from an earlier run before the
         // file is reopened.
         this.reset();
         boolean ready = false;
         this.file = new File(this.rootDir + "/" + this.fileName);
         if(!this.file.exists()) {
            return false;
         } else if(this.file.length() < 1L) {
            return false;
         } else {
            this.fileLength = this.file.length();
            this.bytesSent = 0L;
            this.offset = 0;
            boolean opened = false;

            try {
               this.input = new FileInputStream(this.file);
               opened = true;
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            }

            if(!opened) {
               this.file = null;
               this.input = null;
            } else {
               if(this.chunk == null) {
                  this.chunk = new byte[4096];
               }

               ready = true;
            }

            if(!ready) {
               return false;
            } else {
               if(this.connection == null) {
                  NioSocketConnection created;
                  this.connection = created = new NioSocketConnection(this.sendCallback, this.stateCallback);
                  // The connection attempt times out after 5000 ms.
                  created.connection.timeoutMillis = 5000L;
               }

               if(this.buffer == null) {
                  this.buffer = new PacketBuffer(PacketBuffer.BIG_BUFFER);
               }

               // Rewinding the buffer drops any bytes left over from a previous run, so frame
               // parsing starts clean.
               this.buffer.position = 0;
               this.started = true;
               this.pending = true;
               AddressEntry[] addresses = new AddressEntry[]{new AddressEntry(host, port)};
               NioSocketConnection transport = this.connection;
               ConnectionAttempt attempt = transport.connection;
               // The attempt's address list is replaced by the single host and port, and its index
               // is reset to -1 before connecting.
               attempt.addressIndex = -1;
               attempt.addresses = addresses;
               transport.connectNext();
               return true;
            }
         }
      }
   }

   /**
    * The callbacks cast the listener to TransferTaskManager, so any other listener type fails with
    * a ClassCastException when an event is reported, and a null listener silences all reports.
    */
   public FileTransferTask(FileTransferTask.TaskListener listener) {
      this.listener = listener;
   }

   /**
    * Has no methods, so callers rely on the cast to TransferTaskManager to reach onTaskEvent.
    */
   public interface TaskListener {
   }
}
