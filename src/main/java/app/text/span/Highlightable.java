package app.text.span;

/**
 * Marker for spans that take part in highlighting; SpanHighlighter builds on it.
 */
public interface Highlightable {
}
