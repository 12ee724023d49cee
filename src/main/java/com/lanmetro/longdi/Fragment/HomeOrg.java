/*
 * Tab 2 shows the shared organisation tree through a TreeAdapter. When no tree exists yet, it
 * shows an expanded empty root and posts event 25 to have one built. One observer swaps in every
 * new tree, and another expands the folders down to a selected department. A tapped user node
 * stores the node's subtitle as the chat user and starts PageChatUser.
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

import app.filelist.TreeAdapter;
import app.filelist.TreeNode;

import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.R;

import config.AppConfig;

import model.DepRecord;

import viewmodel.ConversationListViewModel;

/**
 * Tab 2: the organisation tree. Folders open and close; a user opens the chat with that user.
 */
public class HomeOrg extends Fragment implements TreeAdapter.NodeClickListener {
    public ConversationListViewModel viewModel;
    public TreeAdapter adapter;
    /**
     * Kept as a field, unlike the local lists of the other tabs.
     */
    public RecyclerView list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(ConversationListViewModel.class);
        list = (RecyclerView) inflater.inflate(R.layout.fragment_home_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        TreeNode root = viewModel.orgTree.getValue();
        // The placeholder root is only given to the adapter; it is never stored in the view model.
        if (root == null) {
            root = new TreeNode(TreeNode.TYPE_NODE);
            root.expanded = true;
            // the tree is built by PageMainHome on event 25 from the stored directory
            AppConfig.INSTANCE.postEvent(25);
        }
        adapter = new TreeAdapter(root, this);
        list.setAdapter(adapter);
        viewModel.orgTree.observe(getViewLifecycleOwner(), new Observer<TreeNode>() {
            @Override
            public void onChanged(TreeNode tree) {
                // Replaces the placeholder or an older tree; the folders of the new tree keep
                // their own expanded flags.
                adapter.tree = tree;
                adapter.notifyDataSetChanged();
            }
        });
        viewModel.selectedDepartment.observe(getViewLifecycleOwner(), new Observer<DepRecord>() {
            @Override
            public void onChanged(DepRecord department) {
                // The view is redrawn only when the department was found; a null or unknown
                // department changes nothing.
                if (department != null && openFolder(adapter.tree, department.depId)) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return list;
    }

    /** Opens the folders down to the department depId; true when it was found. */
    public boolean openFolder(TreeNode node, int depId) {
        // Depth-first search that matches a folder's level against depId and sets expanded on
        // every folder along the path to the first match. For example, root → A(level 5) → B(level
        // 9) with depId 9: A does not match, the search inside A finds B, B is expanded, then A is
        // expanded, and the result is true. Folders are never collapsed, and non-folder nodes are
        // skipped.
        for (TreeNode child : node.children) {
            if (child.type != TreeNode.TYPE_NODE) {
                continue;
            }
            if (child.level == depId || openFolder(child, depId)) {
                child.expanded = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.INSTANCE;
        config.currentTab = 2;
        // Tab 2 is recorded before event 61 is posted with the tab number.
        config.postEvent(61, 2, 0, null);
    }

    @Override
    public void onNodeClick(int index, TreeNode node) {
        AppConfig config = AppConfig.INSTANCE;
        // The node's subtitle serves as the user id; resumeAction 0 opens the chat with no pending
        // forward.
        config.chatUserId = node.subtitle;
        config.resumeAction = 0;
        Intent intent = new Intent();
        intent.setClass(requireContext(), PageChatUser.class);
        // Request code 1411 goes to the activity's result handler, not to this fragment's.
        requireActivity().startActivityForResult(intent, 1411);
    }
}
