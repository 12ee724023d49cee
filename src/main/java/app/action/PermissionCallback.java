package app.action;

import com.lanmetro.longdi.Activity.PageWelcome;
import com.lanmetro.longdi.Activity.WelcomeCancelCallback;
import com.lanmetro.longdi.Activity.WelcomeConfirmCallback;
import com.lanmetro.longdi.R;

import app.core.PermissionHelper;
import util.UiHandler;

/** 存储权限申请结果的回调。 */
public class PermissionCallback implements PermissionHelper.ListenerHolder {

    /** 所寄主的页面。 */
    public final PageWelcome welcome;

    public PermissionCallback(final PageWelcome sup) {
        this.welcome = sup;
    }

    /**
     * The welcome task is posted rather than run directly, so this callback returns before the
     * flow continues.
     */
    @Override
    public void onPermissionGranted() {
        final PageWelcome ne = this.welcome;

        /* 一秒后继续启动流程 */
        final StartupRunnable task = new StartupRunnable(ne);
        UiHandler.handler.postDelayed(task, 1000L);
    }

    /**
     * A denial and a rationale request show the same dialog. Confirming and cancelling each go to
     * their own welcome callback.
     */
    @Override
    public void onPermissionDenied() {
        final PageWelcome ne = this.welcome;

        ne.showConfirmDialog(ne.getString(R.string.perm_needstorage),
                ne.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(ne), new WelcomeCancelCallback(ne));
    }

    @Override
    public void onPermissionRationale() {
        final PageWelcome ne = this.welcome;

        ne.showConfirmDialog(ne.getString(R.string.perm_needstorage),
                ne.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(ne), new WelcomeCancelCallback(ne));
    }
}
