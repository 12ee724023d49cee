/*
 * Stand-in for XPopup's AttachPopupView (the XPopup library is not available). The app only tests popups
 * with instanceof against it, so it adds nothing to BasePopupView.
 */
package com.lxj.xpopup.core;

import android.content.Context;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }
}
