/*
 * Holds the views of the group chat page as final fields. It has the same shape as the one-to-one
 * chat binding but its own field names. The constructor only stores references.
 */
package databinding;

import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.longdi.view.MessageInputPanel;

/**
 * Binding of page_chatgroup (the group chat page).
 */
public class PageChatGroupBinding {
    public final LinearLayout root;
    public final MergedHolder bottomNav;
    public final MessageInputPanel inputPanel;
    public final SwipeRefreshLayout refreshLayout;
    /**
     * The chat head binding; the eight-argument TopHeadBinding constructor leaves its users button
     * null, so only the full form sets it.
     */
    public final TopHeadBinding topHead;
    public final RecyclerView msgList;
    public final LinearLayout anchorLayout;

    public PageChatGroupBinding(LinearLayout root, MergedHolder bottomNav, MessageInputPanel inputPanel,
                                SwipeRefreshLayout refreshLayout, TopHeadBinding topHead, RecyclerView msgList,
                                LinearLayout anchorLayout) {
        this.root = root;
        this.bottomNav = bottomNav;
        this.inputPanel = inputPanel;
        this.refreshLayout = refreshLayout;
        this.topHead = topHead;
        this.msgList = msgList;
        this.anchorLayout = anchorLayout;
    }
}
