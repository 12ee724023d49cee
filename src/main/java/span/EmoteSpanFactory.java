/*
 * Wraps one tag string in a SpannableString and covers it with a single ImageSpan.
 */
package span;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

/**
 * Builds the text of one emote tag shown as its picture.
 */
public class EmoteSpanFactory {

    /**
     * The tag text with one image span over all of it, so the tag stays in the text while the
     * picture is shown. Without a picture the tag is left as plain text.
     */
    public static Spannable createSpan(Drawable drawable, String text) {
        SpannableString spannable = new SpannableString(text);
        if (drawable != null) {
            // ImageSpan sizes itself from the drawable's bounds, which are empty until set, so
            // this draws the picture at its intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The span is exclusive at both ends, so text typed next to the tag is not taken into
            // it.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
