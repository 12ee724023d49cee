/*
 * Lists a group's members in a RecyclerView and opens a member's profile when one is chosen.
 * onCreate checks and binds the views, attaches the adapter and observes the view model's member
 * list. onResume reads the group ID from the GROUPMEMBERS config parameter, builds the member
 * items from ChatDao and publishes them, and the observer hands them to the adapter. Choosing a
 * member stores the username in the shared config extras and starts PageUserInfo for a result; an
 * OK result from it closes this screen with OK as well. Back presses are handed to a
 * BackPressHandler.
 */
package com.lanmetro.longdi.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import util.CommonUtils;

import com.lanmetro.longdi.R;

import java.util.List;
import java.util.Vector;

import app.action.PopupClickListener;
import config.AppConfig;
import databinding.GroupMembersBinding;
import databinding.TopHeadBackBinding;
import app.chat.ChatDao;
import model.Contact;
import app.core.BackPressHandler;
import app.filelist.UserItem;
import app.filelist.UserListAdapter;
import viewmodel.GroupMembersViewModel;

public class PageGroupMembers extends BaseActivity<GroupMembersBinding> implements UserListAdapter.UserSelectionListener ,BackPressHandler.BackPressListener {
    @Override
    public boolean isBackEnabled() {
        return true;
    }

    public BackPressHandler backHandler;

    @Override
    public void onBackPressed() {
        if(backHandler.isBusy()) return;
        backHandler.handleBack();
    }

    @Override
    public void onBackProgress(float v) {

    }

    @Override
    public void onBackStart() {

    }

    @Override
    public void onBackFinish() {
        backHandler.finishBack();
    }

    public GroupMembersViewModel viewModel;
    public UserListAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;

    public static final int defaultIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        backHandler = new BackPressHandler(this,this);
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(GroupMembersViewModel.class);

        View layout = getLayoutInflater().inflate(R.layout.page_group_members,null,false);
        // 记录正在查找的控件，找不到时用于报错
        int missingId = R.id.lay_bottom_nav;
        // Uses the same nested lookup as the other pages: when control reaches the throw,
        // missingId names the view whose lookup failed.
        View bottomNav = CommonUtils.findChildViewById(layout, R.id.lay_bottom_nav);
        if (bottomNav != null) {
            LinearLayout bottomNavLayout = (LinearLayout) bottomNav;
            MergedHolder bottomNavBinding = new MergedHolder(bottomNavLayout, bottomNavLayout);
            missingId = R.id.lay_top_head;
            View topHead = CommonUtils.findChildViewById(layout, R.id.lay_top_head);
            if (topHead != null) {
                TopHeadBackBinding topHeadBinding = TopHeadBackBinding.bind(topHead);
                missingId = R.id.list_user;
                RecyclerView listUser = CommonUtils.findChildViewById(layout, R.id.list_user);
                if (listUser != null) {
                    LinearLayout root = (LinearLayout) layout;
                    binding = new GroupMembersBinding(root, bottomNavBinding, topHeadBinding, listUser, root);
                    // The content view is set from the local root, which is the same object passed
                    // to the binding.
                    setContentView(root);

                    binding.layTopHead.txtTitle.setText(getString(R.string.tl_groupusers));
                    //设置菜单栏图标点击事件
                    binding.layTopHead.btnBack.setOnClickListener(new PopupClickListener(this));

                    // The adapter starts with whatever member value the view model holds right
                    // now; the observer below replaces its items once onResume publishes a list.
                    adapter = new UserListAdapter(viewModel.members.getValue(),this);
                    // Orientation 1 is LinearLayoutManager.VERTICAL and false means not reversed,
                    // so members run top to bottom in vector order.
                    layoutManager = new LinearLayoutManager(this,1,false);
                    binding.listUser.setAdapter(adapter);
                    binding.listUser.setLayoutManager(layoutManager);
                    viewModel.members.observe(this, new Observer() {
                        @Override
                        public void onChanged(Object o) {
                            Vector v = (Vector) o;
                            // The whole Vector replaces the adapter's items, and
                            // notifyDataSetChanged redraws every row instead of diffing item by
                            // item.
                            adapter.items = v;
                            adapter.notifyDataSetChanged();
                        }
                    });
                    onContentReady();
                    return;
                }
            }
        }
        String resourceName = layout.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty GROUPMEMBERS parameter finishes the screen without loading anything.
        String id = AppConfig.INSTANCE.getParam("GROUPMEMBERS");
        if(id.length()<1) finish();
        else {
            GroupMembersViewModel viewModel = this.viewModel;
            viewModel.groupId.setValue(id);
            synchronized ("baselock") {
                // The stored member list is a single string that is split on pipes into user IDs;
                // the whole rebuild runs under the shared "baselock" monitor.
                List<String> list = CommonUtils.splitByPipe(ChatDao.INSTANCE.getGroupUserList(id));
                Vector<UserItem> vector = new Vector<>();
                for (String userId : list) {
                    Contact contact = ChatDao.INSTANCE.getOrgUser(userId);
                    // IDs with no matching contact are skipped. Nothing removes duplicates, so a
                    // repeated ID yields an item each time it appears.
                    if (contact != null) {
                        UserItem item = new UserItem();
                        item.name = userId;
                        // 等级大于3的成员排在最前面
                        if (contact.status > 3) {
                            // Each such member goes to index 0, so these members end up in the
                            // reverse of their list order. For IDs A (status 5), B (1) and C (4),
                            // the vector grows as [A], then [A, B], then [C, A, B].
                            vector.insertElementAt(item, 0);
                            continue;
                        }
                        vector.add(item);
                    }
                }
                viewModel.members.setValue(vector);
            }
        }
    }

    @Override
    public void onUserSelected(String username) {
        // The selected name is passed through the shared extras map under USERINFO, not through
        // the Intent.
        AppConfig.INSTANCE.getExtras().put("USERINFO",username);
        Intent intent = new Intent();
        intent.setClass(this, PageUserInfo.class);
        startActivityForResult(intent,1511);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result is ignored. An OK result for request 1511, the profile screen, sets OK
        // on this screen and finishes it, which passes the success one level further up.
        if (RESULT_OK != resultCode) return;
        else if(1511==requestCode){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onIndexSelected(int index) {

    }
}
