package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

/**
 * Helper for accessing color state lists with backward compatibility.
 */
@SuppressLint("RestrictedAPI")
public final class ColorStateListCompat {
    /**
     * One TypedValue per thread is reused so lookups do not allocate each time.
     */
    public static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    /**
     * Weak keys let a Context be collected along with its cached lists, which are keyed by
     * resource id.
     */
    public static final WeakHashMap<Context, SparseArray<CachedColorStateList>> CACHE = new WeakHashMap<>(0);
    /**
     * WeakHashMap and SparseArray are not thread-safe, so every cache access holds this lock.
     */
    public static final Object CACHE_LOCK = new Object();

    /**
     * Retrieve a {@link ColorStateList} from a resource, even on platform versions that would
     * not inflate the resource as a color state list.
     */
    public static ColorStateList loadColorStateList(Context context, int resId) {
        // From API 23 the platform handles this directly and the cache is never used.
        if (Build.VERSION.SDK_INT >= 23)
            return context.getColorStateList(resId);

        // A miss here also covers an entry dropped because the configuration changed.
        ColorStateList csl = get(context, resId);
        if (csl != null) {
            return csl;
        }

        csl = getColorStateListFromInflatedColor(context, resId);

        if (csl != null) {
            addColorStateListToCache(context, resId, csl);
            return csl;
        }

        // The resource could not be inflated here, so leave it to the framework.
        return Build.VERSION.SDK_INT >= 23 ? context.getColorStateList(resId) : context.getResources().getColorStateList(resId);
    }

    private static ColorStateList get(Context context, int resId) {
        synchronized (CACHE_LOCK) {
            final SparseArray<CachedColorStateList> entries = CACHE.get(context);
            if (entries != null && entries.size() > 0) {
                final CachedColorStateList cachedCsl = entries.get(resId);
                if (cachedCsl != null) {
                    // If the cached ColorStateList's configuration does not match the
                    // requested configuration, purge it and return null so that it will be
                    // recreated.
                    if (cachedCsl.configuration.equals(context.getResources().getConfiguration())) {
                        return cachedCsl.colorStateList;
                    }
                    entries.remove(resId);
                }
            }
        }
        return null;
    }

    private static void addColorStateListToCache(Context context, int resId, ColorStateList
            csl) {
        synchronized (CACHE_LOCK) {
            SparseArray<CachedColorStateList> entries = CACHE.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                CACHE.put(context, entries);
            }
            // Stores the configuration in effect now; get() drops the entry once the context's
            // configuration no longer equals it.
            entries.append(resId, new CachedColorStateList(
                    csl, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getColorStateListFromInflatedColor(Context context, int resId) {
        final Resources resources = context.getResources();
        TypedValue value = TYPED_VALUE.get();
        if (value == null) {
            value = new TypedValue();
            TYPED_VALUE.set(value);
        }
        // Passing true follows resource references to the final value before the type check.
        resources.getValue(resId, value, true);

        if (isColorInt(value)) {
            // The resource is a color int, not a color state list
            return null;
        }

        // XML file, so inflate as a ColorStateList, resolving any theme attributes
        ColorStateList stateList = null;
        Resources r = context.getResources();
        XmlResourceParser xmlParser = r.getXml(resId);
        // A failed inflation is logged and yields null, so nothing is cached and the framework
        // loader is used instead.
        try { stateList = androidx.core.content.res.ColorStateListInflaterCompat.createFromXml(r, xmlParser, context.getTheme()); }
        catch (Exception e) { android.util.Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e); }
        return stateList;
    }

    /**
     * Returns true if the value type falls into the range of color int values.
     *
     * @param value the TypedValue to check.
     * @return true if the value is a simple color and should be inflated as such
     */
    private static boolean isColorInt(TypedValue value) {
        // 28..31 is TypedValue.TYPE_FIRST_COLOR_INT through TYPE_LAST_COLOR_INT.
        return 28 <= value.type && value.type <= 31;
    }

    public static class CachedColorStateList {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public CachedColorStateList(ColorStateList csl, Configuration config) {
            colorStateList = csl;
            configuration = config;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
