package app.action;

import android.content.DialogInterface;

import com.lanmetro.longdi.Activity.BaseActivity;

/**
 * 回调转发
 */

public final class CallbackAdapter implements DialogInterface.OnClickListener {
    public final Object target;

    public CallbackAdapter(BaseActivity.ActivityCallback obj) {
        target = obj;
    }

    public CallbackAdapter(BaseActivity.ActivityCallbackAlt obj) {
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
        if (this.target instanceof BaseActivity.ActivityCallbackAlt) {
            ((BaseActivity.ActivityCallbackAlt) this.target).onCancel();
            return;
        }
        BaseActivity.ActivityCallback obj = this.target instanceof BaseActivity.ActivityCallback ? (BaseActivity.ActivityCallback) this.target : null;
        if (obj != null) {
            obj.onAction();
        }
    }
}
