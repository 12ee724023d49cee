/*
 * Lists every contact that ChatDao returns as a user row, and on a tap asks for confirmation
 * before handing the chosen user id to SelChatResultCallback. The list is built once in onCreate
 * and is not refreshed afterwards.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.action.PopupClickListener;
import app.action.SelChatResultCallback;
import app.chat.ChatDao;
import app.filelist.UserItem;
import app.filelist.UserListAdapter;

import com.lanmetro.longdi.R;

import databinding.PageSelUserBinding;

import model.Contact;

import java.util.Vector;

/**
 * Picks the contact a file is forwarded to. A confirmed pick is handed back through AppConfig with
 * RESULT_OK by SelChatResultCallback.
 */
public class PageSelUser extends BaseActivity<PageSelUserBinding> implements UserListAdapter.UserSelectionListener {

    /**
     * Filled once in onCreate with every contact that ChatDao holds.
     */
    public UserListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the white theme applies to the inflated views.
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        binding = PageSelUserBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        binding.layTopHead.txtTitle.setText(R.string.sel_user_title);
        binding.layTopHead.btnBack.setOnClickListener(new PopupClickListener(this));
        Vector<UserItem> items = new Vector<UserItem>();
        for (Contact contact : ChatDao.INSTANCE.getAllOrgUsers()) {
            UserItem item = new UserItem();
            // Type 0 marks a user row; the name field holds the contact's user id, not a display
            // name.
            item.type = 0;
            item.name = contact.userId;
            items.add(item);
        }
        adapter = new UserListAdapter(items, this);
        binding.listSel.setLayoutManager(new LinearLayoutManager(this));
        binding.listSel.setAdapter(adapter);
    }

    @Override
    public void onUserSelected(String userId) {
        // The dialog has no message and no cancel action; only the confirm callback carries the
        // user id.
        showConfirmDialog(getString(R.string.sel_confirm), null, new SelChatResultCallback(this, userId), null);
    }

    /** A group row; only contacts are listed here. */
    @Override
    public void onIndexSelected(int groupId) {
    }
}
