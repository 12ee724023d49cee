package app.action;

import com.lanmetro.longdi.Activity.BaseActivity;

/**
 * 回调转发
 */

public final class CallbackAdapter implements l3.b_2, com.blankj.utilcode.util.b_2.d_2 {
    public final Object target;

    public CallbackAdapter(BaseActivity.ActivityCallback obj) {
        target = obj;
    }

    public CallbackAdapter(BaseActivity.ActivityCallbackAlt obj) {
        target = obj;
    }

    public CallbackAdapter(app.core.AppManager.ListenerHolder obj) {
        target = obj;
    }

    @Override
    public void a() {
        BaseActivity.ActivityCallback obj = (BaseActivity.ActivityCallback) this.target;
        if (obj != null) {
            obj.onConfirm();
        }
    }
}
