/*
 * Handles the group head picker buttons: 0 closes it, and any other value confirms the highlighted
 * head. Confirming compares the picked head id with the current one and simply closes when they
 * match. Otherwise it resends the whole group record through the chat client with only the icon
 * replaced, and closes only when that call returns true.
 */
package app.action;

import android.view.View;

import config.AppConfig;
import app.filelist.HeadItem;
import model.Group;

import com.lanmetro.longdi.Activity.DlgHeadGroup;
import util.CommonUtils;

/**
 * 群组头像选择对话框的点击侦听
 */

public final class HeadGroupClickListener implements View.OnClickListener {
    public final int action;
    public final DlgHeadGroup owner;

    public HeadGroupClickListener(DlgHeadGroup owner, int action) {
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
                // 取得选中项目
                HeadItem item = this.owner.adapter.heads.get(this.owner.adapter.selected);
                // 是否改变
                if (item.id == this.owner.viewModel.getHeadId()) {
                    // 退出返回
                    this.owner.finish();
                } else {
                    // 更新头像
                    Group group = this.owner.viewModel.group.getValue();
                    if (group != null) {
                        // If the group is not loaded or the update call fails, the dialog stays
                        // open so the user can try again.
                        if (AppConfig.INSTANCE.getClient().updateGroup(CommonUtils.parseInt(this.owner.viewModel.groupId.getValue()), group.tribeName, group.tribeType, group.signature, item.id, group.descX, group.notice, group.owner, group.manager1, group.manager2, group.manager3)) {
                            // 退出返回
                            this.owner.finish();
                        }
                    }
                }
            }
        }
    }
}
