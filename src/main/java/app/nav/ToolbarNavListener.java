package app.nav;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import d.i_2;
import d.l_2;
import d.w_2;

/**
 * 工具条导航
 */

public class ToolbarNavListener extends BaseNavListener {
    public final i_2 toolbarOwner;

    public ToolbarNavListener(@NonNull i_2 requestWrapper, @NonNull AppBarConfig configuration) {
        super(((l_2.b_2) requestWrapper.H().f()).this$0.N(), configuration);
        toolbarOwner = requestWrapper;
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon, @StringRes int contentDescription) {
        d.a_2 actionBar = toolbarOwner.I();
        //设置导航显示
        if (icon == null) {
            actionBar.c(false);
        } else {
            actionBar.c(true);
            l_2 wrapper = ((l_2.b_2) toolbarOwner.H().f()).this$0;
            wrapper.R(); //确保操作条对象创建
            d.a_2 temp = wrapper.k;
            if (temp != null) {
                w_2 toolbarActionBar = (w_2) temp;
                toolbarActionBar.e.v(icon);
                toolbarActionBar.e.o(contentDescription);
            }
        }
    }
}
