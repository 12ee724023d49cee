/*
 * Groups the views of the one-to-one chat page so page code can reach them through final fields
 * instead of repeated lookups. The constructor only stores the references it is given and checks
 * none of them for null.
 */
package databinding;

import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.longdi.view.MessageInputPanel;

/**
 * Binding of page_chatuser (the one-to-one chat page).
 */
public class ChatUserBinding {
    public final LinearLayout root;
    public final MergedHolder layBottomNav;
    public final MessageInputPanel layInputPanel;
    /**
     * This is the SwipeRefreshLayout; the message RecyclerView itself is listMsg.
     */
    public final SwipeRefreshLayout layListMsg;
    /**
     * Uses the chat head binding, not the back-only header the dialogs use.
     */
    public final TopHeadBinding layTopHead;
    public final RecyclerView listMsg;
    public final LinearLayout layRoot;

    public ChatUserBinding(LinearLayout root, MergedHolder layBottomNav, MessageInputPanel layInputPanel,
                           SwipeRefreshLayout layListMsg, TopHeadBinding layTopHead, RecyclerView listMsg,
                           LinearLayout layRoot) {
        this.root = root;
        this.layBottomNav = layBottomNav;
        this.layInputPanel = layInputPanel;
        this.layListMsg = layListMsg;
        this.layTopHead = layTopHead;
        this.listMsg = listMsg;
        this.layRoot = layRoot;
    }
}
