/*
 * Computes where and how a collapsing view draws its title at any point between an expanded and a
 * collapsed state. Callers set the two bounds, sizes, colors, gravities and typefaces. recalculate
 * then lays out the text at each end size to fix the expanded and collapsed anchor points.
 * setExpansionFraction or interpolate blends position, size, color, letter spacing and shadow for
 * the current fraction. The results are left in public fields such as currentBounds, currentLeft,
 * currentTop, textPaint and textLayout.
 */
package app.widget;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.resources.CancelableFontCallback;
import androidx.core.text.TextDirectionHeuristicsCompat;

import java.util.Objects;

/** 在展开与折叠两种状态之间计算并插值标题文字的位置、字号和颜色。 */
public final class CollapsingTextHelper {

    /**
     * Eases the fraction for the bounds and anchor positions; null means linear.
     */
    public TimeInterpolator positionInterpolator;
    /**
     * Eases the fraction used for the text size; null means linear.
     */
    public TimeInterpolator textSizeInterpolator;

    public final View view;

    public Typeface collapsedTypeface;
    public Typeface expandedTypeface;
    /**
     * Typeface applied by the last layout. It is compared by identity to decide whether a relayout
     * is needed.
     */
    public Typeface currentTypeface;

    public ColorStateList collapsedColor;
    public ColorStateList expandedColor;

    /**
     * Kept within 0 to 1, where 0 is fully expanded and 1 fully collapsed.
     */
    public float expandedFraction;

    /**
     * Both sizes start at 15; while they are equal, calculateTextLayout always takes its collapsed
     * branch.
     */
    public float expandedTextSize = 15;
    public float collapsedTextSize = 15;

    public final TextPaint textPaint;
    /**
     * Separate paint for measuring, copied from textPaint at construction, so measuring does not
     * disturb the drawing paint's size and typeface.
     */
    public final TextPaint measurePaint;

    /**
     * Anchor of the text at fraction 0, set by recalculate from expandedBounds and
     * expandedGravity.
     */
    public float expandedTop;
    public float expandedLeft;
    /**
     * Anchor at the current fraction, set by interpolate.
     */
    public float currentTop;
    public float currentLeft;

    public float letterSpacing;
    /**
     * Drawable state used to pick colors from the ColorStateLists; null means their default colors
     * are used.
     */
    public int[] stateIndices;
    public final Rect expandedBounds;
    public final Rect collapsedBounds;
    /**
     * Bounds at the current fraction, blended edge by edge between the expanded and collapsed
     * rectangles.
     */
    public final RectF currentBounds;

    public float collapsedTop;
    public float collapsedLeft;
    /**
     * Single-line layout from the last rebuild; displayedText holds its text, which may be
     * ellipsized.
     */
    public StaticLayout textLayout;
    public CharSequence ellipsizedText;
    public boolean isRtl;

    public CharSequence text;
    public CharSequence displayedText;

    /**
     * True only when both bounds have positive width and height; set by updateCanDraw.
     */
    public boolean canDraw;
    /**
     * Forces the next layout to be rebuilt; cleared once a layout with positive width is computed.
     */
    public boolean boundsChanged;

    /**
     * Size of the last built layout, either collapsedTextSize or expandedTextSize; sizes in
     * between are carried by scale instead.
     */
    public float currentTextSize;
    /**
     * Ratio of the requested size to expandedTextSize when the request lies between the two ends,
     * and 1 at either end.
     */
    public float scale;
    public Bitmap fadeBitmap;
    /**
     * Set by interpolate: the expanded factor goes from 1 to 0 and the collapsed one from 0 to 1
     * as the fraction rises.
     */
    public float expandedFadeFraction;
    public float collapsedFadeFraction;

    /**
     * Pending font load; setTypefaces cancels it before applying a typeface directly.
     */
    public CancelableFontCallback textFontHandle;

    /**
     * Both gravities default to vertical centering with no horizontal bit, which the position
     * switches treat as left.
     */
    public int collapsedGravity = Gravity.CENTER_VERTICAL;
    public int expandedGravity = Gravity.CENTER_VERTICAL;

