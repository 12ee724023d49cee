/*
 * Holds the views of page_group_info as final fields: a back header, the btnHead row with imgHead,
 * and text views for name, notice and sign. The constructor stores the references unchecked, so a
 * null passed in shows up only when page code uses that field.
 */
package databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;


/**
 * Binding of layout page_group_info, built by PageGroupInfo from the views it looks up.
 */
public class GroupInfoBinding {
    public final LinearLayout root;
    /**
     * Typed as a LinearLayout, not a Button.
     */
    public final LinearLayout btnHead;
    public final ImageView imgHead;
    public final MergedHolder layBottomNav;
    public final TopHeadBackBinding layTopHead;
    public final LinearLayout layout;
    public final TextView txtName;
    public final TextView txtNotice;
    public final TextView txtSign;

    public GroupInfoBinding(LinearLayout root, LinearLayout btnHead, ImageView imgHead, MergedHolder layBottomNav,
            TopHeadBackBinding layTopHead, LinearLayout layout, TextView txtName, TextView txtNotice, TextView txtSign) {
        this.root = root;
        this.btnHead = btnHead;
        this.imgHead = imgHead;
        this.layBottomNav = layBottomNav;
        this.layTopHead = layTopHead;
        this.layout = layout;
        this.txtName = txtName;
        this.txtNotice = txtNotice;
        this.txtSign = txtSign;
    }
}
