/*
 * Routes clicks from the message input panel's buttons by an action code fixed at construction.
 * Codes 1 to 4 switch the panel's input state, and code 5 sends a delete key press to the text
 * box. Code 0 asks for the record-audio permission and hands the result to MicPermissionCallback.
 * Codes 6, 7 and all others forward to the panel's InputListener, and do nothing when it is null.
 */
package app.filelist;

import android.view.KeyEvent;
import android.view.View;

import app.core.PermissionHelper;

import com.lanmetro.longdi.view.MessageInputPanel;

public final class MessageInputClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 7 have their own branches; negative values also reach the default branch.
     */
    public final int action;
    public final MessageInputPanel panel;

    public MessageInputClickListener(MessageInputPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // The keyboard-hidden callback runs before the permission request and whatever its
                // result; the input state changes only later, in MicPermissionCallback, once
                // permission is granted.
                MessageInputPanel.InputListener inputListener = this.panel.inputListener;
                if (inputListener != null) {
                    inputListener.onKeyboardHidden();
                }
                PermissionHelper.request(new MicPermissionCallback(this.panel), "android.permission.RECORD_AUDIO");
                return;
            // Actions 1 and 3 both lead to input state 1; action 2 leads to state 3 and action 4
            // to state 4.
            case 1:
                this.panel.setInputState(1);
                return;
            case 2:
                this.panel.setInputState(3);
                return;
            case 3:
                this.panel.setInputState(1);
                return;
            case 4:
                this.panel.setInputState(4);
                return;
            case 5:
                // simulate a delete key press in the input box
                // 67 is KeyEvent.KEYCODE_DEL, and actions 0 and 1 are ACTION_DOWN and ACTION_UP.
                // They are sent as a pair so the text box sees a full key press.
                this.panel.inputEditText.onKeyDown(67, new KeyEvent(0, 67));
                this.panel.inputEditText.onKeyUp(67, new KeyEvent(1, 67));
                return;
            case 6:
                // Actions 6 and 7 both report an enter press to the listener.
                MessageInputPanel.InputListener inputListener2 = this.panel.inputListener;
                if (inputListener2 != null) {
                    inputListener2.onEnterPressed();
                    return;
                }
                return;
            case 7:
                MessageInputPanel.InputListener inputListener3 = this.panel.inputListener;
                if (inputListener3 != null) {
                    inputListener3.onEnterPressed();
                    return;
                }
                return;
            default:
                // Any action value above 7 is the attach-image button.
                MessageInputPanel.InputListener inputListener4 = this.panel.inputListener;
                if (inputListener4 != null) {
                    inputListener4.onAttachImageClicked();
                    return;
                }
                return;
        }
    }
}
