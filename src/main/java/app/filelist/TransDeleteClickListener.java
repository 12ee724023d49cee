/*
 * Handles clicks on a two-button popup. Each click dismisses it and then posts an event code to
 * the shared config: 56 for action 0, and 54 for any other action.
 */
package app.filelist;

import android.view.View;

import config.AppConfig;

import com.lanmetro.longdi.view.CustPopTransDelete;

public final class TransDeleteClickListener implements View.OnClickListener {
    public final int action;
    public final CustPopTransDelete popup;

    public TransDeleteClickListener(CustPopTransDelete popup, int action) {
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
            // Every non-zero action, negative values included, posts 54.
            default:
                this.popup.dismiss();
                AppConfig.INSTANCE.postEvent(54);
                return;
        }
    }
}
