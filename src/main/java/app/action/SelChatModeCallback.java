/*
 * Confirm action for a chosen chat mode. It stores the mode as the loaded group id in the shared
 * AppConfig, clears the forward user id, sets forward state 3, and closes the page with RESULT_OK.
 */
package app.action;

import android.app.Activity;

import com.lanmetro.longdi.Activity.BaseActivity;
import com.lanmetro.longdi.Activity.PageSelChat;

import config.AppConfig;

/** 选择模式的回调。 */
public final class SelChatModeCallback implements BaseActivity.ConfirmCallback {

    /** 所属页面 */
    public final PageSelChat activity;

    /** 所选模式。 */
    public final int mode;

    public SelChatModeCallback(final PageSelChat activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onAction() {
        final AppConfig config = AppConfig.INSTANCE;
        config.loadedGroupId = this.mode;
        config.forwardUserId = "";
        config.forwardState = 3;
        // The shared config is written before setResult and finish, so it is already updated when
        // the caller gets the result.
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

}
