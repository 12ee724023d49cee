package app.chat;

/**
 * Plain data holder. Unset fields keep Java's zero or null defaults.
 */
public class TransferRecord {
   public String title;
   public String path;
   public int code;
   public int kind;
   public int count;
}
