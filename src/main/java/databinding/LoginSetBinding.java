/*
 * Holds the views of the login settings page: address and port editors, a save button, a welcome
 * text and the login head. The constructor only stores references and checks none of them.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;

/**
 * Binding of page_loginset.
 */
public class LoginSetBinding {
    public final LinearLayout root;
    public final Button btnSave;
    public final EditText editAddress;
    /**
     * Holds the port as text, while LoginInfo.port is an int, so the text must be parsed before it
     * is stored there.
     */
    public final EditText editPort;
    public final MergedHolder layBottomNav;
    public final LinearLayout layLine1;
    public final LinearLayout layLine2;
    /**
     * LoginTopHeadBinding.bind requires a btn_left view, so a head built through bind always has
     * its back button.
     */
    public final LoginTopHeadBinding layTopHead;
    public final TextView txtWelcome;

    public LoginSetBinding(LinearLayout root, Button btnSave, EditText editAddress,
                           EditText editPort, MergedHolder layBottomNav, LinearLayout layLine1,
                           LinearLayout layLine2, LoginTopHeadBinding layTopHead,
                           TextView txtWelcome) {
        this.root = root;
        this.btnSave = btnSave;
        this.editAddress = editAddress;
        this.editPort = editPort;
        this.layBottomNav = layBottomNav;
        this.layLine1 = layLine1;
        this.layLine2 = layLine2;
        this.layTopHead = layTopHead;
        this.txtWelcome = txtWelcome;
    }
}
