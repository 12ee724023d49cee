/*
 * Stand-in for XPopup's BubbleAttachPopupView (the XPopup library is not available): a popup shown
 * next to the anchor view of its PopupInfo. BasePopupView already shows at the anchor, so it adds
 * nothing.
 */
package com.lxj.xpopup.core;

import android.content.Context;

/**
 * XPopup's version draws a bubble with an arrow toward the anchor; this one draws only the layout.
 */
public class BubbleAttachPopupView extends BasePopupView {
    public BubbleAttachPopupView(Context context) {
        super(context);
    }
}
