package app.filelist;

import app.listener.ActionListener;

import com.lanmetro.longdi.view.MessageInputPanel;

/**
 * Holds no state, so the single shared INSTANCE serves every caller.
 */
public final class PanelCloseAction implements ActionListener {
    public static final PanelCloseAction INSTANCE = new PanelCloseAction();

    @Override
    public final void onAction() {
        int i = MessageInputPanel.INITIAL_STATE;
        com.blankj.utilcode.util.PermissionUtils.launchAppDetailsSettings();
    }
}
