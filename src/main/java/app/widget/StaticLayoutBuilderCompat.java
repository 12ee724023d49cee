/*
 * Callers set the public fields ellipsize, isRtl, alignment, includePad and maxLines, then call
 * build. build uses StaticLayout.Builder on API 23 and later and the plain constructor before
 * that, and turns platform runtime errors into a checked exception.
 */
package app.widget;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

/** 按给定宽度、对齐、方向和行数构建 StaticLayout；单行时先在末尾省略。 */
public final class StaticLayoutBuilderCompat {

    public final CharSequence text;
    public final TextPaint paint;
    public final int width;

    public TextUtils.TruncateAt ellipsize;
    public boolean isRtl;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public boolean includePad = true;
    public int maxLines = Integer.MAX_VALUE;

    public StaticLayoutBuilderCompat(final CharSequence text, final TextPaint paint, final int width) {
        this.text = text;
        this.paint = paint;
        this.width = width;
    }

    /**
     * A negative width counts as 0. Any failure of the platform builder is wrapped, so the cause is
     * never null.
     */
    public StaticLayout build() throws StaticLayoutBuilderCompatException {
        final int availableWidth = Math.max(0, width);
        CharSequence textToDraw = text;
        if (maxLines == 1 && ellipsize != null) {
            // Ellipsizing the text up front for a single line makes the cut happen below API 23
            // too, where the constructor takes no ellipsize or line limit.
            textToDraw = TextUtils.ellipsize(textToDraw, paint, availableWidth, ellipsize);
        }
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                final StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length(), paint, availableWidth);
                builder.setAlignment(alignment);
                builder.setIncludePad(includePad);
                // isRtl picks a fixed direction; the characters of the text do not choose it.
                builder.setTextDirection(isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
                if (ellipsize != null) {
                    builder.setEllipsize(ellipsize);
                }
                // maxLines defaults to Integer.MAX_VALUE, which sets no practical limit.
                builder.setMaxLines(maxLines);
                return builder.build();
            }
            // Below API 23, isRtl, maxLines and ellipsize beyond the single-line cut are not
            // applied; line spacing is multiplier 1 with 0 extra.
            return new StaticLayout(textToDraw, paint, availableWidth, alignment, 1f, 0f, includePad);
        } catch (RuntimeException e) {
            throw new StaticLayoutBuilderCompatException(e);
        }
    }

    public static class StaticLayoutBuilderCompatException extends Exception {
        public StaticLayoutBuilderCompatException(final Throwable cause) {
            // The cause's message is appended as is, so a cause without one yields text ending in
            // "null".
            super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
        }
    }
}
