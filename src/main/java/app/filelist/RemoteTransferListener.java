package app.filelist;

import android.net.Uri;

import config.AppConfig;
import media.PlayCallback;

/**
 * Sets the shared transfer state to 1 while running and 0 on finish or error. The adapter argument
 * is not kept.
 */
public class RemoteTransferListener implements PlayCallback {
    public RemoteTransferListener(MessageAdapter messageAdapter) {
    }

    @Override public void onStart(Uri uri) { AppConfig.instance.setTransferState(1); }
    @Override public void onFinish(Uri uri) { AppConfig.instance.setTransferState(0); }
    @Override public void onError(Uri uri) { AppConfig.instance.setTransferState(0); }
}
