/*
 * Stand-in for XPopup's ConfirmPopupView (the XPopup library is not available): a confirm dialog,
 * shown with v() as an AlertDialog. Only the members the app sets: D title, E content, F hint
 * (unused here), G cancel text, H confirm text, x cancel action, y confirm action, L hide the
 * cancel button, d the popup info.
 */
package com.lxj.xpopup.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.listener.ActionListener;

import com.lxj.xpopup.core.BasePopupView;

public class ConfirmPopupView extends BasePopupView {
    public CharSequence D;
    public CharSequence E;
    public CharSequence F;
    public CharSequence G;
    public CharSequence H;
    public ActionListener x;
    public ActionListener y;
    public boolean L;

    /** bindLayoutId 0 uses the default look. */
    public ConfirmPopupView(Context context, int bindLayoutId) {
        super(context);
    }

    @Override
    public BasePopupView v() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(D).setMessage(E);
        builder.setPositiveButton(H, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (y != null) {
                    y.onAction();
                }
            }
        });
        if (!L) {
            builder.setNegativeButton(G, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (x != null) {
                        x.onAction();
                    }
                }
            });
        }
        builder.setCancelable(d == null || d.dismissOnTouchOutside);
        builder.show();
        return this;
    }
}
