/*
 * Hands bottom navigation taps to NavigationUI.onNavDestinationSelected, whose result tells the
 * view whether to show the tapped item as selected.
 */
package app.nav;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 底部导航的点击侦听
 */
public class NavBottomItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final NavController controller;

    public NavBottomItemListener(@NonNull NavController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returns false when the controller could not navigate to the item's destination, so the
        // selection stays where it was.
        return NavigationUI.onNavDestinationSelected(item, controller);
    }
}
