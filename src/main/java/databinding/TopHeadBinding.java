/*
 * Holds the chat head's views. The two constructors differ only in the users button: the
 * eight-argument form passes null for it and delegates to the nine-argument form, which assigns
 * every field. No lookups or checks happen here.
 */
package databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import statusbar.TopStatusBinding;

/**
 * Binding of the chat pages' head (lay_top_head of page_chatuser and page_chatgroup): back and
 * detail buttons, the users button (group page only; null on the user page), title and sign.
 */
public class TopHeadBinding {
    public final LinearLayout root;
    public final LinearLayout inLayBtnBack;
    public final LinearLayout inLayBtnDetail;
    /**
     * Null whenever the eight-argument constructor is used, so callers must check it before
     * attaching listeners.
     */
    public final LinearLayout inLayBtnUsers;
    public final LinearLayout inLayTopMain;
    /**
     * Wraps the status strip view, as the login and home heads do.
     */
    public final TopStatusBinding inLayTopStatus;
    public final TextView txtTip;
    public final TextView txtWinSign;
    public final TextView txtWinTitle;

    public TopHeadBinding(LinearLayout root, LinearLayout inLayBtnBack, LinearLayout inLayBtnDetail,
                          LinearLayout inLayTopMain, TopStatusBinding inLayTopStatus, TextView txtTip,
                          TextView txtWinSign, TextView txtWinTitle) {
        // The argument order differs between the two constructors: inLayBtnUsers is fourth in the
        // full form, and since its neighbours are also LinearLayouts, a shifted call still
        // compiles with views in the wrong fields.
        this(root, inLayBtnBack, inLayBtnDetail, null, inLayTopMain, inLayTopStatus, txtTip, txtWinSign, txtWinTitle);
    }

    public TopHeadBinding(LinearLayout root, LinearLayout inLayBtnBack, LinearLayout inLayBtnDetail,
                          LinearLayout inLayBtnUsers, LinearLayout inLayTopMain, TopStatusBinding inLayTopStatus,
                          TextView txtTip, TextView txtWinSign, TextView txtWinTitle) {
        this.root = root;
        this.inLayBtnBack = inLayBtnBack;
        this.inLayBtnDetail = inLayBtnDetail;
        this.inLayBtnUsers = inLayBtnUsers;
        this.inLayTopMain = inLayTopMain;
        this.inLayTopStatus = inLayTopStatus;
        this.txtTip = txtTip;
        this.txtWinSign = txtWinSign;
        this.txtWinTitle = txtWinTitle;
    }
}
