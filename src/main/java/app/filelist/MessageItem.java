package app.filelist;

import android.database.Cursor;

import app.chat.ChatDao;
import app.chat.ChatMessage;
import app.chat.TransferRecord;

public class MessageItem {
    public int localHeadRes;
    public ChatMessage message;

    public int remoteHeadRes;
    public String remoteName;
    public TransferRecord file;

    public MessageItem(ChatMessage message) {
        this.message = message;
    }

    /**
     * Fills file from recv_files for incoming messages (sendType 0) and from send_files otherwise,
     * matching fillid against the decoded message text. Only the first matching row is used. If no
     * row matches or the database is closed, file is left null. A message with msgType 0 leaves
     * file untouched.
     */
    public void loadFileRecord() {
        if (message == null) {
            return;
        }
        if (message.msgType != 0) {
            TransferRecord record = null;
            // incoming messages look up received files, outgoing ones sent files
            String sql;
            if (message.sendType == 0) {
                sql = "SELECT localid, fname, fsize, fillid, dirtype, status FROM recv_files WHERE fillid=?";
            } else {
                sql = "SELECT localid, fname, fsize, fillid, dirtype, status FROM send_files WHERE fillid=?";
            }
            ChatDao dao = ChatDao.INSTANCE;
            String fileId = message.decodeText();
            if (dao.isDatabaseReady()) {
                Cursor cursor = dao.dbHolder.helper.query(sql, new String[]{fileId});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Columns map localid to localId, fname to title, fsize to size, fillid to path
                    // and status to status.
                    record = new TransferRecord();
                    record.localId = cursor.getInt(0);
                    record.title = cursor.getString(1);
                    record.size = cursor.getInt(2);
                    record.path = cursor.getString(3);
                    cursor.getInt(4);
                    record.status = cursor.getInt(5);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            file = record;
        }
    }

}
