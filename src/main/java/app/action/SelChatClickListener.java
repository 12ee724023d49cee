/*
 * Click handler for the chat-mode selection page: index 0 closes the page, and indexes 1 and 2
 * pass their own value to selectMode.
 */
package app.action;

import android.view.View;

import com.lanmetro.longdi.Activity.PageSelChat;

/** 选择聊天模式。 */
public final class SelChatClickListener implements View.OnClickListener {

    /** 所属页面 */
    public final PageSelChat page;

    /** 按钮代号。 */
    public final int index;

    public SelChatClickListener(final PageSelChat page, final int index) {
        this.index = index;
        this.page = page;
    }

    @Override
    public final void onClick(final View v) {
        switch (index) {
            case 0: /* 点了返回。 */
                this.page.finish();

                break;
            case 1:
                this.page.selectMode(1);

                break;
            case 2:
                this.page.selectMode(2);

                break;
            // Any other index, negatives included, selects mode 3.
            default:
                this.page.selectMode(3);

                break;
        }
    }
}
