/*
 * Stand-in for XPopup's OnCancelListener (the XPopup library is not available): run when the
 * confirm dialog's cancel button is pressed.
 */
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
