/*
 * Lists forward targets in one RecyclerView, refilled each time a mode button is pressed.
 * selectMode builds UserItems from ChatDao for the recent chats, the contacts or the groups, marks
 * the matching button, and replaces the adapter's list. A tapped user or group opens a confirm
 * dialog whose confirm callback carries the chosen id. The page starts in mode 1.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import util.CommonUtils;

import app.action.SelChatClickListener;
import app.action.SelChatModeCallback;
import app.action.SelChatResultCallback;
import app.chat.ChatDao;
import app.chat.ChatMessage;
import app.filelist.UserItem;
import app.filelist.UserListAdapter;

import com.lanmetro.longdi.R;

import databinding.PageSelChatBinding;

import model.Contact;
import model.Group;

import java.util.Vector;

/**
 * Picks the chat a message is forwarded to, from the recent chats, the contacts or the groups
 * (selectMode 1, 2, 3). A confirmed pick is handed back through AppConfig with RESULT_OK: a user by
 * SelChatResultCallback, a group by SelChatModeCallback.
 */
public class PageSelChat extends BaseActivity<PageSelChatBinding> implements UserListAdapter.UserSelectionListener {

    /**
     * Created empty in onCreate and refilled by every selectMode call.
     */
    public UserListAdapter adapter;
    /**
     * The last value passed to selectMode, stored even when it is not 1, 2 or 3.
     */
    public int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, or the views would be built with the
        // default theme.
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        binding = PageSelChatBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        binding.layTopHead.txtTitle.setText(R.string.sel_chat_title);
        // Code 0 is the back button; codes 1, 2 and 3 match the selectMode values.
        binding.layTopHead.btnBack.setOnClickListener(new SelChatClickListener(this, 0));
        binding.btnModeRecent.setOnClickListener(new SelChatClickListener(this, 1));
        binding.btnModeUsers.setOnClickListener(new SelChatClickListener(this, 2));
        binding.btnModeGroups.setOnClickListener(new SelChatClickListener(this, 3));
        adapter = new UserListAdapter(new Vector<UserItem>(), this);
        binding.listSel.setLayoutManager(new LinearLayoutManager(this));
        binding.listSel.setAdapter(adapter);
        selectMode(1);
    }

    /** Lists the recent chats (1), the contacts (2) or the groups (3). */
    public void selectMode(int newMode) {
        mode = newMode;
        Vector<UserItem> items = new Vector<UserItem>();
        ChatDao dao = ChatDao.INSTANCE;
        // Any mode other than 1 or 2 falls through to the group list.
        if (newMode == 1) {
            // a recent user chat has group id 0 and the peer as account
            for (ChatMessage row : dao.getRecentSessions()) {
                // The group id goes into the item's type field, so a user chat yields type 0 with
                // the peer account as name.
                items.add(newItem(row.groupId, row.account));
            }
        } else if (newMode == 2) {
            for (Contact contact : dao.getAllOrgUsers()) {
                // Contacts are entered as type 0 with the user id as name, the same shape as a
                // recent user chat.
                items.add(newItem(0, contact.userId));
            }
        } else {
            for (Group group : dao.getAllOrgGroups()) {
                // A group row stores its parsed tribeId as type and its tribeName as name.
                items.add(newItem(CommonUtils.parseInt(group.tribeId), group.tribeName));
            }
        }
        // Exactly one button is selected for modes 1 to 3; any other mode still lists groups but
        // selects no button.
        binding.btnModeRecent.setSelected(newMode == 1);
        binding.btnModeUsers.setSelected(newMode == 2);
        binding.btnModeGroups.setSelected(newMode == 3);
        // The whole list is replaced, so notifyDataSetChanged redraws every row.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    private static UserItem newItem(int type, String name) {
        UserItem item = new UserItem();
        item.type = type;
        item.name = name;
        return item;
    }

    @Override
    public void onUserSelected(String userId) {
        // No message and no cancel action; the user id travels inside the confirm callback.
        showConfirmDialog(getString(R.string.sel_confirm), null, new SelChatResultCallback(this, userId), null);
    }

    /** A group row: its group id. */
    @Override
    public void onIndexSelected(int groupId) {
        // The same dialog as for users, but the group id is passed to SelChatModeCallback.
        showConfirmDialog(getString(R.string.sel_confirm), null, new SelChatModeCallback(this, groupId), null);
    }
}
