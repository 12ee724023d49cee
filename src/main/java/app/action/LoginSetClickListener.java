/*
 * Saves the server settings page: 0 closes without saving. Any other value reads the address and
 * port fields, stores them both in LoginInfo's preferences and in its live fields, then closes.
 */
package app.action;

import android.view.View;

import com.lanmetro.longdi.Activity.PageLoginSet;

import util.CommonUtils;

import config.LoginInfo;

/**
 * 设置后台服务器界面
 */

public final class LoginSetClickListener implements View.OnClickListener {
    public final int action;
    public final PageLoginSet owner;

    public LoginSetClickListener(PageLoginSet owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                this.owner.finish();
                return;
            }
            default: {
                //读取输入
                String addr = this.owner.binding.editAddress.getText().toString();
                // Only the port text is trimmed. The address is stored exactly as typed, including
                // any spaces.
                int port = CommonUtils.parseInt(this.owner.binding.editPort.getText().toString().trim());
                //设置保存
                LoginInfo loginInfo = LoginInfo.INSTANCE;
                //保存对象
                loginInfo.prefs.edit().putString("server_addr", addr).apply();
                // apply() writes the preferences in the background, so the in-memory fields are
                // set right after, letting the current session use the new server at once.
                loginInfo.prefs.edit().putInt("server_port", port).apply();
                //更新给当前
                loginInfo.address = addr;
                loginInfo.port = port;
                //退出当前界面
                this.owner.finish();
            }
        }
    }
}
