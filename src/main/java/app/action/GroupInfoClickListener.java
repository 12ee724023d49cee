/*
 * Routes taps on the group info page: 0 closes it, 1 opens the group head picker, and 2, 3 and any
 * other value open the shared text edit dialog for the group's name, signature or notice. Every
 * branch except closing reads the group from the view model and does nothing while that group is
 * still null. The type codes 21, 22 and 23 passed to showTextEdit are the ones
 * TextEditClickListener switches on to choose which group field to send back.
 */
package app.action;

import android.content.Intent;
import android.view.View;

import com.lanmetro.longdi.Activity.DlgHeadGroup;
import com.lanmetro.longdi.Activity.PageGroupInfo;
import com.lanmetro.longdi.R;

import config.AppConfig;
import model.Group;
import util.CommonUtils;

/**
 * 群组属性界面相关
 */

public final class GroupInfoClickListener implements View.OnClickListener {
    public final int action;
    public final PageGroupInfo owner;

    public GroupInfoClickListener(PageGroupInfo owner, int action) {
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
            case 1: {
                //可编辑时才能修改
                if (this.owner.viewModel.canEdit()) {
                    //修改头像
                    Group group = this.owner.viewModel.group.getValue();
                    if (group != null) {
                        // 转到人像选择对话框
                        AppConfig config;
                        config = AppConfig.INSTANCE;
                        String key = group.tribeId;
                        // The tribe id goes into AppConfig's shared extras under GROUPHEAD before
                        // DlgHeadGroup starts, so the picker can find the group it edits.
                        config.getExtras().put("GROUPHEAD", key);
                        Intent intent = new Intent();
                        intent.setClass(this.owner, DlgHeadGroup.class);
                        this.owner.startActivity(intent);
                    }
                }
                return;
            }
            case 2: {
                //打开群组名字修改对话框
                Group group = this.owner.viewModel.group.getValue();
                if (group != null) {
                    AppConfig.INSTANCE.showTextEdit(this.owner, CommonUtils.parseInt(group.tribeId), 21, this.owner.getString(R.string.tl_groupname), group.tribeName, 30, this.owner.viewModel.canEdit());
                }
                return;
            }
            case 3: {
                //打开群组签名修改对话框
                Group group = this.owner.viewModel.group.getValue();
                if (group != null) {
                    AppConfig.INSTANCE.showTextEdit(this.owner, CommonUtils.parseInt(group.tribeId), 22, this.owner.getString(R.string.tl_groupsignature), group.signature, 200, this.owner.viewModel.canEdit());
                }
                return;
            }
            default: {
                //打开群组公告修改对话框
                Group group = this.owner.viewModel.group.getValue();
                if (group != null) {
                    AppConfig.INSTANCE.showTextEdit(this.owner, CommonUtils.parseInt(group.tribeId), 23, this.owner.getString(R.string.tl_groupnotice), group.notice, 200, this.owner.viewModel.canEdit());
                }
            }
        }
    }
}
