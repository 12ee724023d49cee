/*
 * Group tab: shows the shared view model's group list in a UserListAdapter and keeps it in step
 * through an observer. An empty list asks for a load with event 26. Each resume records tab 3 and
 * posts event 61, and a tapped group stores its id in AppConfig and starts PageChatGroup.
 */
package com.lanmetro.longdi.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist.UserItem;
import app.filelist.UserListAdapter;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.R;

import config.AppConfig;

import viewmodel.ConversationListViewModel;

import java.util.Vector;

/**
 * Tab 3: the groups the user belongs to. A group opens its chat.
 */
public class HomeGroup extends Fragment implements UserListAdapter.UserSelectionListener {
    /**
     * Scoped to the activity, so all home tabs share the same instance and its lists.
     */
    public ConversationListViewModel viewModel;
    public UserListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(ConversationListViewModel.class);
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_home_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The current list value is used directly and must be non-null; emptiness is checked right
        // after.
        adapter = new UserListAdapter(viewModel.groupList.getValue(), this);
        list.setAdapter(adapter);
        if (viewModel.groupList.getValue().isEmpty()) {
            // the list is loaded by PageMainHome on event 26 from the stored groups
            AppConfig.INSTANCE.postEvent(26);
        }
        viewModel.groupList.observe(getViewLifecycleOwner(), new Observer<Vector<UserItem>>() {
            @Override
            public void onChanged(Vector<UserItem> groups) {
                // The observer swaps in the new list and redraws all rows.
                adapter.items = groups;
                adapter.notifyDataSetChanged();
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.INSTANCE;
        // Stored before event 61 is posted, so the tab number is in AppConfig by the time the
        // event arrives.
        config.currentTab = 3;
        config.postEvent(61, 3, 0, null);
    }

    /** A group row: index is the group id. */
    @Override
    public void onIndexSelected(int index) {
        AppConfig config = AppConfig.INSTANCE;
        // AppConfig holds the group id as a string; resumeAction 0 means the chat opens with no
        // pending forward.
        config.chatGroupId = "" + index;
        config.resumeAction = 0;
        Intent intent = new Intent();
        intent.setClass(requireContext(), PageChatGroup.class);
        // Started from the activity, so request code 1412 returns to the activity's result
        // handler, not to this fragment.
        requireActivity().startActivityForResult(intent, 1412);
    }

    /** A user row; only groups are listed here. */
    @Override
    public void onUserSelected(String userName) {
    }
}
