/*
 * Holds the strip's root view. The field is final and is set only by the constructor.
 */
package statusbar;

import android.widget.LinearLayout;

/**
 * Binding of the top status strip (in_lay_top_status).
 */
public class TopStatusBinding {
    public final LinearLayout root;

    public TopStatusBinding(LinearLayout root) {
        this.root = root;
    }
}
