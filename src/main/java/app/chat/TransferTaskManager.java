/*
 * Keeps the upload tasks and acts as their listener. onTaskEvent writes the reported status for
 * the task's id to ChatDao, then resets and removes the task and asks the client to notify state
 * 35.
 */
package app.chat;

import java.util.Iterator;
import java.util.Vector;

public class TransferTaskManager implements FileTransferTask.TaskListener {
   public ChatClient client;
   public String host;
   public int port;
   public Vector<FileTransferTask> tasks = new Vector();

   /**
    * A task matches only when both its id and its type match, and null means there is no such
    * task.
    */
   public FileTransferTask findTask(int taskId, int type) {
      Iterator iterator = this.tasks.iterator();

      FileTransferTask task;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         task = (FileTransferTask)iterator.next();
      } while(task.taskId != taskId || task.type != type);

      return task;
   }

   public void onTaskEvent(int taskId, int type, String fileName, int status) {
      // Events for tasks that are no longer listed are ignored, so a second report after removal
      // changes nothing.
      if(this.findTask(taskId, type) == null) {
         return;
      }

      // Types 31 and 32 update the chat user record and 34 the group message record. Other types
      // get no database update but are still removed.
      if(type != 31 && type != 32) {
         if(type == 34) {
            ChatDao.INSTANCE.updateGroupMessageStatus(taskId, status);
         }
      } else {
         ChatDao.INSTANCE.updateChatUserStatus(taskId, status);
      }

      FileTransferTask task = this.findTask(taskId, type);
      if(task != null) {
         task.reset();
         this.tasks.remove(task);
      }

      this.client.notifyState(35);
   }

   public TransferTaskManager(ChatClient client) {
      this.client = client;
   }
}
