/*
 * Holds the home page's views: the head, a Material BottomNavigationView and the layBottomNav
 * holder. The constructor only stores them.
 */
package databinding;

import android.widget.LinearLayout;

import util.MergedHolder;

import com.google.android.material.bottomnavigation.BottomNavigationView;


/**
 * Binding of page_mainhome.
 */
public class PageMainhomeBinding {
    public final LinearLayout root;
    public final MergedHolder layBottomNav;
    /**
     * If this header was built with the six-argument TopHeadBackBinding constructor, btnBack is
     * null and the logo fields are set.
     */
    public final TopHeadBackBinding topHead;
    public final BottomNavigationView navView;

    public PageMainhomeBinding(LinearLayout root, MergedHolder layBottomNav, TopHeadBackBinding topHead,
                               BottomNavigationView navView) {
        this.root = root;
        this.layBottomNav = layBottomNav;
        this.topHead = topHead;
        this.navView = navView;
    }
}
