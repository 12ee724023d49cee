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

    public UserInfoClickListener(final PageUserInfo p, final int i) {
        this.index = i;
        this.page = p;
    }

    /**
     * Index 0 closes the page and 1 returns the shown user with result type 1. Index 2 offers the
     * phone number, and any other index offers the mobile number.
     */
    @Override
    public final void onClick(final View v) {
        switch (index) {
            case 0: /* 点了关闭 */
                final PageUserInfo ebe = this.page;

                ebe.finish();

                break;
            case 1: /* 选择人员 */
                final PageUserInfo eu = this.page;

                final AppConfig iv = AppConfig.INSTANCE;
                // With no user loaded, the selected user is stored as an empty string.
                iv.selectedUser = eu.viewModel.user.getValue() == null ? "" : eu.viewModel.user.getValue().userId;
                iv.forwardState = 1;
                eu.setResult(Activity.RESULT_OK);
                eu.finish();

                break;
            case 2: /* 拨打电话号码 */
                final PageUserInfo fa = this.page;

                final String phone = fa.viewModel.user.getValue().officetel;

                // Numbers shorter than three characters open no dialog.
                if (phone.length() >= 3) {
                    fa.showConfirmDialog(fa.getString(R.string.dial), phone,
                        new DialCallback(fa, phone, 0), null);
                }

                break;
            default: /* 拨打手机号码 */
                final PageUserInfo fg = this.page;

                final String mobile = fg.viewModel.user.getValue().mobile;

                if (mobile.length() >= 3) {
                    fg.showConfirmDialog(fg.getString(R.string.dial), mobile,
                        new DialCallback(fg, mobile, 1), null);
                }

                break;
        }
    }
}
