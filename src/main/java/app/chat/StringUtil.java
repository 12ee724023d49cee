/*
 * Concatenates prefix with the list's toString text: "x" with [a, b] gives "x[a, b]".
 */
package app.chat;

import java.util.ArrayList;

public final class StringUtil {
	public static String join(String prefix, ArrayList items) {
		return prefix + items;
	}
}
