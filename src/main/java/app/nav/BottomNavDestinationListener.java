/*
 * Keeps the bottom navigation selection in step with the NavController. On each destination change
 * it checks every menu item whose id matches the new destination or one of its parent graphs. The
 * view is held weakly, and once it is collected the listener removes itself from the controller
 * and does nothing more.
 */
package app.nav;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;

/**
 * 底部导航的路由改变侦听
 */
public class BottomNavDestinationListener implements NavController.OnDestinationChangedListener {
    public final WeakReference viewRef;
    public final NavController controller;

    public BottomNavDestinationListener(@NonNull WeakReference viewRef, @NonNull NavController controller) {
        this.viewRef = viewRef;
        this.controller = controller;
    }

    @Override
    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
        BottomNavigationView view = (BottomNavigationView) viewRef.get();
        if (view == null) {
            this.controller.removeOnDestinationChangedListener(this);
            return;
        }

        Menu menu = view.getMenu();
        //遍历菜单项
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem item = menu.getItem(i);
            //是否有效菜单id
            NavDestination temp = destination;
            int destId = item.getItemId();
            // Climbs from the destination toward the root and stops either on a matching id or
            // when the parent runs out. For example, a destination inside a nested graph whose id
            // is a menu item id checks that item.
            while (true) {
                if (temp.getId() == destId) {
                    break;
                } else {
                    temp = temp.getParent();
                }
                if (temp == null) {
                    break;
                }
            }
            //记下选中对象
            boolean selected = temp != null && temp.getId() == destId;
            // Items that do not match are left as they are; they are not unchecked here.
            if (selected) {
                item.setChecked(true);
            }
        }
    }
}
