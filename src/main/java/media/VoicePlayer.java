/*
 * Keeps at most one MediaPlayer in player. play() cancels the previous one, prepares the new one
 * synchronously and reports through PlayCallback. Each finish or error releases only its own
 * player.
 */
package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * The voice player: plays one local clip at a time and tells its callback when playback starts,
 * finishes or fails.
 */
public class VoicePlayer {
    private MediaPlayer player;

    /**
     * Holds the shared instance, which the class loader creates on the first use of Holder.
     */
    public static class Holder {
        public static final VoicePlayer INSTANCE = new VoicePlayer();
    }

    /** Plays the clip at uri, stopping any clip still playing. */
    public void play(Context context, final Uri uri, final PlayCallback callback) {
        cancel();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                // release(p) clears player only if p is still the current one. A completion from a
                // clip that was already replaced therefore leaves the new one in place.
                release(p);
                callback.onFinish(uri);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                release(p);
                callback.onError(uri);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onFinish.
                return true;
            }
        });
        try {
            mp.setDataSource(context, uri);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            release(mp);
            callback.onError(uri);
            return;
        }
        callback.onStart(uri);
    }

    /** Stops the clip that is playing, if any. */
    public void cancel() {
        if (player != null) {
            player.stop();
            release(player);
        }
    }

    /** Frees the player (the chat pages call it when they close). */
    public void release() {
        cancel();
    }

    private void release(MediaPlayer p) {
        p.release();
        if (player == p) {
            player = null;
        }
    }
}
