package androidx.activity.result;

/**
 * Project helper (not AndroidX): a StringBuilder starting with the given text.
 */
public class a_2 {
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
