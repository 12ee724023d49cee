/*
 * Handles the shared text edit dialog: 0 confirms, and any other value closes without saving.
 * Confirming reads the multiline box for type 23 and the single-line box otherwise. When the text
 * differs from the original, it sends the change by type: 11 to 13 go through updateUserInfo,
 * while 21 to 23 rebuild the current group from ChatDao with one field replaced and send it
 * through updateGroup. The dialog closes only when nothing changed or the send returned true.
 */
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
                    boolean sent = true;
                    // type must hold a value, because it is unboxed both here and in the text read
                    // above.
                    switch (this.owner.viewModel.type.getValue()) {
                        case 11:
                            sent = AppConfig.INSTANCE.getClient().updateUserInfo(3, text);
                            break;
                        case 12:
                            sent = AppConfig.INSTANCE.getClient().updateUserInfo(18, text);
                            break;
                        case 13:
                            sent = AppConfig.INSTANCE.getClient().updateUserInfo(19, text);
                            break;
                        case 21: {
                            // 更新群组名称
                            AppConfig config = AppConfig.INSTANCE;
                            // The group is looked up by AppConfig.roomId, not by the id the dialog
                            // was opened with, so roomId must point at the group being edited. A
                            // missing group leaves sent false.
                            int roomId = config.roomId;
                            Group group = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (group != null)
                                sent = config.getClient().updateGroup(roomId, text, group.tribeType, group.signature, group.icon, group.descX, group.notice, group.owner, group.manager1, group.manager2, group.manager3);
                            else sent = false;
                            break;
                        }
                        case 22: {
                            // 更新群组签名
                            AppConfig config = AppConfig.INSTANCE;
                            int roomId = config.roomId;
                            Group group = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (group != null)
                                sent = config.getClient().updateGroup(roomId, group.tribeName, group.tribeType, text, group.icon, group.descX, group.notice, group.owner, group.manager1, group.manager2, group.manager3);
                            else sent = false;
                            break;
                        }
                        case 23: {
                            // 更新群组公告
                            AppConfig config = AppConfig.INSTANCE;
                            int roomId = config.roomId;
                            Group group = ChatDao.INSTANCE.getOrgGroup(roomId + "");
                            if (group != null)
                                sent = config.getClient().updateGroup(roomId, group.tribeName, group.tribeType, group.signature, group.icon, group.descX, text, group.owner, group.manager1, group.manager2, group.manager3);
                            else sent = false;
                            break;
                        }
                        default:
                            // An unknown type returns without finishing, so nothing is sent and
                            // the dialog stays open.
                            return;
                    }
                    // A failed send keeps the dialog open with the edited text, so the user can
                    // retry.
                    if (!sent) return;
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
