/*
 * On long press, stores the pressed message item and its file path in the shared AppConfig, picks
 * one of four popup variants from the message type, send direction and transfer status, and shows
 * it anchored to the pressed view. The selection is written before the variant is chosen, so it
 * stays set even when no popup appears.
 */
package app.filelist;

import android.content.Context;
import android.view.View;

import com.lanmetro.longdi.view.CustPopOnlyDelete;
import com.lanmetro.longdi.view.CustPopSaveTransDelete;
import com.lanmetro.longdi.view.CustPopTransCopyDelete;
import com.lanmetro.longdi.view.CustPopTransDelete;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;

import app.chat.ChatMessage;
import app.chat.TransferRecord;
import config.AppConfig;

import java.util.Objects;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final MessageAdapter.MessageViewHolder holder;
    public final MessageAdapter adapter;

    public ItemLongClickListener(MessageAdapter adapter, MessageAdapter.MessageViewHolder holder) {
        this.adapter = adapter; this.holder = holder;
    }
    @Override public boolean onLongClick(View view) {
        int pos = holder.getAdapterPosition();
        MessageItem item = adapter.items.get(pos);
        Objects.requireNonNull(item);
        AppConfig cfg = AppConfig.INSTANCE;
        Context ctx = adapter.context;
        ChatMessage message = item.message;
        int popupKind = 0;
        cfg.selectedItem = item;
        // Cleared on every press so that an earlier item's path never remains when this item has
        // no transfer record.
        cfg.selectedName = "";
        TransferRecord record = item.file;
        if (record != null) cfg.selectedName = record.path;
        // Pick the popup variant: 1 = delete only, 2 = trans/delete, 3 = save/trans/delete
        // and 4 = trans/copy/delete
        switch (message.msgType) {
            // A msgType not listed below leaves popupKind at 0, and then no popup is shown.
            case 33:
                // A msgType 33 item gets the delete-only popup whatever its record or path.
                popupKind = 1;
                break;
            case 31:
                // For example, a 31 item whose record is null or whose path is empty gets 1
                // (delete only), and one with a non-empty path gets 2.
                popupKind = cfg.selectedName.isEmpty() ? 1 : 2;
                break;
            case 34:
                popupKind = cfg.selectedName.isEmpty() ? 1 : 2;
                break;
            case 32:
                // When sendType is 0, save is offered only for record.status 2, the same code the
                // click handler saves from disk.
                if (message.sendType == 0) {
                    if (cfg.selectedName.isEmpty()) popupKind = 1;
                    else popupKind = record == null || record.status != 2 ? 1 : 3;
                } else {
                    // Sent files skip the status check, matching the click handler, which saves
                    // sent files from the send directory without looking at status.
                    popupKind = cfg.selectedName.isEmpty() || item.file == null ? 1 : 3;
                }
                break;
            // msgType 0 (text) gets the trans/copy/delete popup.
            case 0:
                popupKind = 4;
                break;
        }
        if (popupKind >= 1 && popupKind <= 4) {
            cfg.selectedItem = item;
            BasePopupView popupView;
            PopupInfo popupInfo;
            if (popupKind == 1) {
                // All four branches build the same PopupInfo and differ only in the popup class,
                // so a settings change must be copied into each branch.
                popupInfo = new PopupInfo();
                popupInfo.isDismissOnTouchOutside = true;
                popupInfo.hasShadowBg = false;
                popupInfo.atView = view;
                popupView = new CustPopOnlyDelete(ctx);
            } else if (popupKind == 2) {
                popupInfo = new PopupInfo();
                popupInfo.isDismissOnTouchOutside = true;
                popupInfo.hasShadowBg = false;
                popupInfo.atView = view;
                popupView = new CustPopTransDelete(ctx);
            } else if (popupKind == 3) {
                popupInfo = new PopupInfo();
                popupInfo.isDismissOnTouchOutside = true;
                popupInfo.hasShadowBg = false;
                popupInfo.atView = view;
                popupView = new CustPopSaveTransDelete(ctx);
            } else {
                popupInfo = new PopupInfo();
                popupInfo.isDismissOnTouchOutside = true;
                popupInfo.hasShadowBg = false;
                popupInfo.atView = view;
                popupView = new CustPopTransCopyDelete(ctx);
            }
            // Every branch above assigns both popupInfo and popupView, so both are set here.
            popupView.popupInfo = popupInfo;
            popupView.show();
        }
        // True consumes the long press even when popupKind stayed 0, so Android does not also
        // deliver a click for this press.
        return true;
    }
}
