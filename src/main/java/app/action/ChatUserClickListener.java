/*
 * Handles the one-to-one chat page buttons: action 0 closes the page, and any other value opens
 * the profile of the user being chatted with, whose id is read from AppConfig at click time.
 */
package app.action;

import android.view.View;

import com.lanmetro.longdi.Activity.PageChatUser;

import config.AppConfig;

/**
 * 单人消息监听
 */

public final class ChatUserClickListener implements View.OnClickListener {
    public final int action;
    public final PageChatUser owner;

    public ChatUserClickListener(PageChatUser owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                this.owner.finish();
                return;
            }
            default: {
                this.owner.openUserInfo(AppConfig.INSTANCE.getChatUserId());
            }
        }
    }
}
