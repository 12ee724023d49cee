/*
 * Tab 1 shows the shared view model's recent list in a RecentAdapter, swaps in every new list
 * through an observer, and on each resume records tab 1, posts event 61 and asks the view model to
 * refresh.
 */
package com.lanmetro.longdi.Fragment;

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

import app.filelist.RecentAdapter;
import app.filelist.RecentMessage;

import com.lanmetro.longdi.R;

import config.AppConfig;

import viewmodel.ConversationListViewModel;

import java.util.Vector;

/**
 * Tab 1: the recent conversations. A row opens its chat (RowClickListener).
 */
public class HomeRecent extends Fragment implements RecentAdapter.ItemListener {
    public ConversationListViewModel viewModel;
    public RecentAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(ConversationListViewModel.class);
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_home_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts from the current list value, which must be non-null; later values arrive through
        // the observer.
        adapter = new RecentAdapter(getContext(), viewModel.recentList.getValue(), this);
        list.setAdapter(adapter);
        viewModel.recentList.observe(getViewLifecycleOwner(), new Observer<Vector<RecentMessage>>() {
            @Override
            public void onChanged(Vector<RecentMessage> recents) {
                // The whole list is replaced and every row redrawn.
                adapter.messages = recents;
                adapter.notifyDataSetChanged();
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.INSTANCE;
        config.currentTab = 1;
        config.postEvent(61, 1, 0, null);
        // Refreshes on every resume, after the tab state has been posted.
        viewModel.refresh();
    }
}
