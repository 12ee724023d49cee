/*
 * Serves prompts where a refused permission can only be granted from outside the app, by handing
 * the user to this app's settings screen.
 */
package app.filelist;

import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * Confirm action of the permission dialog: opens the app's system settings. Holds no state, so the
 * single shared INSTANCE serves every caller.
 */
public final class AppSettingsAction implements OnConfirmListener {
    public static final AppSettingsAction INSTANCE = new AppSettingsAction();

    @Override
    public final void onConfirm() {
        com.blankj.utilcode.util.PermissionUtils.launchAppDetailsSettings();
    }
}
