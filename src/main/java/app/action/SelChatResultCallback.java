/*
 * Confirm action that returns a chosen user id to whichever selection page built it. Each
 * constructor records its page type as kind, 0 for the chat page and 1 for the user page. onAction
 * stores the id as the forward user id in AppConfig, resets the loaded group id to 0, sets forward
 * state 2, and finishes that page with RESULT_OK.
 */
package app.action;

import android.app.Activity;

import com.lanmetro.longdi.Activity.BaseActivity;
import com.lanmetro.longdi.Activity.PageSelChat;
import com.lanmetro.longdi.Activity.PageSelUser;

import config.AppConfig;

/** 选择结果的回调。 */
public final class SelChatResultCallback implements BaseActivity.ConfirmCallback {

    /** 要传递的信息。 */
    public final String value;

    /** 数据源。 */
    public final Object target;

    /** 目的代码。 */
    public final int kind;

    /**
     * Sets kind 0, so onAction casts target back to PageSelChat.
     */
    public SelChatResultCallback(final PageSelChat page, final String info) {
        this.kind = 0;
        this.target = page;
        this.value = info;
    }

    /**
     * Sets kind 1; the default branch of onAction casts target to PageSelUser, so kind and target
     * type must stay paired.
     */
    public SelChatResultCallback(final PageSelUser page, final String info) {
        this.kind = 1;
        this.target = page;
        this.value = info;
    }

    @Override
    public final void onAction() {
        switch (kind) {
            case 0:
                // This cast holds only because kind 0 is set solely by the PageSelChat
                // constructor.
                final Activity chatPage = (PageSelChat) this.target;

                final AppConfig chatConfig = AppConfig.INSTANCE;
                chatConfig.forwardUserId = this.value;
                chatConfig.loadedGroupId = 0;
                chatConfig.forwardState = 2;
                chatPage.setResult(Activity.RESULT_OK);
                chatPage.finish();
                break;
            default:
                final Activity userPage = (PageSelUser) this.target;

                final AppConfig userConfig = AppConfig.INSTANCE;
                userConfig.forwardUserId = this.value;
                userConfig.loadedGroupId = 0;
                userConfig.forwardState = 2;
                userPage.setResult(Activity.RESULT_OK);
                userPage.finish();
                break;
        }
    }

}
