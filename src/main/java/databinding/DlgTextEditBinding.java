/*
 * Holds the views of dlg_text_edit as final fields: a back header, an OK button, and two editors,
 * each in its own container, one single-line and one multi-line. Nothing here chooses which editor
 * is shown; the constructor only stores what it is given.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import util.MergedHolder;

/**
 * Binding of layout dlg_text_edit, built by DlgTextEdit from the views it looks up.
 */
public class DlgTextEditBinding {
	public final LinearLayout root;
	public final Button btnOk;
	public final MergedHolder layBottomNav;
	public final LinearLayout layButton;
	/**
	 * The container for txtMultiline, paired the same way laySingleline holds txtSingleline.
	 */
	public final LinearLayout layMultiline;
	public final LinearLayout laySingleline;
	public final TopHeadBackBinding layTopHead;
	public final LinearLayout rootLayout;
	public final EditText txtMultiline;
	public final EditText txtSingleline;

	public DlgTextEditBinding(LinearLayout root, Button btnOk, MergedHolder layBottomNav, LinearLayout layButton,
			LinearLayout layMultiline, LinearLayout laySingleline, TopHeadBackBinding layTopHead,
			LinearLayout rootLayout, EditText txtMultiline, EditText txtSingleline) {
		this.root = root;
		this.btnOk = btnOk;
		this.layBottomNav = layBottomNav;
		this.layButton = layButton;
		this.layMultiline = layMultiline;
		this.laySingleline = laySingleline;
		this.layTopHead = layTopHead;
		this.rootLayout = rootLayout;
		this.txtMultiline = txtMultiline;
		this.txtSingleline = txtSingleline;
	}
}
