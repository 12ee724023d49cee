/*
 * Plain holder of one group row: public fields and no methods, so whatever the DAO stores is read
 * back unchanged.
 */
package model;

/**
 * One org_group row: field per column, as ChatDao fills it.
 */
public class Group {
    public String tribeId;
    public String tribeName;
    public String tribeType;
    public String signature;
    public int icon;
    public String descX;
    public String notice;
    public String owner;
    public String manager1;
    public String manager2;
    public String manager3;
}
