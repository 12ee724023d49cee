/*
 * Stand-in for XPopup's LoadingPopupView (the XPopup library is not available). Only the members
 * the app reads: centerPopupContainer, tv_title (its title view) and getAnimationDuration().
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;

public class LoadingPopupView extends BasePopupView {
    public FrameLayout centerPopupContainer;
    public View tv_title;

    public LoadingPopupView(Context context) {
        super(context);
        // Here the popup is its own container; XPopup's CenterPopupView uses a separate inner
        // FrameLayout.
        centerPopupContainer = this;
        tv_title = new TextView(context);
        addView(tv_title);
    }

    /** Length of the show and hide animations, in ms. */
    public int getAnimationDuration() {
        return 300;
    }
}
