package app.action;

import android.content.DialogInterface;

import com.lanmetro.longdi.Activity.BaseActivity;

/**
 * 回调转发
 */

public final class CallbackAdapter implements DialogInterface.OnClickListener {
    public final Object target;

    public CallbackAdapter(BaseActivity.ConfirmCallback obj) {
        target = obj;
    }

    public CallbackAdapter(BaseActivity.CancelCallback obj) {
        target = obj;
    }

    public CallbackAdapter(app.core.PermissionHelper.ListenerHolder obj) {
        target = obj;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        forward();
    }

    public void forward() {
        if (this.target instanceof BaseActivity.CancelCallback) {
            ((BaseActivity.CancelCallback) this.target).onCancel();
            return;
        }
        BaseActivity.ConfirmCallback obj = this.target instanceof BaseActivity.ConfirmCallback ? (BaseActivity.ConfirmCallback) this.target : null;
        if (obj != null) {
            obj.onAction();
        }
    }
}
