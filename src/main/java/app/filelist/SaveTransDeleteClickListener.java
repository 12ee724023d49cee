/*
 * Handles clicks on a popup's buttons. Each click dismisses the popup and then posts an event code
 * to the shared config, chosen by the action given at construction. Action 0 posts 57, action 1
 * posts 56, and any other value posts 54.
 */
package app.filelist;

import android.view.View;

import config.AppConfig;

import com.lanmetro.longdi.view.CustPopSaveTransDelete;

public final class SaveTransDeleteClickListener implements View.OnClickListener {
    public final int action;
    public final CustPopSaveTransDelete popup;

    public SaveTransDeleteClickListener(CustPopSaveTransDelete popup, int action) {
        this.action = action;
        this.popup = popup;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(57);
                return;
            case 1:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(56);
                return;
            // Any action other than 0 or 1 lands here, negative values included.
            default:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(54);
                return;
        }
    }
}
