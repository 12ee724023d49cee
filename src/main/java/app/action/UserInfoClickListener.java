/*
 * Click handler for the user-info page's buttons, picked by index. Index 0 closes the page, and
 * index 1 returns the shown user's id through AppConfig with forward state 1. Index 2 offers to
 * dial the office phone and any other index offers to dial the mobile, each through a confirm
 * dialog that carries a DialCallback.
 */
package app.action;

import android.app.Activity;
import android.view.View;

import com.lanmetro.longdi.Activity.PageUserInfo;
import com.lanmetro.longdi.R;

import config.AppConfig;

/** 用户信息页的按钮回调。 */
public final class UserInfoClickListener implements View.OnClickListener {

    /** 所属页面 */
    public final PageUserInfo page;

    /** 按钮代号。 */
    public final int index;

    public UserInfoClickListener(final PageUserInfo page, final int index) {
        this.index = index;
        this.page = page;
    }

    @Override
    public final void onClick(final View v) {
        switch (index) {
            case 0: /* 点了关闭 */
                this.page.finish();

                break;
            case 1: /* 选择人员 */
                final AppConfig config = AppConfig.INSTANCE;
                // When the view model holds no user, an empty id is stored instead of failing.
                config.selectedUser = this.page.viewModel.user.getValue() == null ? "" : this.page.viewModel.user.getValue().userId;
                config.forwardState = 1;
                this.page.setResult(Activity.RESULT_OK);
                this.page.finish();

                break;
            case 2: /* 拨打电话号码 */
                // Assumes the view model already holds a user whose office number is not null.
                final String phone = this.page.viewModel.user.getValue().officetel;

                // Numbers shorter than three characters, the empty one included, show no dialog:
                // "12" is ignored but "110" prompts.
                if (phone.length() >= 3) {
                    this.page.showConfirmDialog(this.page.getString(R.string.dial), phone,
                        new DialCallback(this.page, phone, 0), null);
                }

                break;
            default: /* 拨打手机号码 */
                final String mobile = this.page.viewModel.user.getValue().mobile;

                if (mobile.length() >= 3) {
                    // Kind 1 marks the mobile number, and no cancel callback is passed;
                    // DialCallback dials it the same way as kind 0.
                    this.page.showConfirmDialog(this.page.getString(R.string.dial), mobile,
                        new DialCallback(this.page, mobile, 1), null);
                }

                break;
        }
    }
}
