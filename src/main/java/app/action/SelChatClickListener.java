package app.action;

import android.view.View;

import com.lanmetro.longdi.Activity.PageSelChat;

/** 选择聊天模式。 */
public final class SelChatClickListener implements View.OnClickListener {

    /** 所属页面 */
    public final PageSelChat page;

    /** 按钮代号。 */
    public final int index;

    public SelChatClickListener(final PageSelChat p, final int i) {
        this.index = i;
        this.page = p;
    }

    /**
     * Index 0 closes the page; 1 and 2 pick the matching mode, and any other index picks mode 3.
     */
    @Override
    public final void onClick(final View v) {
        switch (index) {
            case 0: /* 点了返回。 */
                final PageSelChat t = this.page;

                t.finish();

                break;
            case 1:
                final PageSelChat nc = this.page;

                nc.selectMode(1);

                break;
            case 2:
                final PageSelChat wqa = this.page;

                wqa.selectMode(2);

                break;
            default:
                final PageSelChat wqg = this.page;

                wqg.selectMode(3);

                break;
        }
    }
}
