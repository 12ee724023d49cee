/*
 * Plain holder of one department row, with public fields and no logic.
 */
package model;

/**
 * One org_dep row: field per column, as ChatDao fills it.
 */
public class DepRecord {
    public int depId;
    public int superId;
    public String name;
    public String descX;
}
