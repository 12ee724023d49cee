/*
 * Confirm action for the storage-permission dialog: it opens the system settings page for this
 * app, then finishes the welcome page.
 */
package com.lanmetro.longdi.Activity;

import com.blankj.utilcode.util.PermissionUtils;

/**
 * Confirm of the storage-permission dialog: opens the app's settings page.
 */
public class WelcomeConfirmCallback implements BaseActivity.ConfirmCallback {
    public final PageWelcome page;

    public WelcomeConfirmCallback(PageWelcome page) {
        this.page = page;
    }

    @Override
    public void onAction() {
        // The welcome page is finished after settings open, so pressing Back from settings does
        // not return to it.
        PermissionUtils.launchAppDetailsSettings();
        page.finish();
    }
}
