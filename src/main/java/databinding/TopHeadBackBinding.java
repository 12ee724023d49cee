/*
 * Binds a page header in one of two forms. The back form, with btnBack and a title, is what bind
 * builds. The logo form comes from the six-argument constructor and leaves btnBack null. Only the
 * three back-form fields are final; the logo fields are set after delegation and stay null in the
 * back form.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.longdi.R;

import statusbar.TopStatusBinding;

/**
 * Binding of the simple header (layout top_head_back): a back button and a title.
 */
public class TopHeadBackBinding {
	public final LinearLayout root;
	public final View btnBack;
	public final TextView txtTitle;
	// the home page's head: logo, title, status strip and tip, no back button
	public ImageView imgLogo;
	public LinearLayout inLayTopMain;
	public TopStatusBinding inLayTopStatus;
	public TextView txtTip;

	public TopHeadBackBinding(LinearLayout root, View btnBack, TextView txtTitle) {
		this.root = root;
		this.btnBack = btnBack;
		this.txtTitle = txtTitle;
	}

	public TopHeadBackBinding(LinearLayout root, ImageView imgLogo, LinearLayout inLayTopMain,
			TopStatusBinding inLayTopStatus, TextView txtTip, TextView txtTitle) {
		// Delegates with a null btnBack so the final fields are assigned in one place; code
		// reading btnBack must expect null for this form.
		this(root, null, txtTitle);
		this.imgLogo = imgLogo;
		this.inLayTopMain = inLayTopMain;
		this.inLayTopStatus = inLayTopStatus;
		this.txtTip = txtTip;
	}

	public static TopHeadBackBinding bind(View view) {
		// Tracks the id being looked up so the throw names the first absent view: btn_back if it
		// is missing, otherwise txt_title.
		int missingId = R.id.btn_back;
		View btnBack = view.findViewById(R.id.btn_back);
		if (btnBack != null) {
			missingId = R.id.txt_title;
			TextView txtTitle = view.findViewById(R.id.txt_title);
			if (txtTitle != null) {
				// Casts the header root to LinearLayout; the logo fields stay null here.
				return new TopHeadBackBinding((LinearLayout) view, btnBack, txtTitle);
			}
		}
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}
}
