package app.filelist;

import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * Holds no state, so the single shared INSTANCE serves every caller.
 */
public final class PanelCloseAction implements OnConfirmListener {
    public static final PanelCloseAction INSTANCE = new PanelCloseAction();

    @Override
    public final void onConfirm() {
        com.blankj.utilcode.util.PermissionUtils.launchAppDetailsSettings();
    }
}
