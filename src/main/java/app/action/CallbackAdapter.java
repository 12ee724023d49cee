/*
 * Wraps one of three callback kinds as a dialog button listener, and on a click calls the cancel
 * or confirm callback that the stored target implements.
 */
package app.action;

import android.content.DialogInterface;

import com.lanmetro.longdi.Activity.BaseActivity;

/**
 * 回调转发
 */

public final class CallbackAdapter implements DialogInterface.OnClickListener {
    /**
     * Holds whichever callback the constructor got. forward() decides what to call by testing its
     * runtime type.
     */
    public final Object target;

    public CallbackAdapter(BaseActivity.ConfirmCallback callback) {
        target = callback;
    }

    public CallbackAdapter(BaseActivity.CancelCallback callback) {
        target = callback;
    }

    public CallbackAdapter(app.core.PermissionHelper.ListenerHolder callback) {
        target = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        forward();
    }

    public void forward() {
        // Cancel is tested first, so a target that implements both interfaces only gets onCancel.
        // A target of neither type is ignored.
        if (this.target instanceof BaseActivity.CancelCallback) {
            ((BaseActivity.CancelCallback) this.target).onCancel();
            return;
        }
        BaseActivity.ConfirmCallback callback = this.target instanceof BaseActivity.ConfirmCallback ? (BaseActivity.ConfirmCallback) this.target : null;
        if (callback != null) {
            callback.onAction();
        }
    }
}
