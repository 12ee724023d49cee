/*
 * Shared click listener for small pages and popups. Each constructor pins an action code to its
 * owner type (PageGroupMembers 0, PageSelUser 1, MessageAdapter 2, CustPopOnlyDelete 3), and
 * onClick casts the target back by that code. Because both fields are final and only ever set
 * together, the cast always matches the stored object.
 */
package app.action;

import android.view.View;

import app.filelist.MessageAdapter;

import com.lanmetro.longdi.Activity.PageGroupMembers;
import com.lanmetro.longdi.Activity.PageSelUser;
import com.lanmetro.longdi.view.CustPopOnlyDelete;

import config.AppConfig;

/**
 * 一些通用小页面的点击侦听
 */

public final class PopupClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Typed as Object so one field can hold any of the four owners; action says which one it is.
     */
    public final Object target;

    public PopupClickListener(PageGroupMembers owner) {
        action = 0;
        target = owner;
    }

    public PopupClickListener(MessageAdapter owner) {
        action = 2;
        target = owner;
    }

    public PopupClickListener(PageSelUser owner) {
        action = 1;
        target = owner;
    }

    public PopupClickListener(CustPopOnlyDelete owner) {
        action = 3;
        target = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                PageGroupMembers owner = (PageGroupMembers) this.target;
                owner.finish();
                return;
            }
            case 1: {
                PageSelUser owner = (PageSelUser) this.target;
                owner.finish();
                return;
            }
            case 2: {
                MessageAdapter owner = (MessageAdapter) this.target;
                // The adapter's listener may be unset, in which case the click is ignored.
                MessageAdapter.MessageListener listener = owner.listener;
                if (listener != null)
                    listener.onLocalHeadClick();
                return;
            }
            default: {
                CustPopOnlyDelete owner = (CustPopOnlyDelete) this.target;
                owner.dismiss();
                AppConfig.INSTANCE.postEvent(54);
            }
        }
    }
}