    /**
     * Shadow values reached at fraction 1; at fraction 0 the shadow has zero radius and offset.
     */
    public float shadowRadius;
    public float shadowDx;
    public float shadowDy;
    public ColorStateList shadowColor;

    public CollapsingTextHelper(final View view) {
        this.view = view;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // Copies textPaint's flags, so both paints draw with anti-aliasing and subpixel text.
        measurePaint = new TextPaint(textPaint);
        expandedBounds = new Rect();
        collapsedBounds = new Rect();
        currentBounds = new RectF();
    }

    /**
     * Compares each edge exactly; a rect (0,0,10,5) equals left 0, top 0, right 10, bottom 5.
     */
    public static boolean rectEquals(
        final Rect r, final int left, final int top, final int right,
        final int bottom) {
        return r.left == left && r.top == top && r.right == right
            && r.bottom == bottom;
    }

    /**
     * With a null interpolator the fraction is used as is; from 10 to 20 at 0.25 gives 12.5.
     */
    public static float lerp(
        final float startValue, final float endValue, final float fraction,
        final TimeInterpolator interpolator) {
        return AnimationUtils.lerp(startValue, endValue,
            interpolator != null ? interpolator.getInterpolation(fraction)
                : fraction);
    }

    /**
     * Blends each channel linearly and truncates: opaque black and opaque white at 0.5 give 127 in
     * each color channel, with alpha 255.
     */
    public static int blendColors(
        final int color1, final int color2, final float ratio) {
        final float inverseRatio = 1 - ratio;
        final float a = Color.alpha(color1) * inverseRatio
            + Color.alpha(color2) * ratio;
        final float r = Color.red(color1) * inverseRatio
            + Color.red(color2) * ratio;
        final float g = Color.green(color1) * inverseRatio
            + Color.green(color2) * ratio;
        final float b = Color.blue(color1) * inverseRatio
            + Color.blue(color2) * ratio;
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    public int getCurrentExpandedTextColor() {
        return getColorFor(expandedColor);
    }

    /**
     * A null list gives transparent. With stateIndices set, the color for that state is used, or 0
     * when no state matches.
     */
    public final int getColorFor(final ColorStateList textColor) {
        if (textColor == null) {
            return Color.TRANSPARENT;
        }

        if (stateIndices != null) {
            return textColor.getColorForState(stateIndices, 0);
        }

        return textColor.getDefaultColor();
    }

    public void updateCanDraw() {
        canDraw = expandedBounds.width() > 0 && expandedBounds.height() > 0
            && collapsedBounds.width() > 0
            && collapsedBounds.height() > 0;
    }

    /**
     * The identity check avoids a relayout when the same list is set again.
     */
    public void setExpandedTextColor(final ColorStateList textColor) {
        if (expandedColor != textColor) {
            expandedColor = textColor;
            recalculate();
        }
    }

    public void setExpandedTextGravity(final int gravity) {
        if (expandedGravity != gravity) {
            expandedGravity = gravity;
            recalculate();
        }
    }

    public void setExpansionFraction(final float f) {
        // Clamps to 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0; an unchanged value skips the
        // interpolation.
        final float fraction = f < 0 ? 0 : f > 1 ? 1 : f;
        if (fraction != expandedFraction) {
            expandedFraction = fraction;
            interpolate(fraction);
        }
    }

    public final boolean isRtl(final CharSequence text) {
        // The view's layout direction only picks the fallback; the first strong character in the
        // text decides, and text with none follows the view.
        return (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
            ? TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL
            : TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR)
            .isRtl(text, 0, text.length());
    }

    /**
     * Rebuilds the layout only when calculateTextLayout finds a change, then schedules a redraw.
     */
    public final void setInterpolatedTextSize(final float textSize) {
        calculateTextLayout(textSize);
        view.postInvalidateOnAnimation();
    }

    /**
     * Builds layouts only at collapsedTextSize or expandedTextSize, never at sizes in between. A
     * request between the two keeps the expanded layout and records the ratio in scale. Returns at
     * once when there is no text.
     */
    public final void calculateTextLayout(final float textSize) {
        if (text == null) {
            return;
        }

        final float collapsedWidth = collapsedBounds.width();
        final float expandedWidth = expandedBounds.width();

        float availableWidth = collapsedWidth;
        final float newTextSize;
        boolean updateDrawText;
        // Sizes within 0.001 of the collapsed size snap to it; 12.0004 against 12 counts as
        // collapsed.
        if (isClose(textSize, collapsedTextSize)) {
            newTextSize = collapsedTextSize;
            scale = 1f;
            if (currentTypeface != collapsedTypeface) {
                currentTypeface = collapsedTypeface;
                updateDrawText = true;
            } else {
                updateDrawText = false;
            }
        } else {
            newTextSize = expandedTextSize;
            if (currentTypeface != expandedTypeface) {
                currentTypeface = expandedTypeface;
                updateDrawText = true;
            } else {
                updateDrawText = false;
            }
            if (isClose(textSize, expandedTextSize)) {
                scale = 1f;
            } else {
                // A requested 14 against an expanded 16 gives scale 0.875, while the layout stays
                // at 16.
                scale = textSize / expandedTextSize;
            }

            final float textSizeRatio = collapsedTextSize / expandedTextSize;

            // Example: collapsed 12 and expanded 16 give a ratio of 0.75. An expanded width of 200
            // scales to 150, and against a collapsed width of 120 the width becomes min(160, 200)
            // = 160.
            final float scaledDownWidth = expandedWidth * textSizeRatio;
            // If the expanded width shrunk to the collapsed size would overflow the collapsed
            // bounds, the width is capped at the collapsed width scaled back up, and never beyond
            // the expanded width.
            if (scaledDownWidth > collapsedWidth) {
                availableWidth =
                    Math.min(collapsedWidth / textSizeRatio, expandedWidth);
            } else {
                availableWidth = expandedWidth;
            }
        }

        // A zero or negative width leaves the cached size and boundsChanged untouched, so a later
        // call with real bounds still rebuilds.
        if (availableWidth > 0) {
            updateDrawText = currentTextSize != newTextSize || boundsChanged || updateDrawText;
            currentTextSize = newTextSize;
            boundsChanged = false;
        }

        // Rebuilds on the first call or when the size, typeface or bounds changed; otherwise the
        // previous layout and text are kept.
        if (displayedText == null || updateDrawText) {
            textPaint.setTextSize(currentTextSize);
            textPaint.setTypeface(currentTypeface);
            // Linear text is on only when scale is not 1, that is, between the two end sizes.
            textPaint.setLinearText(scale != 1f);
            isRtl = isRtl(text);

            final StaticLayout layout =
                Objects.requireNonNull(createStaticLayout((int) availableWidth));
            textLayout = layout;
            displayedText = layout.getText();
        }
    }

    /** 构建单行、末尾省略的文字布局；构建失败时返回 null。 */
    private StaticLayout createStaticLayout(final int availableWidth) {
        StaticLayout layout;
        try {
            final StaticLayoutBuilderCompat builder =
                new StaticLayoutBuilderCompat(text, textPaint, availableWidth);
            builder.ellipsize = TextUtils.TruncateAt.END;
            builder.isRtl = isRtl;
            builder.alignment = Layout.Alignment.ALIGN_NORMAL;
            builder.includePad = false;
            builder.maxLines = 1;
            layout = builder.build();
        } catch (StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException e) {
            Log.e("CollapsingTextHelper", e.getCause().getMessage(), e);
            layout = null;
        }
        return layout;
    }

    /**
     * Absolute difference under 0.001: 15 and 15.0009 are close, while 15 and 15.002 are not.
     */
    private static boolean isClose(final float lastValue, final float currentValue) {
        return Math.abs(lastValue - currentValue) < 0.001f;
    }

    /**
     * Does nothing until the view has a positive size. It lays out at each end size to place that
     * state's anchor, then restores the size in use before and reapplies the current fraction.
     */
    public void recalculate() {
        if (view.getHeight() > 0 && view.getWidth() > 0) {
            // Saved because the two end-size layouts below overwrite currentTextSize; it is
            // restored at the end.
            final float existingCurrentTextSize = currentTextSize;
            // Expanded positions are computed from the layout built at the expanded size.
            calculateTextLayout(expandedTextSize);

            if (displayedText != null && textLayout != null) {
                // Ellipsized to the layout width, so the horizontal anchor uses the width of the
                // text as it will show.
                ellipsizedText =
                    TextUtils.ellipsize(
                        displayedText,
                        textPaint,
                        textLayout.getWidth(),
                        TextUtils.TruncateAt.END);
            }
            final float ellipsizedTextWidth =
                ellipsizedText != null ? textPaint.measureText(
                    ellipsizedText, 0, ellipsizedText.length()) : 0;
            // Relative gravities such as start resolve to left or right from the text's own
            // direction, not the view's.
            final int absGravity =
                Gravity.getAbsoluteGravity(expandedGravity, isRtl ? 1 : 0);
            switch (absGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    // Ascent is negative, so the text's top sits one ascent above the bottom edge.
                    expandedTop = expandedBounds.bottom + textPaint.ascent();
                    break;
                case Gravity.TOP:
                    expandedTop = expandedBounds.top;
                    break;
                case Gravity.CENTER_VERTICAL:
                default:
                    // Ascent -12 and descent 4 give a height of 16, so the top is 8 above the
                    // center.
                    float textHeight = textPaint.descent() - textPaint.ascent();
                    expandedTop = expandedBounds.centerY() - textHeight / 2;
            }
            switch (absGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    // Right gravity puts the end of the ellipsized text on the right edge.
                    expandedLeft =
                        expandedBounds.right - (ellipsizedTextWidth);
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    expandedLeft =
                        expandedBounds.centerX()
                            - ((ellipsizedTextWidth) / 2);
                    break;
                case Gravity.LEFT:
                default:
                    expandedLeft = expandedBounds.left;
            }

            // Collapsed positions are computed from the layout built at the collapsed size.
            calculateTextLayout(collapsedTextSize);
            // Here width holds the layout's height and height holds the text's measured width, and
            // the switches below use them that way.
            float width = textLayout != null ? textLayout.getHeight() : 0;
            float height =
                displayedText != null
                    ? textPaint.measureText(displayedText, 0, displayedText.length())
                    : 0;
            float maxWidth = textLayout != null ? textLayout.getLineLeft(0) : 0;
            int collapsedAbsGravity =
                Gravity.getAbsoluteGravity(collapsedGravity, isRtl ? 1 : 0);
            switch (collapsedAbsGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    // Bottom gravity ends the layout one descent below the bottom edge: bottom
                    // 100, layout height 20 and descent 5 give a top of 85.
                    collapsedTop = collapsedBounds.bottom - width + textPaint.descent();
                    break;
                case Gravity.TOP:
                    collapsedTop = collapsedBounds.top;
                    break;
                case Gravity.CENTER_VERTICAL:
                default:
                    collapsedTop = collapsedBounds.centerY() - width / 2;
                    break;
            }
            switch (collapsedAbsGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    // Right gravity puts the end of the measured text on the right edge.
                    collapsedLeft = collapsedBounds.right - height;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    collapsedLeft = collapsedBounds.centerX() - height / 2;
                    break;
                case Gravity.LEFT:
                default:
                    collapsedLeft = collapsedBounds.left;
                    break;
            }

            // Any cached fade bitmap is freed and cleared whenever the positions are recalculated.
            if (fadeBitmap != null) {
                fadeBitmap.recycle();
                fadeBitmap = null;
            }

            // Restores the layout for the size in use before the two end-size layouts.
            calculateTextLayout(existingCurrentTextSize);

            view.postInvalidateOnAnimation();

            // Calling interpolate directly skips the unchanged-value check in
            // setExpansionFraction, so the new anchors are always applied.
            interpolate(expandedFraction);
        }
    }

    /**
     * Blends every drawn property between the expanded value at 0 and the collapsed value at 1.
     * Positions use positionInterpolator, the size uses textSizeInterpolator, and the fades and
     * letter spacing use a fast-out-slow-in curve.
     */
    public final void interpolate(final float expandedFraction) {
        currentBounds.left =
            lerp(expandedBounds.left, collapsedBounds.left, expandedFraction, positionInterpolator);
        currentBounds.top =
            lerp(expandedTop, collapsedTop, expandedFraction, positionInterpolator);
        currentBounds.right =
            lerp(
                expandedBounds.right, collapsedBounds.right, expandedFraction, positionInterpolator);
        currentBounds.bottom =
            lerp(
                expandedBounds.bottom, collapsedBounds.bottom, expandedFraction, positionInterpolator);

        currentLeft =
            lerp(expandedLeft, collapsedLeft, expandedFraction, positionInterpolator);
        currentTop = lerp(expandedTop, collapsedTop, expandedFraction, positionInterpolator);
        // With expanded 16, collapsed 12 and no interpolator, fraction 0.5 requests 14, which
        // keeps the layout at 16 with scale 0.875.
        setInterpolatedTextSize(
            lerp(expandedTextSize, collapsedTextSize, expandedFraction, textSizeInterpolator));

        collapsedFadeFraction =
            1
                - lerp(0, 1, (1 - expandedFraction), AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR);
        view.postInvalidateOnAnimation();
        expandedFadeFraction =
            lerp(1, 0, expandedFraction, AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR);
        view.postInvalidateOnAnimation();

        // When both lists are the same object, the expanded color is used without blending.
        if (expandedColor != collapsedColor) {
            textPaint.setColor(
                blendColors(getCurrentExpandedTextColor(), getColorFor(collapsedColor), expandedFraction));
        } else {
            textPaint.setColor(getCurrentExpandedTextColor());
        }

        // Letter spacing grows from 0 when expanded to letterSpacing when collapsed.
        if (letterSpacing != 0) {
            textPaint.setLetterSpacing(
                lerp(0, letterSpacing, expandedFraction, AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR));
        } else {
            textPaint.setLetterSpacing(0);
        }

        // The shadow grows from none at fraction 0 to the full shadow at 1. Its color blends from
        // transparent, since getColorFor(null) returns Color.TRANSPARENT.
        textPaint.setShadowLayer(
            lerp(0, shadowRadius, expandedFraction, null),
            lerp(0, shadowDx, expandedFraction, null),
            lerp(0, shadowDy, expandedFraction, null),
            blendColors(
                getColorFor(null),
                getColorFor(shadowColor),
                expandedFraction));

        view.postInvalidateOnAnimation();
    }

    /**
     * Uses the expanded size and typeface. Ascent is negative, so the result is positive.
     */
    public float getExpandedTextHeight() {
        measurePaint.setTextSize(expandedTextSize);
        measurePaint.setTypeface(expandedTypeface);
        measurePaint.setLetterSpacing(letterSpacing);
        return -measurePaint.ascent();
    }

    /**
     * Width of the whole text, not ellipsized, at the collapsed size and typeface; 0 when there is
     * no text.
     */
    public float measureTextWidth() {
        if (text == null) {
            return 0;
        }
        measurePaint.setTextSize(collapsedTextSize);
        measurePaint.setTypeface(collapsedTypeface);
        measurePaint.setLetterSpacing(letterSpacing);
        return (measurePaint.measureText(text, 0, text.length()));
    }

    /**
     * Applies one typeface to both states after cancelling any pending font load, and recalculates
     * only when either state actually changed.
     */
    public void setTypefaces(final Typeface typeface) {
        boolean typefaceChanged = false;

        if (textFontHandle != null) {
            textFontHandle.cancel();
        }
        if (collapsedTypeface != typeface) {
            collapsedTypeface = typeface;
            typefaceChanged = true;
        }
        if (expandedTypeface != typeface) {
            expandedTypeface = typeface;
            typefaceChanged = true;
        }
        if (typefaceChanged) {
            recalculate();
        }
    }

}
