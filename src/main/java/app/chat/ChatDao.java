/*
 * Keeps a local SQLite store for a chat client: one-to-one and group messages, records of sent and
 * received files, and a cached directory of users, departments and groups. All work goes through
 * the shared dbHolder, whose helper and ready flag are set by openDatabase. Every other method
 * first calls isDatabaseReady and returns a neutral value (empty vector, null, false, 0, an empty
 * string or a negative code) when it fails, so openDatabase must succeed before anything is stored
 * or read. Readers run a parameterised query, copy each row into a model object and close the
 * cursor on both the normal and the exception path. Message inserts return the new local id by
 * reading back the largest localid in the table.
 */
package app.chat;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.Utils;

import db.DbHolder;
import db.ImSqliteHelper;
import model.Contact;
import model.DepRecord;
import model.Group;
import com.blankj.utilcode.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ChatDao {
    /**
     * Shared instance; deleteMessage runs its database work through this object rather than
     * through the instance it was called on.
     */
    public static final ChatDao INSTANCE = new ChatDao();
    /**
     * Holds the open helper and the ready flag; within this class only openDatabase assigns them,
     * and every other method reads them through isDatabaseReady.
     */
    public DbHolder dbHolder = new DbHolder();

    /**
     * Gives the largest localid in chat_group, which the group insert methods return as the id of
     * the row they just added. It returns -3 when the database is not ready and -4 when the query
     * gives back no cursor or no row.
     */
    public int getMaxGroupMessageId() {
        if (!isDatabaseReady()) {
            return -3;
        }
        int maxId = -4;
        // An aggregate without GROUP BY yields exactly one row even for an empty table, so the -4
        // default remains only when the helper returns no cursor.
        Cursor rawQuery = this.dbHolder.helper.query("SELECT MAX(localid) AS mid FROM chat_group", null);
        if (rawQuery != null && rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            maxId = rawQuery.getInt(0);
        }
        if (rawQuery != null) {
            rawQuery.close();
        }
        return maxId;
    }

    /**
     * Same lookup as getMaxGroupMessageId but over chat_user, with the same -3 and -4 codes; the
     * user insert methods return its result.
     */
    public int getMaxUserMessageId() {
        if (!isDatabaseReady()) {
            return -3;
        }
        int maxId = -4;
        Cursor rawQuery = this.dbHolder.helper.query("SELECT MAX(localid) AS mid FROM chat_user", null);
        if (rawQuery != null && rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            maxId = rawQuery.getInt(0);
        }
        if (rawQuery != null) {
            rawQuery.close();
        }
        return maxId;
    }

    /**
     * Both conditions must hold: the ready flag set by openDatabase and a non-null helper. A null
     * dbHolder.helper with ready still true is therefore reported as not ready rather than causing
     * a NullPointerException in the callers.
     */
    public final boolean isDatabaseReady() {
        DbHolder dbHolder = this.dbHolder;
        if (!dbHolder.ready) {
            return false;
        }
        return dbHolder.helper != null;
    }

    /**
     * Finds the department of a user by joining org_user to org_dep on depid. It returns null when
     * the database is not ready, when the userid is unknown, or when that user's depid has no
     * org_dep row; only the first matching row is read.
     */
    public DepRecord getDepByUserId(String userid) {
        if (!isDatabaseReady()) {
            return null;
        }
        Cursor query = this.dbHolder.helper.query("SELECT A.depid, A.superid, A.name, A.descx FROM org_dep A, org_user B WHERE A.depid=B.depid AND B.userid=?", new String[]{userid});
        DepRecord depRecord = null;
        // The try/catch closes the cursor on both paths and rethrows, so a failing column read
        // does not leave it open. The same pattern recurs in every reader below.
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                depRecord = new DepRecord();
                depRecord.depId = query.getInt(0);
                depRecord.superId = query.getInt(1);
                depRecord.name = query.getString(2);
                depRecord.descX = query.getString(3);
            }
            if (query != null) {
                query.close();
            }
            return depRecord;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Loads one org_group row by tribeid into a new Group. It returns null when the database is
     * not ready or no row matches, and only the first row is used.
     */
    public Group getOrgGroup(String tribeId) {
        if (!isDatabaseReady()) {
            return null;
        }
        Cursor query = this.dbHolder.helper.query("SELECT tribeid, tribename, tribetype, signature, icon, descx, notice, owner, manager1, manager2, manager3, userlist FROM org_group WHERE tribeid=?", new String[]{tribeId});
        Group group = null;
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                group = new Group();
                group.tribeId = query.getString(0);
                group.tribeName = query.getString(1);
                group.tribeType = query.getString(2);
                group.signature = query.getString(3);
                group.icon = query.getInt(4);
                group.descX = query.getString(5);
                group.notice = query.getString(6);
                group.owner = query.getString(7);
                group.manager1 = query.getString(8);
                group.manager2 = query.getString(9);
                group.manager3 = query.getString(10);
                query.getString(11);
            }
            if (query != null) {
                query.close();
            }
            return group;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Returns the stored userlist text of one group. An empty string stands for not ready and for
     * no such group, so callers cannot tell those apart from a group newly inserted by
     * saveOrgGroup, which stores an empty list.
     */
    public String getGroupUserList(String tribeId) {
        String userList;
        if (!isDatabaseReady()) {
            return "";
        }
        Cursor query = this.dbHolder.helper.query("SELECT userlist FROM org_group WHERE tribeid=?", new String[]{tribeId});
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                userList = query.getString(0);
            } else {
                userList = "";
            }
            if (query != null) {
                query.close();
            }
            return userList;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    public boolean updateGroupMessageStatus(int localId, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        // The helper's execute result is passed straight back. An unknown localId matches no row,
        // and the result then depends on how execute reports a statement that changed nothing.
        return this.dbHolder.helper.execute("UPDATE chat_group SET status=? WHERE localid=?", new Object[]{Integer.valueOf(status), Integer.valueOf(localId)});
    }

    /**
     * chat_user counterpart of updateGroupMessageStatus: it sets status on one row by localid and
     * returns false when the database is not ready.
     */
    public boolean updateChatUserStatus(int localId, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("UPDATE chat_user SET status=? WHERE localid=?", new Object[]{Integer.valueOf(status), Integer.valueOf(localId)});
    }

    /**
     * Changes only rows still at localread=0, so calling it again is harmless and already read
     * rows stay untouched; getUnreadCount for this group drops to 0 afterwards.
     */
    public void markGroupMessagesRead(int groupId) {
        if (!isDatabaseReady()) {
            return;
        }
        this.dbHolder.helper.execute("UPDATE chat_group SET localread=1 WHERE groupid=? AND localread=0", new Object[]{Integer.valueOf(groupId)});
    }

    /**
     * One-to-one counterpart of markGroupMessagesRead, keyed by account in chat_user; a null or
     * unknown account matches no row.
     */
    public void markUserMessagesRead(String account) {
        if (!isDatabaseReady()) {
            return;
        }
        this.dbHolder.helper.execute("UPDATE chat_user SET localread=1 WHERE account=? AND localread=0", new Object[]{account});
    }

    /**
     * Unread messages from one chat partner (groupId 0) or in one group; 0 when the database is
     * not open.
     */
    public int getUnreadCount(String account, int groupId) {
        if (!isDatabaseReady()) {
            return 0;
        }
        // groupId 0 selects the one-to-one table keyed by account, and any other value counts in
        // chat_group, where account is ignored. For example getUnreadCount("x", 0) counts unread
        // chat_user rows for x, while getUnreadCount("x", 7) counts unread rows of group 7.
        Cursor query = groupId == 0
                ? this.dbHolder.helper.query("SELECT COUNT(*) FROM chat_user WHERE account=? AND localread=0", new String[]{account})
                : this.dbHolder.helper.query("SELECT COUNT(*) FROM chat_group WHERE groupid=? AND localread=0", new String[]{String.valueOf(groupId)});
        int count = 0;
        if (query != null) {
            // If the cursor has no first row, count stays 0; the cursor is closed whenever one was
            // returned.
            if (query.moveToFirst()) {
                count = query.getInt(0);
            }
            query.close();
        }
        return count;
    }

    /**
     * Stores the presence byte for one user. It is boxed as Byte so it binds as a number, and it
     * can be read back through getOrgUser's byte narrowing.
     */
    public boolean updateOrgUserStatus(String userid, byte status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("UPDATE org_user SET status=? WHERE userid=?", new Object[]{Byte.valueOf(status), userid});
    }

    // Reopens the database under the given name and makes sure all tables exist
    public boolean openDatabase(String dbname) {
        DbHolder dbHolder = this.dbHolder;
        Application application = Utils.getApp();
        // Any previous helper is closed and dropped first. A failed reopen therefore leaves no
        // database open at all, not the old one.
        SQLiteOpenHelper oldHelper = dbHolder.helper;
        if (oldHelper != null) {
            oldHelper.close();
            dbHolder.helper = null;
        }
        boolean opened = false;
        // ready stays false unless a helper is built below. An empty dbname therefore skips every
        // step, and the method returns false.
        dbHolder.ready = false;
        boolean tablesReady = true;
        if (dbname.length() > 0) {
            // The file name is dbname plus .db, opened at schema version 1, and ready is raised
            // before the tables are checked.
            dbHolder.helper = new ImSqliteHelper(application, dbname + ".db", null, 1);
            dbHolder.ready = true;
        }
        ImSqliteHelper helper = dbHolder.helper;
        // type_info is created first because the seed check below counts its rows. If creating it
        // fails, or there is no helper, tablesReady is cleared and nothing else runs.
        if (helper != null && helper.exec("CREATE TABLE IF NOT EXISTS type_info ( typeid INTEGER PRIMARY KEY, typenum INTEGER NOT NULL DEFAULT 0, typetxt TEXT)")) {
            ImSqliteHelper countHelper = dbHolder.helper;
            int typeCount;
            if (countHelper == null) {
                typeCount = -1;
            } else {
                // The -3 for a missing row and the -1 for a missing helper are both below 1.
                // Either case leads to the seed insert below, as does a fresh, empty table whose
                // count is 0.
                typeCount = -3;
                Cursor countQuery = countHelper.query("SELECT count(1) AS num FROM type_info", null);
                if (countQuery != null && countQuery.getCount() > 0) {
                    countQuery.moveToFirst();
                    typeCount = countQuery.getInt(0);
                }
                if (countQuery != null) {
                    countQuery.close();
                }
            }
            // Steps run left to right and stop at the first failure because of short-circuit ||.
            // The seed row is inserted only when the count was below 1, then each CREATE TABLE IF
            // NOT EXISTS runs and leaves existing tables and their rows as they are. For example,
            // if the chat_group statement fails, recv_files and the later tables are not attempted
            // and tablesReady becomes false.
            if ((typeCount < 1 && !dbHolder.helper.exec("INSERT INTO type_info (typeid, typenum) VALUES (1301, 1)")) || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS chat_user ( localid INTEGER PRIMARY KEY AUTOINCREMENT, localread INTEGER NOT NULL DEFAULT 0, account TEXT NOT NULL, sendtype INTEGER NOT NULL DEFAULT 0, status NTEGER NOT NULL DEFAULT 0, msgtype INTEGER NOT NULL DEFAULT 0, msgtime INTEGER NOT NULL DEFAULT 0, logtime NUMERIC NOT NULL DEFAULT CURRENT_TIMESTAMP, msgbody BLOB NOT NULL)") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS chat_group ( localid INTEGER PRIMARY KEY AUTOINCREMENT, localread INTEGER NOT NULL DEFAULT 0, groupid INTEGER NOT NULL, account TEXT NOT NULL, sendtype INTEGER NOT NULL DEFAULT 0, status NTEGER NOT NULL DEFAULT 0, msgtype INTEGER NOT NULL DEFAULT 0, msgtime INTEGER NOT NULL DEFAULT 0, logtime NUMERIC NOT NULL DEFAULT CURRENT_TIMESTAMP, msgbody BLOB NOT NULL)") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS recv_files ( localid INTEGER PRIMARY KEY AUTOINCREMENT, fname TEXT NOT NULL, fsize INTEGER NOT NULL, fillid TEXT NOT NULL UNIQUE, dirtype INTEGER NOT NULL DEFAULT 0, status  INTEGER NOT NULL DEFAULT 0, rcvtime NUMERIC NOT NULL DEFAULT CURRENT_TIMESTAMP, oktime NUMERIC)") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS send_files ( localid INTEGER PRIMARY KEY AUTOINCREMENT, fname TEXT NOT NULL, fsize INTEGER NOT NULL, fillid TEXT NOT NULL UNIQUE, dirtype INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, sndtime NUMERIC NOT NULL DEFAULT CURRENT_TIMESTAMP, oktime NUMERIC)") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS org_user ( userid TEXT PRIMARY KEY, depid INTEGER NOT NULL, name TEXT NOT NULL, nick TEXT, signature TEXT, icon INTEGER DEFAULT 0, image INTEGER DEFAULT 0, mobile TEXT, officetel TEXT, email TEXT, sex INTEGER DEFAULT 0, status INTEGER DEFAULT 0 )") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS org_dep ( depid INTEGER PRIMARY KEY, superid INTEGER NOT NULL, name TEXT NOT NULL, descx TEXT )") || !dbHolder.helper.exec("CREATE TABLE IF NOT EXISTS org_group ( tribeid TEXT PRIMARY KEY, tribename TEXT NOT NULL, tribetype TEXT, signature TEXT, icon INTEGER DEFAULT 0, descx TEXT, notice TEXT, owner TEXT NOT NULL, manager1 TEXT, manager2 TEXT, manager3 TEXT, userlist TEXT NOT NULL )")) {
                tablesReady = false;
            }
        } else {
            tablesReady = false;
        }
        if (!tablesReady) {
            // On any failure the new helper is closed and ready is cleared, so every other method
            // sees the database as not ready until a later openDatabase succeeds.
            SQLiteOpenHelper failedHelper = dbHolder.helper;
            if (failedHelper != null) {
                failedHelper.close();
                dbHolder.helper = null;
            }
            dbHolder.ready = false;
        } else {
            ImSqliteHelper versionHelper = dbHolder.helper;
            if (versionHelper != null) {
                Cursor query = versionHelper.query("SELECT typenum FROM type_info WHERE typeid=?", new String[]{"1301"});
                if (query != null && query.getCount() > 0) {
                    query.moveToFirst();
                    query.getInt(0);
                }
                if (query != null) {
                    query.close();
                }
            }
            // The result is the ready flag, which is true on this path because tablesReady can
            // stay true only after a helper was built from a non-empty name.
            opened = dbHolder.ready;
        }
        return opened;
    }

    /**
     * Stores an incoming, unread group message: sendtype 0, with localread left at its default 0.
     * It returns -1 when not ready, -2 when the insert fails, and otherwise getMaxGroupMessageId,
     * whose -3 and -4 codes can also come back. With AUTOINCREMENT the largest id is the newest
     * row.
     */
    public int insertGroupMessage(int groupId, String account, int msgType, long msgTime, byte[] msgBody) {
        if (!isDatabaseReady()) {
            return -1;
        }
        if (!this.dbHolder.helper.execute("INSERT INTO chat_group (sendtype,groupid,account,msgtype,msgtime,msgbody) VALUES (0,?,?,?,?,?)", new Object[]{Integer.valueOf(groupId), account, Integer.valueOf(msgType), Long.valueOf(msgTime), msgBody})) {
            return -2;
        }
        return getMaxGroupMessageId();
    }

    /**
     * Same as insertGroupMessage, but the row is stored as sent by this side (sendtype 1) and
     * already read (localread 1), so it never adds to getUnreadCount and deleteMessage treats it
     * as sent.
     */
    public int insertReadGroupMessage(int groupId, String account, int msgType, long msgTime, byte[] msgBody) {
        if (!isDatabaseReady()) {
            return -1;
        }
        if (!this.dbHolder.helper.execute("INSERT INTO chat_group (localread,sendtype,groupid,account,msgtype,msgtime,msgbody) VALUES (1,1,?,?,?,?,?)", new Object[]{Integer.valueOf(groupId), account, Integer.valueOf(msgType), Long.valueOf(msgTime), msgBody})) {
            return -2;
        }
        return getMaxGroupMessageId();
    }

    /**
     * One-to-one counterpart of insertGroupMessage in chat_user, with the same -1 and -2 codes and
     * the id taken from getMaxUserMessageId.
     */
    public int insertUserMessage(String account, int msgType, long msgTime, byte[] msgBody) {
        if (!isDatabaseReady()) {
            return -1;
        }
        if (!this.dbHolder.helper.execute("INSERT INTO chat_user (sendtype, account, msgtype, msgtime, msgbody) VALUES(0,?,?,?,?)", new Object[]{account, Integer.valueOf(msgType), Long.valueOf(msgTime), msgBody})) {
            return -2;
        }
        return getMaxUserMessageId();
    }

    /**
     * Stores a one-to-one message as sent (sendtype 1) and read (localread 1), so it is never
     * counted as unread.
     */
    public int insertReadUserMessage(String account, int msgType, long msgTime, byte[] msgBody) {
        if (!isDatabaseReady()) {
            return -1;
        }
        if (!this.dbHolder.helper.execute("INSERT INTO chat_user (localread,sendtype,account,msgtype,msgtime,msgbody) VALUES (1,1,?,?,?,?)", new Object[]{account, Integer.valueOf(msgType), Long.valueOf(msgTime), msgBody})) {
            return -2;
        }
        return getMaxUserMessageId();
    }

    /**
     * Loads one org_user row into a Contact, or null when not ready or the userid is unknown. sex
     * and status are narrowed to byte, which keeps only the low 8 bits of the stored integer; for
     * example, 300 becomes 44.
     */
    public Contact getOrgUser(String userid) {
        if (!isDatabaseReady()) {
            return null;
        }
        Cursor query = this.dbHolder.helper.query("SELECT userid, depid, name, nick, signature, icon, image, mobile, officetel, email, sex, status FROM org_user WHERE userid=?", new String[]{userid});
        Contact contact = null;
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                contact = new Contact();
                contact.userId = query.getString(0);
                contact.depId = query.getInt(1);
                contact.name = query.getString(2);
                contact.nick = query.getString(3);
                contact.signature = query.getString(4);
                contact.icon = query.getInt(5);
                contact.image = query.getInt(6);
                contact.mobile = query.getString(7);
                contact.officetel = query.getString(8);
                contact.email = query.getString(9);
                contact.sex = (byte) query.getInt(10);
                contact.status = (byte) query.getInt(11);
            }
            if (query != null) {
                query.close();
            }
            return contact;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    // Only the first field selected by the flags is updated
    public boolean updateOrgUserFields(String userid, int flags, String signature, String mobile, String officetel, int icon) {
        // Flags are tested in the order 4, 32, 128, 8. For flags 36 (4|32) only the signature is
        // written and mobile is ignored; for flags 40 (8|32) only the mobile is written.
        if ((flags & 4) != 0) {
            return isDatabaseReady() && this.dbHolder.helper.execute("UPDATE org_user SET signature=? WHERE userid=?", new Object[]{signature, userid});
        }
        if ((flags & 32) != 0) {
            return isDatabaseReady() && this.dbHolder.helper.execute("UPDATE org_user SET mobile=? WHERE userid=?", new Object[]{mobile, userid});
        }
        if ((flags & 128) != 0) {
            return isDatabaseReady() && this.dbHolder.helper.execute("UPDATE org_user SET officetel=? WHERE userid=?", new Object[]{officetel, userid});
        }
        if ((flags & 8) != 0) {
            return isDatabaseReady() && this.dbHolder.helper.execute("UPDATE org_user SET icon=? WHERE userid=?", new Object[]{Integer.valueOf(icon), userid});
        }
        // No recognised bit is set, so nothing is written and true is returned without checking
        // the database.
        return true;
    }

    /**
     * Upserts one directory user. It counts the rows with this userid, inserts when there are
     * none, and otherwise rewrites every column except userid.
     */
    public boolean saveOrgUser(String userid, int depid, String name, String nick, String signature, int icon, int image, String mobile, String officetel, String email, byte sex, byte status) {
        int count;
        if (!isDatabaseReady()) {
            return false;
        }
        if (!isDatabaseReady()) {
            count = 0;
        } else {
            Cursor query = this.dbHolder.helper.query("SELECT COUNT(userid) FROM org_user WHERE userid=?", new String[]{userid});
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                count = query.getInt(0);
            } else {
                count = 0;
            }
            if (query != null) {
                query.close();
            }
        }
        // The insert binds every value as text. SQLite's INTEGER affinity on depid, icon, image,
        // sex and status turns numeric text such as "12" back into integers, while the update
        // binds the numbers directly.
        return count < 1 ? isDatabaseReady() && this.dbHolder.helper.execute("INSERT INTO org_user (userid,depid,name,nick,signature,icon,image,mobile,officetel,email,sex,status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", new String[]{userid, String.valueOf(depid), name, nick, signature, String.valueOf(icon), String.valueOf(image), mobile, officetel, email, String.valueOf(sex), String.valueOf(status)}) : this.dbHolder.helper.execute("UPDATE org_user SET depid=?, name=?, nick=?, signature=?, icon=?, image=?, mobile=?, officetel=?, email=?, sex=?, status=? WHERE userid=?", new Object[]{Integer.valueOf(depid), name, nick, signature, Integer.valueOf(icon), Integer.valueOf(image), mobile, officetel, email, Byte.valueOf(sex), Byte.valueOf(status), userid});
    }

    /**
     * Removes the message row and, for media types, its file and its file-tracking row. fileId is
     * only dereferenced when msgType is non-zero, so it must be non-null for those messages.
     * Returns false only for a null message; the outcome of the database and file steps does
     * not change the true result.
     */
    public boolean deleteMessage(ChatMessage message, String fileId, boolean isGroup) {
        String dirPath;
        if (message == null) {
            return false;
        }
        boolean isSent = false;
        // Any non-zero sendType counts as sent. That selects the send directory and send_files,
        // while zero selects the receive side.
        if (message.sendType != 0) {
            isSent = true;
        }
        // File messages keep their file in a directory chosen by type and direction
        if (message.msgType != 0 && !fileId.isEmpty()) {
            int msgType = message.msgType;
            // Types 31 and 34 share the picture directories, 32 uses the file directories and 33
            // the speech directories. Any other non-zero type gets no path, so no file or tracking
            // row is removed for it.
            if (msgType == 31 || msgType == 34) {
                dirPath = isSent ? MediaFiles.getSendPicDir() : MediaFiles.getRecPicDir();
            } else if (msgType == 32) {
                dirPath = isSent ? MediaFiles.getSendFileDir() : MediaFiles.getRecFileDir();
            } else if (msgType == 33) {
                dirPath = isSent ? MediaFiles.getSendSpeakDir() : MediaFiles.getRecSpeakDir();
            } else {
                dirPath = "";
            }
        } else {
            dirPath = "";
        }
        // Only a resolved directory leads to file cleanup: first the file named fileId under that
        // directory, then its tracking row, matched by fillid, in send_files or recv_files.
        if (!dirPath.isEmpty()) {
            FileUtils.delete(dirPath + "/" + fileId);
            ChatDao dao = INSTANCE;
            if (isSent) {
                if (dao.isDatabaseReady()) {
                    dao.dbHolder.helper.execute("DELETE FROM send_files WHERE fillid=?", new Object[]{fileId});
                }
            } else if (dao.isDatabaseReady()) {
                dao.dbHolder.helper.execute("DELETE FROM recv_files WHERE fillid=?", new Object[]{fileId});
            }
        }
        // The message row itself is removed from chat_group or chat_user by localId whatever
        // happened above. A localId with no row simply deletes nothing, and the method still
        // returns true.
        ChatDao dao = INSTANCE;
        int localId = message.localId;
        if (isGroup) {
            if (dao.isDatabaseReady()) {
                dao.dbHolder.helper.execute("DELETE FROM chat_group WHERE localid=?", new Object[]{Integer.valueOf(localId)});
            }
        } else if (dao.isDatabaseReady()) {
            dao.dbHolder.helper.execute("DELETE FROM chat_user WHERE localid=?", new Object[]{Integer.valueOf(localId)});
        }
        return true;
    }

    /**
     * Records a new status for an outgoing file and sets oktime to the database's current time.
     * Rows are matched by fillid, which is UNIQUE, so at most one row changes.
     */
    public boolean updateSendFileStatus(String fillid, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("UPDATE send_files SET status=?, oktime=CURRENT_TIMESTAMP WHERE fillid=?", new Object[]{Integer.valueOf(status), fillid});
    }

    /**
     * Receive-side counterpart of updateSendFileStatus: it sets status and oktime on the single
     * recv_files row with this fillid.
     */
    public boolean updateRecvFileStatus(String fillid, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("UPDATE recv_files SET status=?, oktime=CURRENT_TIMESTAMP WHERE fillid=?", new Object[]{Integer.valueOf(status), fillid});
    }

    /**
     * Upserts one group the same way saveOrgUser does, counting rows with this tribeid first. A
     * new row gets an empty userlist to satisfy its NOT NULL column, and an update leaves userlist
     * as stored, so the member list survives a metadata refresh.
     */
    public boolean saveOrgGroup(String tribeid, String tribename, String tribetype, String signature, int icon, String descX, String notice, String owner, String manager1, String manager2, String manager3) {
        boolean execute;
        int count;
        if (!isDatabaseReady()) {
            return false;
        }
        if (!isDatabaseReady()) {
            count = 0;
        } else {
            Cursor query = this.dbHolder.helper.query("SELECT COUNT(tribeid) FROM org_group WHERE tribeid=?", new String[]{tribeid});
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                count = query.getInt(0);
            } else {
                count = 0;
            }
            if (query != null) {
                query.close();
            }
        }
        if (count < 1) {
            execute = isDatabaseReady() && this.dbHolder.helper.execute("INSERT INTO org_group (tribeid, tribename, tribetype, signature, icon, descx, notice, owner, manager1, manager2, manager3, userlist) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", new String[]{tribeid, tribename, tribetype, signature, String.valueOf(icon), descX, notice, owner, manager1, manager2, manager3, ""});
        } else {
            execute = this.dbHolder.helper.execute("UPDATE org_group SET tribename=?, tribetype=?, signature=?, icon=?, descx=?, notice=?, owner=?, manager1=?, manager2=?, manager3=? WHERE tribeid=?", new Object[]{tribename, tribetype, signature, Integer.valueOf(icon), descX, notice, owner, manager1, manager2, manager3, tribeid});
        }
        return execute;
    }

    /**
     * Upserts one department keyed by depid. An existing row gets superid, name and descx
     * rewritten, and a new row gets all four values.
     */
    public boolean saveOrgDep(int depid, int superid, String name, String descX) {
        int count;
        if (!isDatabaseReady()) {
            return false;
        }
        if (!isDatabaseReady()) {
            count = 0;
        } else {
            Cursor query = this.dbHolder.helper.query("SELECT COUNT(depid) FROM org_dep WHERE depid=?", new String[]{String.valueOf(depid)});
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                count = query.getInt(0);
            } else {
                count = 0;
            }
            if (query != null) {
                query.close();
            }
        }
        return count < 1 ? isDatabaseReady() && this.dbHolder.helper.execute("INSERT INTO org_dep (depid,superid,name,descx) VALUES (?,?,?,?)", new Object[]{Integer.valueOf(depid), Integer.valueOf(superid), name, descX}) : this.dbHolder.helper.execute("UPDATE org_dep SET superid=?, name=?, descx=? WHERE depid=?", new Object[]{Integer.valueOf(superid), name, descX, Integer.valueOf(depid)});
    }

    /**
     * Returns, oldest first, every message for this account whose localid is above minMessageId,
     * so a caller can fetch only rows added after the last one it has. With minMessageId 0 that is
     * the whole conversation, because AUTOINCREMENT ids start at 1.
     */
    public Vector<ChatMessage> getUserMessages(String account, int minMessageId) {
        final Vector<ChatMessage> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        Cursor query = this.dbHolder.helper.query("SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_user WHERE account=? AND localid>? ORDER BY localid", new String[]{account, String.valueOf(minMessageId)});
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    ChatMessage message = new ChatMessage();
                    message.localId = query.getInt(0);
                    message.account = query.getString(1);
                    message.sendType = query.getInt(2);
                    message.msgType = query.getInt(3);
                    message.timestamp = query.getLong(4);
                    message.payload = query.getBlob(5);
                    query.getInt(6);
                    result.add(message);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    public Vector<ChatMessage> getGroupMessagesPage(int groupId, int beforeId, int limit) {
        final Vector<ChatMessage> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        // The page size is never below 3: a limit of 1 or 0 gives 3, and a limit of 20 gives 20.
        int pageSize = 3 < limit ? limit : 3;
        // A beforeId above 0 restricts the page to older rows, while 0 or a negative value starts
        // from the newest. Rows come newest first so LIMIT keeps the latest ones; for example,
        // with ids 1 to 10, beforeId 8 and limit 3 the query returns 7, 6, 5.
        Cursor query = beforeId > 0
                ? this.dbHolder.helper.query(
                        "SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_group WHERE groupid=? AND localid<? ORDER BY localid DESC LIMIT ?",
                        new String[]{String.valueOf(groupId), String.valueOf(beforeId), String.valueOf(pageSize)})
                : this.dbHolder.helper.query(
                        "SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_group WHERE groupid=? ORDER BY localid DESC LIMIT ?",
                        new String[]{String.valueOf(groupId), String.valueOf(pageSize)});
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    ChatMessage message = new ChatMessage();
                    message.localId = query.getInt(0);
                    message.account = query.getString(1);
                    message.sendType = query.getInt(2);
                    message.msgType = query.getInt(3);
                    message.timestamp = query.getLong(4);
                    message.payload = query.getBlob(5);
                    query.getInt(6);
                    // groupId is not among the selected columns, so it is copied from the
                    // argument.
                    message.groupId = groupId;
                    result.add(message);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            // The sort turns the descending page into ascending order, so the example above is
            // returned as 5, 6, 7; a single row needs no sorting.
            if (result.size() > 1) {
                // Ascending by local id
                java.util.Collections.sort(result, new Comparator<ChatMessage>() {
                    @Override // java.util.Comparator
                    public int compare(ChatMessage first, ChatMessage second) {
                        // Ids are compared explicitly rather than subtracted, which avoids int
                        // overflow when two ids are far apart.
                        int firstId = first.localId;
                        int secondId = second.localId;
                        if (firstId > secondId) {
                            return 1;
                        }
                        return firstId < secondId ? -1 : 0;
                    }
                });
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Same paging as getGroupMessagesPage, filtered by account in chat_user, with the same minimum
     * page size of 3 and the same fetch-descending, sort-ascending order.
     */
    public Vector<ChatMessage> getUserMessagesPage(String account, int beforeId, int limit) {
        final Vector<ChatMessage> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        int pageSize = 3 < limit ? limit : 3;
        Cursor query = beforeId > 0
                ? this.dbHolder.helper.query(
                        "SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_user WHERE account=? AND localid<? ORDER BY localid DESC LIMIT ?",
                        new String[]{account, String.valueOf(beforeId), String.valueOf(pageSize)})
                : this.dbHolder.helper.query(
                        "SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_user WHERE account=? ORDER BY localid DESC LIMIT ?",
                        new String[]{account, String.valueOf(pageSize)});
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    ChatMessage message = new ChatMessage();
                    message.localId = query.getInt(0);
                    message.account = query.getString(1);
                    message.sendType = query.getInt(2);
                    message.msgType = query.getInt(3);
                    message.timestamp = query.getLong(4);
                    message.payload = query.getBlob(5);
                    query.getInt(6);
                    result.add(message);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            if (result.size() > 1) {
                // Ascending by local id
                java.util.Collections.sort(result, new Comparator<ChatMessage>() {
                    @Override // java.util.Comparator
                    public int compare(ChatMessage first, ChatMessage second) {
                        // Same overflow-free comparison as in getGroupMessagesPage, giving
                        // ascending localid order.
                        int firstId = first.localId;
                        int secondId = second.localId;
                        if (firstId > secondId) {
                            return 1;
                        }
                        return firstId < secondId ? -1 : 0;
                    }
                });
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Records a file being received. status and dirtype are stored as given, and oktime stays
     * empty until updateRecvFileStatus. fillid is UNIQUE, so a second insert with the same fillid
     * breaks that constraint and adds no row.
     */
    public boolean insertRecvFile(String fillid, String fname, int fsize, int dirtype, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("INSERT INTO recv_files (fname, fsize, fillid, dirtype, status) VALUES (?,?,?,?,?)", new Object[]{fname, Integer.valueOf(fsize), fillid, Integer.valueOf(dirtype), Integer.valueOf(status)});
    }

    /**
     * Send-side counterpart of insertRecvFile in send_files, with the same UNIQUE rule on fillid;
     * oktime is set later by updateSendFileStatus.
     */
    public boolean insertSendFile(String fillid, String fname, int fsize, int dirtype, int status) {
        if (!isDatabaseReady()) {
            return false;
        }
        return this.dbHolder.helper.execute("INSERT INTO send_files (fname, fsize, fillid, dirtype, status) VALUES (?,?,?,?,?)", new Object[]{fname, Integer.valueOf(fsize), fillid, Integer.valueOf(dirtype), Integer.valueOf(status)});
    }

    /**
     * Group counterpart of getUserMessages. It returns the rows with localid above minMessageId,
     * oldest first, and fills groupId from the argument because the column is not selected.
     */
    public Vector<ChatMessage> getGroupMessages(int groupId, int minMessageId) {
        final Vector<ChatMessage> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        Cursor query = this.dbHolder.helper.query("SELECT localid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_group WHERE groupid=? AND localid>? ORDER BY localid", new String[]{String.valueOf(groupId), String.valueOf(minMessageId)});
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    ChatMessage message = new ChatMessage();
                    message.localId = query.getInt(0);
                    message.account = query.getString(1);
                    message.sendType = query.getInt(2);
                    message.msgType = query.getInt(3);
                    message.timestamp = query.getLong(4);
                    message.payload = query.getBlob(5);
                    query.getInt(6);
                    message.groupId = groupId;
                    result.add(message);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Returns every cached group sorted by tribetype, or an empty vector when the database is not
     * ready or no groups are stored.
     */
    public Vector<Group> getAllOrgGroups() {
        final Vector<Group> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        Cursor query = this.dbHolder.helper.query("SELECT tribeid, tribename, tribetype, signature, icon, descx, notice, owner, manager1, manager2, manager3, userlist FROM org_group ORDER BY tribetype", null);
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    Group group = new Group();
                    group.tribeId = query.getString(0);
                    group.tribeName = query.getString(1);
                    group.tribeType = query.getString(2);
                    group.signature = query.getString(3);
                    group.icon = query.getInt(4);
                    group.descX = query.getString(5);
                    group.notice = query.getString(6);
                    group.owner = query.getString(7);
                    group.manager1 = query.getString(8);
                    group.manager2 = query.getString(9);
                    group.manager3 = query.getString(10);
                    query.getString(11);
                    result.add(group);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Returns all departments in ascending depid order, each with its stored superid, or an empty
     * vector when the database is not ready.
     */
    public Vector<DepRecord> getAllOrgDeps() {
        final Vector<DepRecord> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        Cursor query = this.dbHolder.helper.query("SELECT depid, superid, name, descx FROM org_dep ORDER BY depid", null);
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    DepRecord record = new DepRecord();
                    record.depId = query.getInt(0);
                    record.superId = query.getInt(1);
                    record.name = query.getString(2);
                    record.descX = query.getString(3);
                    result.add(record);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Returns all users ordered by depid, so members of one department are adjacent. The order
     * within a department is whatever SQLite returns.
     */
    public Vector<Contact> getAllOrgUsers() {
        final Vector<Contact> result = new Vector<>();
        if (!isDatabaseReady()) {
            return result;
        }
        Cursor query = this.dbHolder.helper.query("SELECT userid, depid, name, nick, signature, icon, image, mobile, officetel, email, sex, status FROM org_user ORDER BY depid", null);
        try {
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    Contact contact = new Contact();
                    contact.userId = query.getString(0);
                    contact.depId = query.getInt(1);
                    contact.name = query.getString(2);
                    contact.nick = query.getString(3);
                    contact.signature = query.getString(4);
                    contact.icon = query.getInt(5);
                    contact.image = query.getInt(6);
                    contact.mobile = query.getString(7);
                    contact.officetel = query.getString(8);
                    contact.email = query.getString(9);
                    contact.sex = (byte) query.getInt(10);
                    contact.status = (byte) query.getInt(11);
                    result.add(contact);
                    query.moveToNext();
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        } catch (Throwable error) {
            if (query != null) {
                query.close();
            }
            throw error;
        }
    }

    /**
     * Builds one entry per conversation: the latest one-to-one message for each account and the
     * latest group message for each groupid, merged and sorted newest first by msgtime. When the
     * database is not ready, the result is empty.
     */
    public Vector<ChatMessage> getRecentSessions() {
        final Vector<ChatMessage> result = new Vector<>();
        if (isDatabaseReady()) {
            // With a single MAX aggregate, SQLite takes the bare columns from the row holding the
            // largest localid, so each entry is that account's latest message and not a mix of
            // several rows.
            Cursor query = this.dbHolder.helper.query("SELECT MAX(localid) AS xid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_user GROUP BY account", null);
            try {
                if (query != null && query.getCount() > 0) {
                    query.moveToFirst();
                    while (!query.isAfterLast()) {
                        ChatMessage message = new ChatMessage();
                        message.localId = query.getInt(0);
                        message.account = query.getString(1);
                        message.sendType = query.getInt(2);
                        message.msgType = query.getInt(3);
                        message.timestamp = query.getLong(4);
                        message.payload = query.getBlob(5);
                        query.getInt(6);
                        result.add(message);
                        query.moveToNext();
                    }
                }
                if (query != null) {
                    query.close();
                }
            } catch (Throwable error) {
                if (query != null) {
                    query.close();
                }
                throw error;
            }
        }
        final Vector<ChatMessage> groupResult = new Vector<>();
        if (isDatabaseReady()) {
            // The same bare-column rule picks the latest row per groupid; here groupId comes from
            // that row, while entries from chat_user get no groupId assignment.
            Cursor query = this.dbHolder.helper.query("SELECT MAX(localid) AS xid, groupid, account, sendtype, msgtype, msgtime, msgbody, status FROM chat_group GROUP BY groupid", null);
            try {
                if (query != null && query.getCount() > 0) {
                    query.moveToFirst();
                    while (!query.isAfterLast()) {
                        ChatMessage message = new ChatMessage();
                        message.localId = query.getInt(0);
                        message.groupId = query.getInt(1);
                        message.account = query.getString(2);
                        message.sendType = query.getInt(3);
                        message.msgType = query.getInt(4);
                        message.timestamp = query.getLong(5);
                        message.payload = query.getBlob(6);
                        query.getInt(7);
                        groupResult.add(message);
                        query.moveToNext();
                    }
                }
                if (query != null) {
                    query.close();
                }
            } catch (Throwable error) {
                if (query != null) {
                    query.close();
                }
                throw error;
            }
        }
        // The two lists are merged before sorting so that user and group conversations interleave
        // by time.
        result.addAll(groupResult);
        // Newest message first
        java.util.Collections.sort(result, new Comparator<ChatMessage>() {
            @Override // java.util.Comparator
            public int compare(ChatMessage first, ChatMessage second) {
                // Entries are ordered by msgtime rather than localid because the two tables number
                // their rows separately. Equal times return 0, and Collections.sort is stable, so
                // those entries keep their merged order with user entries ahead of group entries.
                long firstTime = first.timestamp;
                long secondTime = second.timestamp;
                if (firstTime > secondTime) {
                    return -1;
                }
                return firstTime < secondTime ? 1 : 0;
            }
        });

        return result;
    }
}
