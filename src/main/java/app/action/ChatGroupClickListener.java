/*
 * Handles the group chat page buttons: action 0 closes the page, 1 opens the member list, and any
 * other value opens the group info page. Before starting the page, both openings store the current
 * chat group id from AppConfig in its shared extras map, under GROUPMEMBERS or GROUPINFO, so the
 * id is already there when the new page opens.
 */
package app.action;

import android.content.Intent;
import android.view.View;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageGroupInfo;
import com.lanmetro.longdi.Activity.PageGroupMembers;

import config.AppConfig;

/**
 * 群组消息框按钮侦听相关
 */

public final class ChatGroupClickListener implements View.OnClickListener {
    public final int action;
    public final PageChatGroup owner;

    public ChatGroupClickListener(PageChatGroup owner, int action) {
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
                //跳转到群组成员显示界面
                AppConfig config;
                config = AppConfig.INSTANCE;
                String key = config.getChatGroupId();
                config.getExtras().put("GROUPMEMBERS", key);
                Intent intent = new Intent();
                intent.setClass(this.owner, PageGroupMembers.class);
                // The member page is started for a result, so the owner gets it back under request
                // code 1513. The info page below is started without a result.
                this.owner.startActivityForResult(intent, 1513);
                return;
            }
            default: {
                //跳转群组属性界面
                AppConfig config;
                config = AppConfig.INSTANCE;
                String key = config.getChatGroupId();
                config.getExtras().put("GROUPINFO", key);
                Intent intent = new Intent();
                intent.setClass(this.owner, PageGroupInfo.class);
                this.owner.startActivity(intent);
            }
        }
    }
}
