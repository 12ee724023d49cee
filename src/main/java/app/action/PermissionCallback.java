package app.action;

import com.lanmetro.longdi.Activity.PageWelcome;
import com.lanmetro.longdi.Activity.WelcomeCancelCallback;
import com.lanmetro.longdi.Activity.WelcomeConfirmCallback;
import com.lanmetro.longdi.R;

import core.PermissionHelper;
import util.Threads;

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
    public void onPermissionsGranted() {
        final PageWelcome ne = this.welcome;

        /* 一秒后继续启动流程 */
        final WelcomeTask task = new WelcomeTask(ne);
        Threads.mainHandler.postDelayed(task, 1000L);
    }

    /**
     * A denial and a rationale request show the same dialog. Confirming and cancelling each go to
     * their own welcome callback.
     */
    @Override
    public void onStorageDenied() {
        final PageWelcome ne = this.welcome;

        ne.showConfirmDialog(ne.getString(R.string.perm_needstorage),
                ne.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(ne), new WelcomeCancelCallback(ne));
    }

    @Override
    public void onStorageRationale() {
        final PageWelcome ne = this.welcome;

        ne.showConfirmDialog(ne.getString(R.string.perm_needstorage),
                ne.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(ne), new WelcomeCancelCallback(ne));
    }
}
