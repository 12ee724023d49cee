/*
 * Click handler for the login page's two buttons, picked by the mode given at construction. Mode 0
 * reads the account and password fields, shows a loading dialog the user cannot cancel, and hands
 * the credentials to the shared AppConfig singleton to start the login. Any other mode marks the
 * shared extras and opens the login settings page.
 */
package app.action;

import android.content.Intent;
import android.view.View;

import com.lanmetro.longdi.Activity.PageLoginSet;
import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.R;

import config.AppConfig;

/** 按钮回调。 */
public final class LoginClickListener implements View.OnClickListener {

    /** 所属页面 */
    public final PageMainLogin page;

    /** 按钮代号：0 为登录，其余为登录设置。 */
    public final int mode;

    public LoginClickListener(final PageMainLogin page, final int mode) {
        this.mode = mode;
        this.page = page;
    }

    @Override
    public final void onClick(final View v) {
        switch (mode) {
            case 0: /* 登录按钮 */
                final String username =
                    String.valueOf(this.page.binding.editAccount.getText());
                final String password =
                    String.valueOf(this.page.binding.editPassword.getText());

                this.page.setLoading(true);
                // The dialog is optional; when it is null the login still starts, only without a
                // visible progress dialog.
                if (this.page.loadingDialog != null) {
                    this.page.loadingDialog.setMessage(R.string.s_tip_logining);
                    // Made non-cancelable so the user cannot dismiss it while the login runs.
                    this.page.loadingDialog.setCancelableState(false);

                    /* 以 "dlgprocessing" 为标签显示加载框 */
                    // The tag lets the fragment manager find this dialog again by name.
                    this.page.loadingDialog.show(this.page.getSupportFragmentManager(), "dlgprocessing");
                }

                final AppConfig config = AppConfig.INSTANCE;

                // The credentials must be stored on the singleton before startLogin, which takes
                // no arguments.
                config.account = username;
                config.password = password;
                config.startLogin();

                break;
            default: /* 登录设置 */
                // The HOMELOGIN entry is written before startActivity, so it is already present
                // when the settings page starts.
                AppConfig.INSTANCE.getExtras().put("HOMELOGIN", "SET");
                Intent intent = new Intent();
                intent.setClass(this.page, PageLoginSet.class);
                this.page.startActivity(intent);

                break;
        }
    }
}
