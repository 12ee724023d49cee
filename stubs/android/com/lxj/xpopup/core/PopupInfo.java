/*
 * Stand-in for XPopup's PopupInfo (the XPopup library is not available): the settings a popup is
 * shown with. Only the fields the app sets.
 */
package com.lxj.xpopup.core;

import android.view.View;

/**
 * hasShadowBg starts false here; XPopup's starts it true.
 */
public class PopupInfo {
    /** Set by the confirm dialogs; the stand-in has nothing it switches. */
    public boolean enabled;
    /** A touch outside the popup closes it. */
    public boolean isDismissOnTouchOutside = true;
    /** Dim the window behind the popup (the stand-in popups draw no shadow). */
    public boolean hasShadowBg;
    /** The view the popup is shown below. */
    public View atView;
}
