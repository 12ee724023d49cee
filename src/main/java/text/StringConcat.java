package text;

/**
 * Appends two strings to a builder and returns the builder's text.
 */
public class StringConcat {
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
