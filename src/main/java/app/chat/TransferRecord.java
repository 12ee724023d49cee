/*
 * Holds one transfer's title, path, status, local id and size.
 */
package app.chat;

public class TransferRecord {
   public String title;
   public String path;
   public int status;
   public int localId;
   public int size;
}
