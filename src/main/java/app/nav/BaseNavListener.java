/*
 * Keeps the action bar in step with navigation. On each destination change it fills the label's
 * {arg} placeholders from the arguments and sets the result as the title, then decides whether the
 * destination, or any graph above it, is top level. A top-level destination with no drawer hides
 * the navigation icon. Otherwise a shared DrawerArrowDrawable is shown, and its progress moves
 * toward 0 for a top-level destination with a drawer, or toward 1 for the up arrow. Subclasses
 * supply setNavigationIcon.
 */
package app.nav;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.customview.widget.Openable;
import androidx.navigation.FloatingWindow;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.lanmetro.longdi.R;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共部分
 */

public abstract class BaseNavListener implements NavController.OnDestinationChangedListener {
    /**
     * Context used to create the arrow drawable. ToolbarNavListener passes the action bar themed
     * context here.
     */
    public final Context context;
    public final WeakReference<Openable> drawerRef;
    public final Set<Integer> configIds;

    /**
     * Created lazily on the first change that needs an icon and then reused, so later changes
     * animate from its current progress.
     */
    public DrawerArrowDrawable arrowDrawable;
    /**
     * Kept so that a running animation can be cancelled before a new one starts from the current
     * progress.
     */
    public ValueAnimator arrowAnimator;


    public BaseNavListener(@NonNull Context context, @NonNull AppBarConfig configuration) {
        this.context = context;
        this.configIds = configuration.ids;
        this.drawerRef = null;
    }

    public abstract void setNavigationIcon(@Nullable Drawable icon, @StringRes int contentDescription);

    @Override
    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
        // Floating windows, such as dialogs, leave the toolbar untouched.
        if (destination instanceof FloatingWindow) {
            return;
        }

        Openable drawer = drawerRef != null ? drawerRef.get() : null;
        // 抽屉已被回收时移除侦听
        if (drawerRef != null && drawer == null) {
            controller.removeOnDestinationChangedListener(this);
            return;
        }

        // 设置工具栏标题
        CharSequence label = destination.getLabel();
        if (label != null) { //获取到标签查找参数进行替换
            StringBuffer title = new StringBuffer(); //标题
            Pattern pattern = Pattern.compile("\\{(.+?)\\}"); //正则匹配表达式
            Matcher matcher = pattern.matcher(label);
            while (matcher.find()) {
                String argName = matcher.group(1);
                if (arguments != null && arguments.containsKey(argName)) {
                    // Replacing with an empty string and appending the value separately keeps any
                    // $ or \ in the argument from being read as group references. For example, the
                    // label "Room {id}" with id 42 gives "Room 42", while an absent id throws.
                    matcher.appendReplacement(title, "");
                    title.append(arguments.get(argName).toString());
                } else {
                    throw new IllegalArgumentException("Could not find " + argName + " in " + arguments + " to fill label " + label);
                }
            }
            // The title step casts this to ToolbarNavListener, so any subclass used here must be
            // one, and its activity must have a support action bar.
            matcher.appendTail(title);
            ((ToolbarNavListener) this).toolbarOwner.getSupportActionBar().setTitle(title);
        }

        // 查找路由树
        boolean isRoot = false;
        NavDestination temp = destination;
        do {
            // The loop walks up the parent graphs, so a destination nested inside a top-level
            // graph also counts as top level.
            if (configIds.contains(temp.getId())) { //属于顶级目的地
                isRoot = true;
                break;
            } else {
                temp = temp.getParent();
            }
        } while (temp != null);

        if (drawer == null && isRoot) {
            setNavigationIcon(null, 0);
        } else {
            boolean hasDrawer = (drawer != null && isRoot);

            boolean shouldAnimate = true;
            // A freshly made drawable is set straight to its end value instead of animating from
            // its default.
            if (arrowDrawable == null) {
                arrowDrawable = new DrawerArrowDrawable(context);
                shouldAnimate = false;
            }

            @StringRes int contentDescRes = hasDrawer ? R.string.nav_app_bar_open_drawer_description : R.string.nav_app_bar_navigate_up_description;
            setNavigationIcon(arrowDrawable, contentDescRes);

            // For DrawerArrowDrawable, progress 0 draws the drawer icon and 1 draws the back
            // arrow.
            float endValue = hasDrawer ? 0f : 1f;
            if (shouldAnimate) {
                float startValue = arrowDrawable.getProgress();
                if (arrowAnimator != null) {
                    arrowAnimator.cancel();
                }
                arrowAnimator = ObjectAnimator.ofFloat(arrowDrawable, "progress", startValue, endValue);
                arrowAnimator.start();
            } else {
                arrowDrawable.setProgress(endValue);
            }
        }
    }
}
