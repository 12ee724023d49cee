/*
 * Wraps SQLite access to one per-user database file: exec runs plain statements, execute runs
 * statements with bound arguments, and query returns a raw cursor. Each call opens the database
 * lazily through SQLiteOpenHelper and turns a SQLException into false or null.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper on one <userId>.db file. ChatDao creates the tables itself, so onCreate and onUpgrade
 * do nothing. SQL errors are reported as false (or a null cursor), never thrown.
 */
public class ImSqliteHelper extends SQLiteOpenHelper {
    public ImSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // version drives SQLiteOpenHelper's upgrade check; because onUpgrade is empty, raising it
        // only updates the stored version and leaves the tables as they are.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean exec(String sql) {
        try {
            // Opening for writing may create the database file on the first call.
            getWritableDatabase().execSQL(sql);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    // A UNIQUE violation (fillid) also gives false: callers skip duplicates on it
    public boolean execute(String sql, Object[] args) {
        try {
            getWritableDatabase().execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public Cursor query(String sql, String[] args) {
        try {
            // The caller owns the returned cursor and must close it. A null result means the SQL
            // failed, which is different from a cursor with zero rows.
            return getReadableDatabase().rawQuery(sql, args);
        } catch (SQLException e) {
            return null;
        }
    }
}
