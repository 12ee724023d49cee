package databinding;

import android.widget.LinearLayout;

import androidx.appcompat.widget.y_2;

import com.google.android.material.bottomnavigation.BottomNavigationView;


/**
 * Binding of page_mainhome.
 */
public class PageMainhomeBinding {
    public final LinearLayout root;
    public final y_2 layBottomNav;
    public final TopHeadBackBinding topHead;
    public final BottomNavigationView navView;

    public PageMainhomeBinding(LinearLayout root, y_2 layBottomNav, TopHeadBackBinding topHead,
                               BottomNavigationView navView) {
        this.root = root;
        this.layBottomNav = layBottomNav;
        this.topHead = topHead;
        this.navView = navView;
    }
}
