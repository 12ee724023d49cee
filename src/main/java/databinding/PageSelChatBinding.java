/*
 * Inflates and binds the forward-picker page: a back header, three mode buttons and one shared
 * RecyclerView, listSel. inflate builds everything from page_selchat in one step; the constructor
 * serves callers that already hold the views.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.R;


/**
 * Binding of page_selchat (the forward picker): head, the three list buttons and the list.
 */
public class PageSelChatBinding {
    public final LinearLayout root;
    public final TopHeadBackBinding layTopHead;
    public final Button btnModeRecent;
    public final Button btnModeUsers;
    public final Button btnModeGroups;
    public final RecyclerView listSel;

    public PageSelChatBinding(LinearLayout root, TopHeadBackBinding layTopHead, Button btnModeRecent,
                              Button btnModeUsers, Button btnModeGroups, RecyclerView listSel) {
        this.root = root;
        this.layTopHead = layTopHead;
        this.btnModeRecent = btnModeRecent;
        this.btnModeUsers = btnModeUsers;
        this.btnModeGroups = btnModeGroups;
        this.listSel = listSel;
    }

    public static PageSelChatBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and attachToRoot false, so the caller must attach root itself.
        // Without a parent, the layout params on the XML root are not applied.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.page_selchat, null, false);
        // Only the header goes through a checking bind. The buttons and list use plain
        // findViewById with casts, so an absent one becomes a null field instead of an exception.
        return new PageSelChatBinding(root, TopHeadBackBinding.bind(root.findViewById(R.id.lay_top_head)),
                (Button) root.findViewById(R.id.btn_mode_recent), (Button) root.findViewById(R.id.btn_mode_users),
                (Button) root.findViewById(R.id.btn_mode_groups), (RecyclerView) root.findViewById(R.id.list_sel));
    }
}
