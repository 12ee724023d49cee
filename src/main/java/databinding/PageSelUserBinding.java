/*
 * Inflates page_seluser and binds its back header and a single list, listSel; inflate is the entry
 * point that builds both.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.R;


/**
 * Binding of page_seluser (the file forward picker): head and the contact list.
 */
public class PageSelUserBinding {
    public final LinearLayout root;
    public final TopHeadBackBinding layTopHead;
    public final RecyclerView listSel;

    public PageSelUserBinding(LinearLayout root, TopHeadBackBinding layTopHead, RecyclerView listSel) {
        this.root = root;
        this.layTopHead = layTopHead;
        this.listSel = listSel;
    }

    public static PageSelUserBinding inflate(LayoutInflater inflater) {
        // Inflated detached, as on the chat picker, so the caller attaches root.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.page_seluser, null, false);
        // list_sel is cast without a null check, while a missing header child makes
        // TopHeadBackBinding.bind throw.
        return new PageSelUserBinding(root, TopHeadBackBinding.bind(root.findViewById(R.id.lay_top_head)),
                (RecyclerView) root.findViewById(R.id.list_sel));
    }
}
