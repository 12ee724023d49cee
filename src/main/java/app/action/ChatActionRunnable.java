package app.action;

import app.chat.ChatDao;
import app.chat.ChatMessage;
import app.filelist.MessageItem;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;

import config.AppConfig;

/**
 * 单人或群组消息的删除回调
 */

public final class ChatActionRunnable implements com.lanmetro.longdi.Activity.BaseActivity.ActivityCallback {
    public final int kind;
    public final Object target;

    public final MessageItem member;
    public final ChatMessage chatItem;

    public ChatActionRunnable(PageChatGroup owner, MessageItem adapter, ChatMessage item) {
        kind = 0;
        target = owner;
        member = adapter;
        chatItem = item;
    }

    public ChatActionRunnable(PageChatUser owner, MessageItem adapter, ChatMessage item) {
        kind = 1;
        target = owner;
        member = adapter;
        chatItem = item;
    }

    @Override
    public final void onAction() {
        switch (kind) {
            case 0: {
                PageChatGroup owner = (PageChatGroup) this.target;
                MessageItem adapter = member;
                ChatMessage item = chatItem;
                //进行消息删除
                ChatDao.INSTANCE.deleteMessage(item, item.decodeText(), true);
                //改变可见
                owner.adapter.items.remove(adapter);
                AppConfig.INSTANCE.sendEvent(35);
                break;
            }
            default: {
                PageChatUser owner = (PageChatUser) this.target;
                MessageItem adapter = member;
                ChatMessage item = chatItem;
                //进行消息删除
                ChatDao.INSTANCE.deleteMessage(item, item.decodeText(), false);
                //改变可见
                owner.adapter.items.remove(adapter);
                AppConfig.INSTANCE.sendEvent(35);
            }
        }
    }
}
