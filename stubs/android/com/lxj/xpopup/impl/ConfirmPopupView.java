/*
 * Stand-in for XPopup's ConfirmPopupView (the XPopup library is not available): a confirm dialog,
 * shown with show() as an AlertDialog. Only the members the app sets: title, content, hint
 * (unused here), cancelText, confirmText, cancelListener, confirmListener, isHideCancel and
 * popupInfo.
 */
package com.lxj.xpopup.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends BasePopupView {
    public CharSequence title;
    public CharSequence content;
    public CharSequence hint;
    public CharSequence cancelText;
    public CharSequence confirmText;
    public OnCancelListener cancelListener;
    public OnConfirmListener confirmListener;
    public boolean isHideCancel;

    /** bindLayoutId 0 uses the default look. */
    public ConfirmPopupView(Context context, int bindLayoutId) {
        // bindLayoutId is ignored; XPopup uses that layout instead of its default when it is not
        // 0.
        super(context);
    }

    @Override
    public BasePopupView show() {
        // Shows a platform AlertDialog in place of XPopup's own popup view, so hasShadowBg and
        // atView play no part.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(content);
        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        if (!isHideCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                }
            });
        }
        builder.setCancelable(popupInfo == null || popupInfo.isDismissOnTouchOutside);
        builder.show();
        return this;
    }
}
