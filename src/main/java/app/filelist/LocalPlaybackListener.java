/*
 * Bridges a media player's callbacks to the shared playback state in AppConfig; every callback
 * ignores its Uri.
 */
package app.filelist;

import android.net.Uri;

import config.AppConfig;
import media.PlayCallback;

/**
 * Sets the shared playback state to 1 while running and 0 on finish or error. The adapter argument
 * is not kept.
 */
public class LocalPlaybackListener implements PlayCallback {
    public LocalPlaybackListener(MessageAdapter messageAdapter) {
    }

    @Override public void onStart(Uri uri) { AppConfig.INSTANCE.setPlaybackState(1); }
    @Override public void onFinish(Uri uri) { AppConfig.INSTANCE.setPlaybackState(0); }
    /**
     * An error resets the state just as a finish does, so a failed play never leaves it at 1.
     */
    @Override public void onError(Uri uri) { AppConfig.INSTANCE.setPlaybackState(0); }
}
