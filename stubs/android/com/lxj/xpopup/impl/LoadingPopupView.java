/*
 * Stand-in for XPopup's LoadingPopupView (the XPopup library is not available). Only the members
 * the app reads: u (the popup's container), x (its title view) and getAnimationDuration().
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;

public class LoadingPopupView extends BasePopupView {
    public FrameLayout u;
    public View x;

    public LoadingPopupView(Context context) {
        super(context);
        u = this;
        x = new TextView(context);
        addView(x);
    }

    /** Length of the show and hide animations, in ms. */
    public int getAnimationDuration() {
        return 300;
    }
}
