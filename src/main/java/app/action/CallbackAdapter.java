package app.action;

import android.content.DialogInterface;

import app.core.PermissionHelper;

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

    public CallbackAdapter(PermissionHelper.ListenerHolder obj) {
        target = obj;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a();
    }

    public void a() {
        if (this.target instanceof BaseActivity.ActivityCallback) {
            ((BaseActivity.ActivityCallback) this.target).onAction();
        } else if (this.target instanceof BaseActivity.ActivityCallbackAlt) {
            ((BaseActivity.ActivityCallbackAlt) this.target).onCancel();
        } else if (this.target instanceof PermissionHelper.ListenerHolder) {
            ((PermissionHelper.ListenerHolder) this.target).onPermissionGranted();
        }
    }
}
