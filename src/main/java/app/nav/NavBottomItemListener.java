package app.nav;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 底部导航的点击侦听
 */
public class NavBottomItemListener implements BottomNavigationView.b_2 {
    public final NavController controller;

    public NavBottomItemListener(@NonNull NavController controller) {
        this.controller = controller;
    }
}
