/*
 * Entry for UserListAdapter: a type code and a name, where the name is looked up as a user only
 * when the type is 0.
 */
package app.filelist;

public class UserItem {
    public int type;
    public String name;
}
