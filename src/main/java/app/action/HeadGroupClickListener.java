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
                DlgHeadGroup owner = this.owner;
                owner.finish();
                return;
            }
            default: {
                DlgHeadGroup owner = this.owner;
                // 取得选中项目
                HeadItem item = owner.adapter.heads.get(owner.adapter.selected);
                // 是否改变
                if (item.id == owner.viewModel.getHeadId()) {
                    // 退出返回
                    owner.finish();
                } else {
                    // 更新头像
                    Group object = owner.viewModel.group.getValue();
                    if (object != null) {
                        if (AppConfig.INSTANCE.getClient().updateGroup(CommonUtils.parseInt(owner.viewModel.groupId.getValue()), object.tribeName, object.tribeType, object.signature, item.id, object.descX, object.notice, object.owner, object.manager1, object.manager2, object.manager3)) {
                            // 退出返回
                            owner.finish();
                        }
                    }
                }
            }
        }
    }
}
