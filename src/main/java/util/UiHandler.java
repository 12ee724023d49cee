/*
 * Holds one static Handler bound to the main looper, for posting work to the UI thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/** The main-thread handler. */
public class UiHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
