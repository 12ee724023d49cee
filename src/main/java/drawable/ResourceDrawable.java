/*
 * Loads one drawable resource and wraps it as the only layer of a LayerDrawable, so every load
 * failure reaches the caller as an IOException.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;

/**
 * An emote picture loaded from a drawable resource (a still picture).
 */
public class ResourceDrawable extends LayerDrawable {

    public ResourceDrawable(Resources res, int id) throws IOException {
        super(new Drawable[]{load(res, id)});
    }

    /**
     * Static because it runs inside the super() argument, before the instance exists. A null
     * result and Resources.NotFoundException both end as IOException, so callers catch one type.
     */
    private static Drawable load(Resources res, int id) throws IOException {
        try {
            Drawable drawable = ResourcesCompat.getDrawable(res, id, null);
            if (drawable == null) {
                throw new IOException("no drawable " + id);
            }
            return drawable;
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
    }
}
