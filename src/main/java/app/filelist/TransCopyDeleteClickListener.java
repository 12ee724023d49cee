/*
 * Handles clicks on a popup's buttons. Each click dismisses the popup and then posts an event code
 * to the shared config, chosen by the action given at construction. Action 0 posts 56, action 1
 * posts 55, and any other value posts 54.
 */
package app.filelist;

import android.view.View;

import config.AppConfig;

import com.lanmetro.longdi.view.CustPopTransCopyDelete;

public final class TransCopyDeleteClickListener implements View.OnClickListener {
    public final int action;
    public final CustPopTransCopyDelete popup;

    public TransCopyDeleteClickListener(CustPopTransCopyDelete popup, int action) {
        this.action = action;
        this.popup = popup;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(56);
                return;
            case 1:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(55);
                return;
            // Any action other than 0 or 1 lands here, negative values included.
            default:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(54);
                return;
        }
    }
}
