/*
 * Stand-in for XPopup's OnConfirmListener (the XPopup library is not available): run when the
 * confirm dialog's confirm button is pressed.
 */
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
