package app.chat;

/**
 * Plain data holder. Unset fields keep Java's zero or null defaults.
 */
public class TransferRecord {
   public String remoteId;
   public String path;
   public int recType;
   public int id;
   public int count;
}
