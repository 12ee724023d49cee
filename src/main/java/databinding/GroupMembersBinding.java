/*
 * Holds the views of page_group_members: a back header, the listUser RecyclerView and two root
 * layouts. The constructor only stores the references.
 */
package databinding;

import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.recyclerview.widget.RecyclerView;


/**
 * Binding of layout page_group_members, built by PageGroupMembers from the views it looks up.
 */
public class GroupMembersBinding {
    public final LinearLayout root;
    public final MergedHolder layBottomNav;
    public final TopHeadBackBinding layTopHead;
    /**
     * This class sets no adapter or layout manager on the list.
     */
    public final RecyclerView listUser;
    public final LinearLayout rootLayout;

    public GroupMembersBinding(LinearLayout root, MergedHolder layBottomNav, TopHeadBackBinding layTopHead,
            RecyclerView listUser, LinearLayout rootLayout) {
        this.root = root;
        this.layBottomNav = layBottomNav;
        this.layTopHead = layTopHead;
        this.listUser = listUser;
        this.rootLayout = rootLayout;
    }
}
