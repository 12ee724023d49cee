/*
 * Plain holder pairing a ready flag with its database helper.
 */
package db;

/**
 * The open per-user database of ChatDao: ready and helper are set and cleared together by
 * ChatDao.openDatabase.
 */
public class DbHolder {
    public boolean ready;
    public ImSqliteHelper helper;
}
