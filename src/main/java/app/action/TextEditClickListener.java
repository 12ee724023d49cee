package app.action;

import android.view.View;

import app.chat.ChatDao;
import config.AppConfig;
import model.Group;

import com.lanmetro.longdi.Activity.DlgTextEdit;

/**
 * 通用的编辑文本框对话框点击侦听
 */

public final class TextEditClickListener implements View.OnClickListener {
    public final int action;
    public final DlgTextEdit owner;

    public TextEditClickListener(DlgTextEdit owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                //取得文本内容
                String text = this.owner.viewModel.type.getValue() == 23 ? this.owner.binding.txtMultiline.getText().toString() : this.owner.binding.txtSingleline.getText().toString();
                //判断是否有变化
                if (!text.equals(this.owner.viewModel.text.getValue())) {
                    //提交修改
                    boolean b = true;
                    switch (this.owner.viewModel.type.getValue()) {
                        case 11:
                            b = AppConfig.INSTANCE.getClient().updateUserInfo(3, text);
                            break;
                        case 12:
                            b = AppConfig.INSTANCE.getClient().updateUserInfo(18, text);
                            break;
                        case 13:
                            b = AppConfig.INSTANCE.getClient().updateUserInfo(19, text);
                            break;
                        case 21: {
                            // 更新群组名称
                            AppConfig config = AppConfig.INSTANCE;
                            int roomId = config.roomId;
                            Group object = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (object != null)
                                b = config.getClient().updateGroup(roomId, text, object.tribeType, object.signature, object.icon, object.descX, object.notice, object.owner, object.manager1, object.manager2, object.manager3);
                            else b = false;
                            break;
                        }
                        case 22: {
                            // 更新群组签名
                            AppConfig config = AppConfig.INSTANCE;
                            int roomId = config.roomId;
                            Group object = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (object != null)
                                b = config.getClient().updateGroup(roomId, object.tribeName, object.tribeType, text, object.icon, object.descX, object.notice, object.owner, object.manager1, object.manager2, object.manager3);
                            else b = false;
                            break;
                        }
                        case 23: {
                            // 更新群组公告
                            AppConfig config = AppConfig.INSTANCE;
                            int roomId = config.roomId;
                            Group object = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (object != null)
                                b = config.getClient().updateGroup(roomId, object.tribeName, object.tribeType, object.signature, object.icon, object.descX, text, object.owner, object.manager1, object.manager2, object.manager3);
                            else b = false;
                            break;
                        }
                        default:
                            return;
                    }
                    if (!b) return;
                }
                //退出对话框
                this.owner.finish();
                return;
            }
            default: {
                this.owner.finish();
                return;
            }
        }
    }
}
