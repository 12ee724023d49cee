/*
 * Plain holder of one contact row; only getDisplayName has any logic.
 */
package model;

/**
 * One org_user row: field per column, as ChatDao fills it.
 */
public class Contact {
    public String userId;
    public int depId;
    public String name;
    public String nick;
    public String signature;
    public int icon;
    public int image;
    public String mobile;
    public String officetel;
    public String email;
    public byte sex;
    public byte status;

    /**
     * The nick when one is set, otherwise the name.
     */
    public String getDisplayName() {
        // An empty nick counts as unset as well. The result is null when both nick and name are
        // missing.
        return this.nick != null && !this.nick.isEmpty() ? this.nick : this.name;
    }
}
