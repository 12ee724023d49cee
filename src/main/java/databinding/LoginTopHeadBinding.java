/*
 * Binds the head of the login pages. bind looks up four child views in a fixed order and fails on
 * the first one that is absent, naming its resource id. The four-argument constructor lets a
 * caller build a head without a back button, leaving btnLeft null.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.longdi.R;

import statusbar.TopStatusBinding;

/**
 * Binding of the head of the login pages (lay_top_head). The settings page's head also has a back
 * button, btnLeft.
 */
public class LoginTopHeadBinding {
    public final LinearLayout root;
    /**
     * Null when built with the four-argument constructor; bind never leaves it null.
     */
    public final View btnLeft;
    public final LinearLayout inLayTopMain;
    public final TopStatusBinding inLayTopStatus;
    public final TextView txtTip;

    public LoginTopHeadBinding(LinearLayout root, LinearLayout inLayTopMain,
                               TopStatusBinding inLayTopStatus, TextView txtTip) {
        this(root, null, inLayTopMain, inLayTopStatus, txtTip);
    }

    public LoginTopHeadBinding(LinearLayout root, View btnLeft, LinearLayout inLayTopMain,
                               TopStatusBinding inLayTopStatus, TextView txtTip) {
        this.root = root;
        this.btnLeft = btnLeft;
        this.inLayTopMain = inLayTopMain;
        this.inLayTopStatus = inLayTopStatus;
        this.txtTip = txtTip;
    }

    public static LoginTopHeadBinding bind(View view) {
        // missingId is moved on just before each lookup, so at the throw it names the first view
        // not found. For example, if btn_left and in_lay_top_main exist but in_lay_top_status does
        // not, the message names in_lay_top_status.
        int missingId = R.id.btn_left;
        View btnLeft = view.findViewById(R.id.btn_left);
        if (btnLeft != null) {
            missingId = R.id.in_lay_top_main;
            LinearLayout topMain = view.findViewById(R.id.in_lay_top_main);
            if (topMain != null) {
                missingId = R.id.in_lay_top_status;
                // Found as a LinearLayout and then wrapped in a TopStatusBinding, whose
                // constructor takes just that view.
                LinearLayout topStatus = view.findViewById(R.id.in_lay_top_status);
                if (topStatus != null) {
                    missingId = R.id.txt_tip;
                    TextView txtTip = view.findViewById(R.id.txt_tip);
                    if (txtTip != null) {
                        // Casts view to LinearLayout, so a root of any other type fails with
                        // ClassCastException rather than the missing-view error.
                        return new LoginTopHeadBinding((LinearLayout) view, btnLeft, topMain,
                                new TopStatusBinding(topStatus), txtTip);
                    }
                }
            }
        }
        // getResourceName turns the int id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: "
                .concat(view.getResources().getResourceName(missingId)));
    }
}
