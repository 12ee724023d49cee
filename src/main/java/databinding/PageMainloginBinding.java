/*
 * Holds the views of the main login page as final fields: account and password editors, login and
 * settings buttons, a logo, a welcome text and the login head. The constructor stores references
 * only. Reading the editors or passing their text to LoginInfo happens outside this class.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;

/**
 * Binding of page_mainlogin.
 */
public class PageMainloginBinding {
    public final LinearLayout root;
    public final Button btnLogin;
    public final Button btnSet;
    public final EditText editAccount;
    public final EditText editPassword;
    public final ImageView imgLogo;
    public final MergedHolder layBottomNav;
    public final LinearLayout layLine1;
    public final LinearLayout layLine2;
    /**
     * Shares LoginTopHeadBinding with the settings page. If this head has no btn_left view, it
     * must be built with the four-argument constructor, because bind would throw.
     */
    public final LoginTopHeadBinding layTopHead;
    public final TextView txtWelcome;

    public PageMainloginBinding(LinearLayout root, Button btnLogin, Button btnSet,
                                EditText editAccount, EditText editPassword, ImageView imgLogo,
                                MergedHolder layBottomNav, LinearLayout layLine1, LinearLayout layLine2,
                                LoginTopHeadBinding layTopHead, TextView txtWelcome) {
        this.root = root;
        this.btnLogin = btnLogin;
        this.btnSet = btnSet;
        this.editAccount = editAccount;
        this.editPassword = editPassword;
        this.imgLogo = imgLogo;
        this.layBottomNav = layBottomNav;
        this.layLine1 = layLine1;
        this.layLine2 = layLine2;
        this.layTopHead = layTopHead;
        this.txtWelcome = txtWelcome;
    }
}
