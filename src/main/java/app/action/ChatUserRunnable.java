/*
 * Runs a deferred step on the one-to-one chat page. Every action value, whether 0, 1 or any other,
 * ends in the same forwardSelectedMessage call on the owner, so the value does not change what
 * happens.
 */
package app.action;

import com.lanmetro.longdi.Activity.PageChatUser;

/**
 * 个人消息页面专门的回调侦听
 */

public final class ChatUserRunnable implements Runnable {
    public final int action;
    public final PageChatUser owner;

    public ChatUserRunnable(PageChatUser owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                this.owner.forwardSelectedMessage();
                return;
            }
            case 1: {
                this.owner.forwardSelectedMessage();
                return;
            }
            default: {
                this.owner.forwardSelectedMessage();
            }
        }
    }
}
