/*
 * Holds the views of the dlg_head_user layout as final fields, with the same set as the group
 * variant. The constructor stores the references without lookups or null checks.
 */
package databinding;

import android.widget.Button;
import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of layout dlg_head_user, built by DlgHeadUser from the views it looks up.
 */
public class DlgHeadUserBinding {
	public final LinearLayout root;
	public final Button btnOk;
	public final MergedHolder layBottomNav;
	public final LinearLayout layButton;
	/**
	 * The back-style header: btnBack and txtTitle are set when it comes from
	 * TopHeadBackBinding.bind.
	 */
	public final TopHeadBackBinding layTopHead;
	public final RecyclerView listHead;
	public final LinearLayout rootLayout;

	public DlgHeadUserBinding(LinearLayout root, Button btnOk, MergedHolder layBottomNav, LinearLayout layButton,
			TopHeadBackBinding layTopHead, RecyclerView listHead, LinearLayout rootLayout) {
		this.root = root;
		this.btnOk = btnOk;
		this.layBottomNav = layBottomNav;
		this.layButton = layButton;
		this.layTopHead = layTopHead;
		this.listHead = listHead;
		this.rootLayout = rootLayout;
	}
}
