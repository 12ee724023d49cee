/*
 * Holds one chat row in memory and turns its byte payload into text, as the delete callback does
 * before removing the message.
 */
package app.chat;

public class ChatMessage {
   // One chat_user/chat_group row: msgtime, localid, groupid (0 for chat_user), account (peer or
   // sender), sendtype (0 received, 1 sent), msgtype, msgbody.
   public long timestamp = 0L;
   public int localId = 0;
   public int groupId = 0;
   public String account = "";
   public int sendType = 0;
   public int msgType = 0;
   public byte[] payload = null;

   /**
    * Returns "" for a null or empty payload. Otherwise decodes with the platform default charset.
    */
   public String decodeText() {
      String result;
      byte[] data;
      // The null check and the length check both return the same empty string, so callers never
      // receive null.
      if((data = this.payload) == null) {
         result = "";
      } else if(data.length < 1) {
         result = "";
      } else {
         result = new String(data);
      }

      return result;
   }
}
