/*
 * Cancel action for the storage-permission dialog: it finishes the welcome page it holds.
 */
package com.lanmetro.longdi.Activity;

/**
 * Cancel of the storage-permission dialog: closes the app.
 */
public class WelcomeCancelCallback implements BaseActivity.CancelCallback {
    public final PageWelcome page;

    public WelcomeCancelCallback(PageWelcome page) {
        this.page = page;
    }

    @Override
    public void onCancel() {
        // Only this page is finished; nothing else is closed here.
        page.finish();
    }
}
