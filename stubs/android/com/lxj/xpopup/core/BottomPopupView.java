/*
 * Stand-in for XPopup's BottomPopupView (the XPopup library is not available). The app only tests popups
 * with instanceof against it, so it adds nothing to BasePopupView.
 */
package com.lxj.xpopup.core;

import android.content.Context;

public class BottomPopupView extends BasePopupView {
    public BottomPopupView(Context context) {
        super(context);
    }
}
