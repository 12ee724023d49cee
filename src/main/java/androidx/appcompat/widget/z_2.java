package androidx.appcompat.widget;

/**
 * Project helper (not AndroidX): string plus int.
 */
public class z_2 {
    public static String a(String prefix, int value) {
        return prefix + value;
    }
}
