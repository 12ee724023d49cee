/*
 * Handles the user head picker buttons: 0 closes it, and any other value confirms the highlighted
 * head. When the head has changed, it builds a packet carrying the user id and the new head id,
 * encrypts it with LocalTool, and sends it as a frame through the client session. The dialog
 * closes only when the send went out.
 */
package app.action;

import android.view.View;

import app.chat.ChatClient;
import config.AppConfig;
import app.filelist.HeadItem;
import protocol.Frame;
import bytebuffer.PacketBuilder;

import co.telnelor.LocalTool;

import com.lanmetro.longdi.Activity.DlgHeadUser;

/**
 * 集成的好友头像选择对话框点击按钮监听回调
 */

public final class HeadUserClickListener implements View.OnClickListener {
    public final int action;
    public final DlgHeadUser owner;

    public HeadUserClickListener(DlgHeadUser owner, int action) {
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
                if (item.id == this.owner.viewModel.headId.getValue().intValue()) {
                    // 退出返回
                    this.owner.finish();
                } else {
                    // 更新头像
                    ChatClient client = AppConfig.INSTANCE.getClient();
                    int headId = item.id;
                    boolean sent = false;
                    // 仅在已连接且状态为2时发送
                    if (client.connected && client.state == 2) {
                        String token = client.userId;
                        PacketBuilder builder = new PacketBuilder();
                        builder.userId = token;
                        builder.flags = 1;
                        builder.flags = 64;
                        builder.body.headId = headId;
                        Frame frame = new Frame();
                        byte[] data = builder.build();
                        frame.set(48, new LocalTool().desEncryptProtocol(data));
                        sent = client.getSession().trySend(frame);
                    }
                    // When the client is not connected, is not in state 2, or trySend returns
                    // false, the dialog stays open for another try.
                    if (sent) {
                        // 退出返回
                        this.owner.finish();
                    }
                }
            }
        }
    }
}
