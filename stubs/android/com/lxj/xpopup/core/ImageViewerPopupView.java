/*
 * Stand-in for XPopup's ImageViewerPopupView (the XPopup library is not available). The app only tests popups
 * with instanceof against it, so it adds nothing to BasePopupView.
 */
package com.lxj.xpopup.core;

import android.content.Context;

public class ImageViewerPopupView extends BasePopupView {
    public ImageViewerPopupView(Context context) {
        super(context);
    }
}
