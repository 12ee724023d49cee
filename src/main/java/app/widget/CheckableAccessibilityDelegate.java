/*
 * Accessibility delegate that copies a CheckableImageButton's checkable and checked state into the
 * node info and events that accessibility services receive, so the button is reported as a toggle.
 * It reads the stored button afresh on each call, so later state changes show up.
 */
package app.widget;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.google.android.material.internal.CheckableImageButton;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.AccessibilityDelegateCompat;

/** 为可勾选按钮补充勾选状态的无障碍代理。 */
public class CheckableAccessibilityDelegate extends AccessibilityDelegateCompat {

    /** 宿主 */
    public final CheckableImageButton button;

    public CheckableAccessibilityDelegate(final CheckableImageButton v) {
        super();
        this.button = v;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(
        final View host, final AccessibilityNodeInfoCompat info) {
        // The base call fills in the default node data first; the checkable and checked flags are
        // then set on top of it.
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setCheckable(button.isCheckable());
        info.setChecked(button.isChecked());
    }

    @Override
    public void onInitializeAccessibilityEvent(
        final View host, final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        // Events carry only the checked flag, read from the stored button rather than from host.
        event.setChecked(button.isChecked());
    }

}
