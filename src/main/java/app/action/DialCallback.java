/*
 * Confirm-dialog action that, once the user confirms, asks the owning user-info page to dial the
 * stored number.
 */
package app.action;

import com.lanmetro.longdi.Activity.BaseActivity;
import com.lanmetro.longdi.Activity.PageUserInfo;

/** 拨号前的回调。 */
public final class DialCallback implements BaseActivity.ConfirmCallback {

    /** 所属页面 */
    public final PageUserInfo page;

    /** 要拨打的号码。 */
    public final String number;

    /** 目的代码。 */
    public final int kind;

    public DialCallback(final PageUserInfo page, final String number, final int type) {
        this.kind = type;
        this.page = page;
        this.number = number;
    }

    @Override
    public final void onAction() {
        // Kind 0 and every other kind take the same path, so the kind given at construction never
        // changes what is dialed.
        switch (kind) {
            case 0:
                this.page.dial(this.number);
                break;
            default:
                this.page.dial(this.number);
                break;
        }
    }

}
