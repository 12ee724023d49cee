/*
 * Applies BaseNavListener's navigation icon choices to an AppCompatActivity's support action bar.
 * It passes the activity's action bar themed context up, so the arrow drawable is made in that
 * theme.
 */
package app.nav;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 工具条导航
 */

public class ToolbarNavListener extends BaseNavListener {
    public final AppCompatActivity toolbarOwner;

    public ToolbarNavListener(@NonNull AppCompatActivity requestWrapper, @NonNull AppBarConfig configuration) {
        super(requestWrapper.getDrawerToggleDelegate().getActionBarThemedContext(), configuration);
        toolbarOwner = requestWrapper;
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon, @StringRes int contentDescription) {
        // The activity must have a support action bar set, since it is used here without a null
        // check.
        ActionBar actionBar = toolbarOwner.getSupportActionBar();
        //设置导航显示
        if (icon == null) {
            // A null icon hides the up button entirely instead of showing an empty indicator.
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbarOwner.getDrawerToggleDelegate().setActionBarUpIndicator(icon, contentDescription);
        }
    }
}
