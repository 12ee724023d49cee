/*
 * Contract for a test of whether a given Spannable matches.
 */
package app.text.span;

import android.text.Spannable;

public interface SpanMatcher {

  boolean matches(Spannable spannable);
}
