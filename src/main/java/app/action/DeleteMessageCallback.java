/*
 * Confirms the deletion of one chat message. onAction removes it from storage through ChatDao,
 * takes its row out of the owning page's adapter list and posts event 35. kind is fixed by the
 * constructor and tells whether target is a group page or a user page, which also decides the flag
 * passed to deleteMessage.
 */
package app.action;

import app.chat.ChatDao;
import app.chat.ChatMessage;
import app.filelist.MessageItem;

import com.lanmetro.longdi.Activity.BaseActivity;
import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;

import config.AppConfig;

/**
 * 单人或群组消息的删除回调
 */

public final class DeleteMessageCallback implements BaseActivity.ConfirmCallback {
    /**
     * 0 for a group page, 1 for a user page; onAction treats every value other than 0 as a user
     * page.
     */
    public final int kind;
    public final Object target;

    public final MessageItem row;
    public final ChatMessage message;

    public DeleteMessageCallback(PageChatGroup owner, MessageItem row, ChatMessage message) {
        kind = 0;
        target = owner;
        this.row = row;
        this.message = message;
    }

    public DeleteMessageCallback(PageChatUser owner, MessageItem row, ChatMessage message) {
        kind = 1;
        target = owner;
        this.row = row;
        this.message = message;
    }

    @Override
    public final void onAction() {
        switch (kind) {
            case 0: {
                PageChatGroup owner = (PageChatGroup) this.target;
                //进行消息删除
                ChatDao.INSTANCE.deleteMessage(message, message.decodeText(), true);
                //改变可见
                owner.adapter.items.remove(row);
                AppConfig.INSTANCE.postEvent(35);
                break;
            }
            default: {
                PageChatUser owner = (PageChatUser) this.target;
                //进行消息删除
                ChatDao.INSTANCE.deleteMessage(message, message.decodeText(), false);
                //改变可见
                owner.adapter.items.remove(row);
                AppConfig.INSTANCE.postEvent(35);
            }
        }
    }
}
