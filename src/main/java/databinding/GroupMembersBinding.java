package databinding;

import android.widget.LinearLayout;

import androidx.appcompat.widget.y_2;
import androidx.recyclerview.widget.RecyclerView;


/**
 * Binding of layout page_group_members, built by PageGroupMembers from the views it looks up.
 */
public class GroupMembersBinding {
    public final LinearLayout root;
    public final y_2 layBottomNav;
    public final TopHeadBackBinding layTopHead;
    public final RecyclerView listUser;
    public final LinearLayout rootLayout;

    public GroupMembersBinding(LinearLayout root, y_2 layBottomNav, TopHeadBackBinding layTopHead,
            RecyclerView listUser, LinearLayout rootLayout) {
        this.root = root;
        this.layBottomNav = layBottomNav;
        this.layTopHead = layTopHead;
        this.listUser = listUser;
        this.rootLayout = rootLayout;
    }
}
