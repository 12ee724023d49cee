/*
 * Contract for an object that adds a background-color highlight span to a Spannable and tracks
 * whether it is highlighted.
 */
package app.text.span;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;

import androidx.annotation.NonNull;

public interface SpanHighlighter extends Highlightable {

  void applyHighlight(@NonNull Spannable spannable);

  @NonNull
  BackgroundColorSpan createSpan(@NonNull SpanHighlighter highlighter);

  void setHighlighted(boolean isHighlighted);

  boolean isHighlighted();
}
