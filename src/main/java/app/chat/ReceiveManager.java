/*
 * Manages download transfers as FileTransfer objects held in a Vector and acts as their listener.
 * startReceive adds a transfer and starts its connection to the stored host and port. abort and
 * finishReceive record the outcome in ChatDao, cancel and remove the transfer, and ask the client
 * to notify state 35, and finishReceive also reports the completed file to the server as a
 * command-103 frame.
 */
package app.chat;

import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import bytebuffer.PacketBuffer;
import net.ConnectionAttempt;
import net.NioSocketConnection;
import protocol.Frame;
import net.AddressEntry;

public class ReceiveManager implements FileTransfer.TransferListener {
   public ChatClient client;
   public String host;
   public int port;
   /**
    * Transfers are matched only by taskId, so at most one entry per id is added here.
    */
   public Vector<FileTransfer> tasks = new Vector();

   /**
    * Returns false and queues nothing unless the client state is 2, or if findTask already returns
    * a task for this id. When it returns true, the transfer has been added to tasks.
    */
   public boolean startReceive(int taskId, String remoteName, String remoteId, String localDir, String fileName, String filePath, boolean resume) {
      if(this.client.state != 2) {
         return false;
      } else if(this.findTask(taskId) != null) {
         return false;
      } else {
         FileTransfer transfer;
         (transfer = new FileTransfer(this)).remoteName = remoteName;
         transfer.taskId = taskId;
         transfer.remoteId = remoteId;
         transfer.localDir = localDir;
         transfer.fileName = fileName;
         transfer.filePath = filePath;
         transfer.resume = resume;
         this.tasks.add(transfer);
         String address = this.host;
         int serverPort = this.port;
         // The connect steps run only when none of paused, ready or active is set. Otherwise the
         // transfer stays listed with no connection started, and true is still returned.
         if(!transfer.paused && !transfer.ready && !transfer.active) {
            // cancel runs first and the counters are zeroed, so no state from an earlier attempt
            // carries over.
            transfer.cancel();
            transfer.chunkCount = 0;
            transfer.totalBytes = 0L;
            transfer.receivedBytes = 0L;
            // The connection is created with a 5000 ms timeout, and the read buffer is created
            // only once and rewound to 0 on each start.
            if(transfer.transport == null) {
               transfer.transport = new NioSocketConnection(transfer.packetHandler, transfer.stateCallback);
               NioSocketConnection created = transfer.transport;
               created.connection.timeoutMillis = 5000L;
            }

            if(transfer.reader == null) {
               transfer.reader = new PacketBuffer(PacketBuffer.BIG_BUFFER);
            }

            transfer.reader.position = 0;
            transfer.active = true;
            transfer.ready = true;
            AddressEntry[] addresses = new AddressEntry[]{new AddressEntry(address, serverPort)};
            NioSocketConnection transport = transfer.transport;
            ConnectionAttempt attempt = transport.connection;
            attempt.addressIndex = -1;
            attempt.addresses = addresses;
            transport.connectNext();
         }

         return true;
      }
   }

   /**
    * The database status is written even when no transfer matches taskId, and state 35 is always
    * notified.
    */
   public void abort(int taskId, String fileId, int status) {
      ChatDao.INSTANCE.updateRecvFileStatus(fileId, status);
      FileTransfer transfer = this.findTask(taskId);
      if(transfer != null) {
         transfer.cancel();
         this.tasks.remove(transfer);
      }

      this.client.notifyState(35);
   }

   public void finishReceive(int taskId, String fileId, long fileSize) {
      ChatDao dao = ChatDao.INSTANCE;
      // The size is cast to int, so files larger than Integer.MAX_VALUE bytes wrap when stored.
      int size = (int)fileSize;
      // The row keyed by fileId is set to status 2, with its size and completion time, only when
      // the database is ready.
      if(dao.isDatabaseReady()) {
         dao.dbHolder.helper.execute("UPDATE recv_files SET status=?, fsize=?, oktime=CURRENT_TIMESTAMP WHERE fillid=?",
               new Object[]{2, size, fileId});
      }

      FileTransfer transfer = this.findTask(taskId);
      // The completion frame is sent only when the transfer still has fileName and filePath set
      // and the client is connected.
      if(transfer != null && transfer.fileName != null && transfer.filePath != null) {
         ChatClient client = this.client;
         String fileName = transfer.fileName;
         String filePath = transfer.filePath;
         String remoteName = transfer.remoteName;
         int resumeFlag;
         if(transfer.resume) {
            resumeFlag = 1;
         } else {
            resumeFlag = 0;
         }

         if(client.connected) {
            String userId = client.userId;
            Frame frame = new Frame();
            PacketBuffer body;
            (body = new PacketBuffer(PacketBuffer.SMALL_BUFFER)).allocate((filePath.length() + remoteName.length() + fileName.length() + userId.length()) * 3 + 4 + 8);
            body.writeString(userId);
            body.writeString(fileName);
            body.writeString(remoteName);
            body.writeString(filePath);
            body.writeInt(1);
            body.writeInt(resumeFlag);
            frame.set(103, body.toByteArray());
            client.getSession().trySend(frame);
         }
      }

      FileTransfer finished = this.findTask(taskId);
      if(finished != null) {
         finished.cancel();
         this.tasks.remove(finished);
      }

      this.client.notifyState(35);
   }

   public ReceiveManager(ChatClient client) {
      this.client = client;
   }

   /**
    * Returns the first transfer with a matching taskId, or null if there is none. A null entry in
    * the list throws a NullPointerException.
    */
   public FileTransfer findTask(int taskId) {
      Iterator iterator = this.tasks.iterator();

      while(iterator.hasNext()) {
         FileTransfer transfer = (FileTransfer)iterator.next();
         Objects.requireNonNull(transfer);
         if(transfer.taskId == taskId) {
            return transfer;
         }
      }

      return null;
   }
}
