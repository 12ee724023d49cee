package app.filelist;

import android.database.Cursor;

import app.chat.ChatDao;
import app.chat.PayloadBuffer;
import app.chat.TransferRecord;

public class MessageItem {
    public int localHeadRes;
    public PayloadBuffer message;

    public int remoteHeadRes;
    public String remoteName;
    public TransferRecord file;

    public MessageItem(PayloadBuffer message) {
        this.message = message;
    }

    /**
     * Fills file from recv_files for incoming messages (id 0) and from send_files otherwise,
     * matching fillid against the decoded message text. Only the first matching row is used. If no
     * row matches or the database is closed, file is left null. A message with errorCode 0 leaves
     * file untouched.
     */
    public void loadFileRecord() {
        if (message == null) {
            return;
        }
        if (message.errorCode != 0) {
            TransferRecord record = null;
            // incoming messages look up received files, outgoing ones sent files
            String sql;
            if (message.id == 0) {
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
                    // Columns map localid to kind, fname to title, fsize to count, fillid to path
                    // and status to code.
                    record = new TransferRecord();
                    record.kind = cursor.getInt(0);
                    record.title = cursor.getString(1);
                    record.count = cursor.getInt(2);
                    record.path = cursor.getString(3);
                    cursor.getInt(4);
                    record.code = cursor.getInt(5);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            file = record;
        }
    }

}
