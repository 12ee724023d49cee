/*
 * Plain mutable record for one recent-conversation row, read field by field when RecentAdapter
 * binds it.
 */
package app.filelist;

public class RecentMessage
{
    public int groupId;
    public String name;
    public String text;
    public int msgType;
    public long time;
    public int unreadCount;
    public byte[] content;
    public String account;
    public int avatarRes;
}
