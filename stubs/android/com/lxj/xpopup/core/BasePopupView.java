/*
 * Stand-in for XPopup's BasePopupView (the XPopup library is not available). A FrameLayout that
 * inflates its subclass's layout and shows itself in a PopupWindow below the anchor view of its
 * PopupConfig (in the middle of the window when there is none); it draws no shadow. Only the
 * members the app calls: d (the popup info), v() (show), k() (dismiss), s() (run once after the
 * layout is inflated) and getImplLayoutId().
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import popup.PopupConfig;

public class BasePopupView extends FrameLayout {
    public PopupConfig d;
    private PopupWindow window;
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout inflated into the popup; 0 for none. */
    public int getImplLayoutId() {
        return 0;
    }

    /** Runs once, after the layout is inflated: subclasses wire their buttons here. */
    public void s() {
    }

    /** Shows the popup; a popup already showing stays as it is. */
    public BasePopupView v() {
        if (window != null && window.isShowing()) {
            return this;
        }
        if (!created) {
            created = true;
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            }
            s();
        }
        PopupConfig info = d != null ? d : new PopupConfig();
        window = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets the window see touches outside it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(info.dismissOnTouchOutside);
        window.setFocusable(info.dismissOnTouchOutside);
        if (info.atView != null) {
            window.showAsDropDown(info.atView);
        } else if (getContext() instanceof Activity) {
            window.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        return this;
    }

    /** Closes the popup if it is showing. */
    public void k() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}
