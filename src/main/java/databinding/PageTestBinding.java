/*
 * Binds the test page's close, log and clear buttons and its output text. bind checks the views
 * one at a time and throws, naming the first id that is absent. The constructor is for callers
 * that already hold all four views.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.longdi.R;

/**
 * Binding of layout page_test: the close, log and clear buttons and the output text.
 */
public class PageTestBinding {
    public final LinearLayout root;
    public final Button btnClose;
    public final Button btnLog;
    public final Button btnClear;
    public final TextView output;

    public PageTestBinding(LinearLayout root, Button btnClose, Button btnLog, Button btnClear, TextView output) {
        this.root = root;
        this.btnClose = btnClose;
        this.btnLog = btnLog;
        this.btnClear = btnClear;
        this.output = output;
    }

    public static PageTestBinding bind(View view) {
        // missingId always holds the id being looked up, so a null result falls through the nested
        // checks to the throw with that id. For example, with only btn_close present the message
        // names btn_log.
        int missingId = R.id.btn_close;
        Button btnClose = view.findViewById(R.id.btn_close);
        if (btnClose != null) {
            missingId = R.id.btn_log;
            Button btnLog = view.findViewById(R.id.btn_log);
            if (btnLog != null) {
                missingId = R.id.btn_clear;
                Button btnClear = view.findViewById(R.id.btn_clear);
                if (btnClear != null) {
                    missingId = R.id.output;
                    TextView output = view.findViewById(R.id.output);
                    if (output != null) {
                        // view itself must be a LinearLayout, or the cast throws
                        // ClassCastException.
                        return new PageTestBinding((LinearLayout) view, btnClose, btnLog, btnClear, output);
                    }
                }
            }
        }
        // Converts the numeric id to its resource name for the exception message.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
