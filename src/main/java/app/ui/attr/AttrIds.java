package app.ui.attr;

/** Attribute ids of a styleable, in index order. */
public final class AttrIds {
    public static final int[] attrIds;
    static {
        // Order is significant: each position is the index used when reading a TypedArray obtained
        // with this array.
        attrIds = new int[] {
            16842948, 16842987, 16842993, 2130903400, 2130903401, 2130903402, 2130903403,
            2130903404, 2130903543, 2130903766, 2130903807, 2130903814
        };
    };
}
