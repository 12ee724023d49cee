/*
 * Stand-in for XPopup's BasePopupView (the XPopup library is not available). A FrameLayout that
 * inflates its subclass's layout and shows itself in a PopupWindow below the anchor view of its
 * PopupInfo; it draws no shadow. Only the members the app calls: popupInfo, show(), dismiss(),
 * onCreate() (run after the layout is inflated) and getImplLayoutId().
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo;
    private PopupWindow window;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout inflated into the popup. */
    public int getImplLayoutId() {
        return 0;
    }

    /** Runs after the layout is inflated: subclasses wire their buttons here. */
    protected void onCreate() {
    }

    /**
     * Inflates the layout, lets the subclass wire it (onCreate) and shows the popup below its
     * anchor.
     */
    public BasePopupView show() {
        LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
        onCreate();
        window = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets the window see touches outside it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(popupInfo.isDismissOnTouchOutside);
        window.setFocusable(popupInfo.isDismissOnTouchOutside);
        // Always drops below atView, whatever the subclass; XPopup places each popup type in its
        // own way.
        window.showAsDropDown(popupInfo.atView);
        return this;
    }

    /** Closes the popup if it is showing. */
    public void dismiss() {
        if (window != null && window.isShowing()) {
            // Closes at once; XPopup's dismiss runs an animation and its dismiss callbacks.
            window.dismiss();
        }
    }
}
