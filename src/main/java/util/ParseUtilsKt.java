/*
 * Reads JVM system properties as bounded long or int values and offers small string and object
 * helpers. The int and long getters turn mask bits into default bounds and delegate to
 * parseLongProperty, which parses the text as a decimal long itself, checks it against the range
 * and throws IllegalStateException on bad text or an out-of-range value.
 */
package util;

import kotlin.ranges.IntRange;

public class ParseUtilsKt {
    /**
     * Reads a system property, or returns null if access to it is denied.
     */
    public static final String getSystemProperty(final String name) {
        try {
            return java.lang.System.getProperty(name);
        } catch (final SecurityException e) {
            return null;
        }
    }

    public static int getIntProperty(String name, int defaultValue, int min,
                                     int max, int $mask_version, Object $this) {
        // Mask bit 4 replaces min with 1 and bit 8 replaces max with Integer.MAX_VALUE; mask 12
        // gives the range 1..Integer.MAX_VALUE.
        long divisor = ($mask_version & 4) != 0 ? 1 : min;
        return (int)parseLongProperty(name, defaultValue, divisor, ($mask_version & 8) != 0 ? Integer.MAX_VALUE : max);
    }

    public static long getLongProperty(String name, long defaultValue, long min, long max, int $mask_version, Object $this) {
        return parseLongProperty(name, defaultValue, ($mask_version & 4) != 0 ? 1 : min, ($mask_version & 8) != 0 ? Long.MAX_VALUE : max);
    }

    public static long parseLongProperty(String name, long defaultValue, long min, long max) {
        String value = getSystemProperty(name);
        long result;
        // An absent or unreadable property yields defaultValue without any range check.
        if (value != null) {
            // Parse the value as a decimal long, yielding null when it is not one
            checkRadix(10);
            Long lngVal = null;
            int length = value.length();
            parse:
            if (length != 0) {
                int index = 0;
                boolean isNegative = false;
                long limit = -Long.MAX_VALUE;
                char firstChar = value.charAt(0);
                if (firstChar < '0') {
                    // A lone sign, or a first character below '0' other than '+' or '-', leaves
                    // lngVal null; an empty string does too.
                    if (length == 1) break parse;
                    index = 1;
                    if (firstChar == '-') {
                        isNegative = true;
                        limit = Long.MIN_VALUE;
                    } else if (firstChar != '+') {
                        break parse;
                    }
                }
                // -Long.MAX_VALUE / 36
                long limitForMaxRadix = -256204778801521550L;
                long limitBeforeMul = limitForMaxRadix;
                // Digits are accumulated as a negative number so that Long.MIN_VALUE, which has no
                // positive counterpart, can be parsed.
                long parsed = 0L;
                for (; index < length; index++) {
                    int digit = Character.digit((int) value.charAt(index), 10);
                    if (digit < 0) break parse;
                    // The loose radix-36 bound is replaced by limit / 10 the first time parsed
                    // passes it; passing that exact bound too means the next multiply would
                    // overflow.
                    if (parsed < limitBeforeMul) {
                        if (limitBeforeMul != limitForMaxRadix) break parse;
                        limitBeforeMul = limit / 10;
                        if (parsed < limitBeforeMul) break parse;
                    }
                    parsed *= 10;
                    // Catches overflow from adding the digit: for '9223372036854775808' parsed
                    // reaches -9223372036854775800, which is below -Long.MAX_VALUE + 8, so parsing
                    // stops.
                    if (parsed < limit + digit) break parse;
                    parsed -= digit;
                }
                // Negated for a positive sign, so '-9223372036854775808' becomes Long.MIN_VALUE
                // while its positive form fails above.
                lngVal = isNegative ? parsed : -parsed;
            }
            if (lngVal == null) {
                String message = "System property '" + name + "' has unrecognized value '" + value + "'";
                throw new IllegalStateException(message.toString());
            }
            result = lngVal.longValue();
            // Both bounds are inclusive; with min 1, the value '0' throws.
            if (min <= result && result <= max) {
                return result;
            }

            String message = "System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + result + "'";
            throw new IllegalStateException(message.toString());

        }
        return defaultValue;
    }

    public static final int checkRadix(final int radix) {
        if (!(2 <= radix && radix <= 36)) {
            String message = "radix " + radix + " was not in valid range " + new IntRange(2, 36);
            throw new IllegalArgumentException(message);
        }
        return radix;
    }

    public static boolean charEquals(char me, char other, boolean ignoreCase) {
        if (ignoreCase) {
            // Matches if the characters agree as they stand or after mapping both to upper case or
            // both to lower case.
            return me == other || Character.toUpperCase(me) == Character.toUpperCase(other) || Character.toLowerCase(me) == Character.toLowerCase(other);
        } else {
            return me == other;
        }
    }

    public static final String getSimpleClassName(Object $this) {
        return $this.getClass().getSimpleName();
    }

    public static final String identityHex(Object $this) {
        return Integer.toHexString(System.identityHashCode($this));
    }
    public static boolean isNullOrEmpty(CharSequence object) {
        return object == null || object.length() == 0;
    }

    public static boolean hasRequestBody(String method) {
        // The comparison is case-sensitive, so only the exact strings GET and HEAD count as having
        // no body.
        return !method.equals("GET") && !method.equals("HEAD");
    }
}
