/*
 * Runs a delayed startup or chat group step. Kinds 0 and 1 open the selected item on a
 * PageChatGroup, and any other kind sends PageWelcome on to the login or home page. The welcome
 * route is picked from the saved account and password in LoginInfo.
 */
package app.action;

import android.content.Intent;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.Activity.PageWelcome;

import config.LoginInfo;

/**
 * 启动分发处理
 */

public final class StartupRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public StartupRunnable(PageWelcome owner) {
        kind = 2;
        target = owner;
    }

    /**
     * kind must be 0 or 1 here. Any other value makes run() cast this PageChatGroup to PageWelcome
     * and fail.
     */
    public StartupRunnable(PageChatGroup owner, int kind) {
        this.kind = kind;
        target = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PageChatGroup owner = (PageChatGroup) this.target;
                owner.openSelectedItem();
                return;
            }
            case 1: {
                PageChatGroup owner = (PageChatGroup) this.target;
                owner.openSelectedItem();
                return;
            }
            default: {
                PageWelcome owner = (PageWelcome) this.target;
                Intent intent;
                LoginInfo loginInfo = LoginInfo.INSTANCE;
                // Either value being empty leads to login. For example, an account of "a" with an
                // empty password still opens PageMainLogin. Both values must be non-null.
                if (loginInfo.account.length() < 1 || loginInfo.password.length() < 1) {
                    intent = new Intent();
                    intent.setClass(owner, PageMainLogin.class);
                } else {
                    intent = new Intent();
                    intent.setClass(owner, PageMainHome.class);
                }
                owner.startActivity(intent);
                owner.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing the welcome page after starting the next one keeps the welcome page
                // out of the back stack.
                owner.finish();
                return;
            }
        }
    }
}
