package app.chat;

public class PayloadBuffer {
   public long time = 0L;
   public int type = 0;
   public int statusCode = 0;
   public String text = "";
   public int id = 0;
   public int errorCode = 0;
   public byte[] payload = null;

   /**
    * Returns "" for a null or empty payload. Otherwise decodes with the platform default charset.
    */
   public String decodeText() {
      String result;
      byte[] data;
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
