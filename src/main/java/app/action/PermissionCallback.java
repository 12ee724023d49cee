/*
 * Handles the outcome of the storage permission request for the welcome page. On a grant it
 * schedules the startup task on the shared UI handler. On a denial, or when a rationale is due, it
 * shows the same confirm dialog asking the user to go to settings, with confirm and cancel
 * callbacks bound to the welcome page.
 */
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

    public PermissionCallback(final PageWelcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onPermissionGranted() {
        /* 一秒后继续启动流程 */
        final StartupRunnable task = new StartupRunnable(this.welcome);
        // The task runs on the shared handler after 1000 ms, and the handler holds the welcome
        // page through the task until then.
        UiHandler.handler.postDelayed(task, 1000L);
    }

    @Override
    public void onPermissionDenied() {
        this.welcome.showConfirmDialog(this.welcome.getString(R.string.perm_needstorage),
                this.welcome.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(this.welcome), new WelcomeCancelCallback(this.welcome));
    }

    @Override
    public void onPermissionRationale() {
        // Same as the denied case: the same title, message and callbacks.
        this.welcome.showConfirmDialog(this.welcome.getString(R.string.perm_needstorage),
                this.welcome.getString(R.string.perm_asksetting),
                new WelcomeConfirmCallback(this.welcome), new WelcomeCancelCallback(this.welcome));
    }
}
