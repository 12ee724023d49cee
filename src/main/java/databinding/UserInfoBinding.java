/*
 * Binds the user profile page by looking up seven required views by id, throwing on the first one
 * missing, then casting each to its field type. The header is bound again through
 * TopHeadBackBinding.bind, so its back button and title are required as well.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.longdi.R;


/**
 * Binding of layout page_user_info: header, avatar, name, signature, the two numbers (each a
 * clickable row) and the send-message button.
 */
public class UserInfoBinding {
    public final LinearLayout root;
    public final TopHeadBackBinding layTopHead;
    public final ImageView imgHead;
    public final TextView txtName;
    public final TextView txtSign;
    public final TextView txtPhone;
    public final TextView txtMobile;
    public final Button btnSend;

    public UserInfoBinding(LinearLayout root, TopHeadBackBinding layTopHead, ImageView imgHead, TextView txtName,
            TextView txtSign, TextView txtPhone, TextView txtMobile, Button btnSend) {
        this.root = root;
        this.layTopHead = layTopHead;
        this.imgHead = imgHead;
        this.txtName = txtName;
        this.txtSign = txtSign;
        this.txtPhone = txtPhone;
        this.txtMobile = txtMobile;
        this.btnSend = btnSend;
    }

    public static UserInfoBinding bind(View view) {
        // Order matters: the views found below are cast by position, so an id added here must go
        // at the same index in the constructor call.
        int[] ids = {R.id.lay_top_head, R.id.img_head, R.id.txt_name, R.id.txt_sign, R.id.txt_phone,
                R.id.txt_mobile, R.id.btn_send};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = view.findViewById(ids[i]);
            // Fails on the first missing id in array order; for example, if txt_sign and btn_send
            // are both absent, the message names txt_sign.
            if (views[i] == null) {
                String resourceName = view.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
        }
        // A found view of another type still fails here with ClassCastException, and binding the
        // header can throw for a missing btn_back or txt_title inside lay_top_head.
        return new UserInfoBinding((LinearLayout) view, TopHeadBackBinding.bind(views[0]), (ImageView) views[1],
                (TextView) views[2], (TextView) views[3], (TextView) views[4], (TextView) views[5],
                (Button) views[6]);
    }
}
