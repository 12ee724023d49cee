/*
 * Passes the keyboard's send action from the panel's text field to the panel's InputListener as
 * onEnterPressed.
 */
package com.lanmetro.longdi.view;

import android.view.KeyEvent;
import android.widget.TextView;

public class PanelEditorActionListener implements TextView.OnEditorActionListener {
    public final MessageInputPanel panel;
    public PanelEditorActionListener(MessageInputPanel panel){
        this.panel = panel;
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //actionId 4 即 IME_ACTION_SEND
        if(4 == actionId){
            if(panel.inputListener != null){
                panel.inputListener.onEnterPressed();
            }
        }
        // Returning false does not consume the action, so the editor's default handling runs as
        // well.
        return false;
    }
}
