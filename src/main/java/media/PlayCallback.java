/*
 * Receives the three outcomes of one VoicePlayer.play call, each with the Uri of the clip.
 */
package media;

import android.net.Uri;

/**
 * Callback of the voice player: playback of the Uri started, finished, or failed.
 */
public interface PlayCallback {
    void onStart(Uri uri);

    void onFinish(Uri uri);

    void onError(Uri uri);
}
