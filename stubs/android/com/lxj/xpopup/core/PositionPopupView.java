/*
 * Stand-in for XPopup's PositionPopupView (the XPopup library is not available). The app only tests popups
 * with instanceof against it, so it adds nothing to BasePopupView.
 */
package com.lxj.xpopup.core;

import android.content.Context;

public class PositionPopupView extends BasePopupView {
    public PositionPopupView(Context context) {
        super(context);
    }
}
