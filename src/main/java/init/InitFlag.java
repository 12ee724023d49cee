/*
 * Global flag set by NioSocketConnection's static setup; while it is true, that setup is skipped.
 */
package init;

public final class InitFlag {
    public static boolean initialized;
}
