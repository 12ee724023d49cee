/*
 * Holds two constant arrays of attribute ids as shared static fields, with no behaviour of their
 * own.
 */
package app.attrs;

public final class AttrIds {
    public static final int[] toolbarIds = new int[] {2130903534, 2130903828};
    public static final int[] drawerIds = new int[] {16842931, 2130903544, 2130903545, 2130903546, 2130903591, 2130903600, 2130903601};
}
