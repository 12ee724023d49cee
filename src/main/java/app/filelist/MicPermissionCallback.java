/*
 * Receives the outcome of the microphone permission request made from the input panel. Granting
 * switches the panel to input state 2 only when the shared config allows recording. Denial and a
 * rationale request both show the same needs-microphone dialog on the panel.
 */
package app.filelist;

import config.AppConfig;
import app.core.PermissionHelper;

import com.lanmetro.longdi.R;
import com.lanmetro.longdi.view.MessageInputPanel;

public class MicPermissionCallback implements PermissionHelper.ListenerHolder {

    public final MessageInputPanel panel;

    public MicPermissionCallback(MessageInputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onPermissionGranted() {
        // If the config refuses recording, a granted permission leaves the panel as it is.
        if (AppConfig.INSTANCE.canRecordAudio()) {
            this.panel.setInputState(2);
        }
    }

    @Override
    public void onPermissionDenied() {
        MessageInputPanel.showPermissionDialog(this.panel, this.panel.getContext().getString(R.string.perm_needmicrophone));
    }

    @Override
    public void onPermissionRationale() {
        MessageInputPanel.showPermissionDialog(this.panel, this.panel.getContext().getString(R.string.perm_needmicrophone));
    }
}
