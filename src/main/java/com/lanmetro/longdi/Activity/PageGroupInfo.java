/*
 * Shows a group's details: onCreate checks that each required view exists, binds them, and wires
 * the tap handlers and a LiveData observer. onResume reads the group ID from the GROUPINFO config
 * parameter, loads the group from ChatDao and pushes it into the view model. The observer then
 * copies the group's icon, name, signature and notice into the views. handleEvent reloads the same
 * group when an event of type 37 arrives. Back presses are handed to a BackPressHandler, and
 * onBackFinish passes the end of the sequence back to it.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import util.CommonUtils;

import com.lanmetro.longdi.R;

import app.action.GroupInfoClickListener;
import config.AppConfig;
import databinding.GroupInfoBinding;
import databinding.TopHeadBackBinding;
import app.chat.ChatDao;
import model.Group;
import app.core.BackPressHandler;
import viewmodel.GroupInfoViewModel;

public class PageGroupInfo extends BaseActivity<GroupInfoBinding> implements BackPressHandler.BackPressListener {

    /**
     * Built at the very start of onCreate, so it exists before onBackPressed or onBackFinish can
     * use it.
     */
    public BackPressHandler backHandler;

    @Override
    public void onBackPressed() {
        // If the handler consumes the press, nothing else runs. Otherwise a back sequence starts,
        // and onBackFinish later completes it.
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
        // The progress and start callbacks do nothing on this screen; only the finish step reaches
        // the handler.
        backHandler.finishBack();
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    public GroupInfoViewModel viewModel;
    public static final int defaultIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        backHandler = new BackPressHandler(this,this);
        // Set before super.onCreate and before inflation, so the views inflated below take the
        // white theme's attributes.
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(GroupInfoViewModel.class);

        // Inflated without a parent; the root is later cast to LinearLayout and given to
        // setContentView through the binding.
        View layout = getLayoutInflater().inflate(R.layout.page_group_info,null,false);
        // 记录正在查找的控件，找不到时用于报错
        int missingId = R.id.btn_head;
        // Each lookup is nested inside the previous one's null check, so the first missing view
        // ends the chain with missingId still naming it. For example, if img_head is absent,
        // missingId is R.id.img_head when control falls through to the throw.
        LinearLayout btnHead = CommonUtils.findChildViewById(layout, R.id.btn_head);
        if (btnHead != null) {
            missingId = R.id.img_head;
            ImageView imgHead = CommonUtils.findChildViewById(layout, R.id.img_head);
            if (imgHead != null) {
                missingId = R.id.lay_bottom_nav;
                View bottomNav = CommonUtils.findChildViewById(layout, R.id.lay_bottom_nav);
                if (bottomNav != null) {
                    LinearLayout bottomNavLayout = (LinearLayout) bottomNav;
                    // The bottom nav layout is passed as both arguments of MergedHolder.
                    MergedHolder bottomNavBinding = new MergedHolder(bottomNavLayout, bottomNavLayout);
                    missingId = R.id.lay_top_head;
                    View topHead = CommonUtils.findChildViewById(layout, R.id.lay_top_head);
                    if (topHead != null) {
                        TopHeadBackBinding topHeadBinding = TopHeadBackBinding.bind(topHead);
                        LinearLayout root = (LinearLayout) layout;
                        missingId = R.id.txt_name;
                        TextView txtName = CommonUtils.findChildViewById(layout, R.id.txt_name);
                        if (txtName != null) {
                            missingId = R.id.txt_notice;
                            TextView txtNotice = CommonUtils.findChildViewById(layout, R.id.txt_notice);
                            if (txtNotice != null) {
                                missingId = R.id.txt_sign;
                                TextView txtSign = CommonUtils.findChildViewById(layout, R.id.txt_sign);
                                if (txtSign != null) {
                                    // Every argument is non-null here, because each lookup has
                                    // passed its null check; the root layout fills two of the
                                    // constructor's arguments.
                                    binding = new GroupInfoBinding(root, btnHead, imgHead, bottomNavBinding,
                                            topHeadBinding, root, txtName, txtNotice, txtSign);
                                    setContentView(binding.root);

                                    binding.layTopHead.txtTitle.setText(getString(R.string.tl_groupinfo));
                                    //设置菜单栏图标点击事件
                                    binding.layTopHead.btnBack.setOnClickListener(new GroupInfoClickListener(this,0));
                                    // Each tap target gets its own GroupInfoClickListener with a
                                    // distinct index: 0 for back, 1 for the head button, 2 for the
                                    // name, 3 for the signature and 4 for the notice.
                                    binding.btnHead.setOnClickListener(new GroupInfoClickListener(this,1));

                                    binding.txtName.setOnClickListener(new GroupInfoClickListener(this,2));
                                    binding.txtSign.setOnClickListener(new GroupInfoClickListener(this,3));
                                    binding.txtNotice.setOnClickListener(new GroupInfoClickListener(this,4));

                                    // The raw Observer receives Object, which is cast to Group; a
                                    // null group leaves the views showing their previous contents.
                                    viewModel.group.observe(this, new Observer() {
                                        @Override
                                        public void onChanged(Object o) {
                                            Group group = (Group) o;
                                            if(group!=null){
                                                binding.imgHead.setImageResource(CommonUtils.groupIcon(group.icon));
                                                binding.txtName.setText(group.tribeName);
                                                binding.txtSign.setText(group.signature);
                                                binding.txtNotice.setText(group.notice);
                                            }
                                        }
                                    });

                                    // Reached only when every view was found; the throw below is
                                    // the only other way out of onCreate.
                                    onContentReady();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Control gets here only when a lookup returned null; getResourceName turns the recorded
        // ID into a readable name for the message.
        String resourceName = layout.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig config = AppConfig.INSTANCE;
        // The group ID comes from the shared config parameter rather than from the Intent, and an
        // empty value closes the screen at once.
        String id = config.getParam("GROUPINFO");
        if(id.length()<1) finish();
        else {
            GroupInfoViewModel viewModel = this.viewModel;
            String account = config.getUserId();
            // Synchronizing on a string literal locks the interned String instance, so this block
            // shares one monitor with every block in the process that locks the literal
            // "baselock", including those in PageGroupMembers.
            synchronized ("baselock") {
                Group group = ChatDao.INSTANCE.getOrgGroup(id);
                // LiveData.setValue must run on the main thread, and onResume does; the observer
                // registered in onCreate redraws from this value.
                viewModel.group.setValue(group);
                viewModel.account.setValue(account);
            }
        }
    }

    //收到刷新通知时重新读取当前群信息
    @Override
    public void handleEvent(int type, int left, int right, String info) {
        // Only event type 37 is handled; all other types, and the left, right and info arguments,
        // are ignored.
        if(37 == type){
            GroupInfoViewModel viewModel = this.viewModel;
            String id = "";
            // The ID is taken from the group already loaded, so nothing is reloaded while no group
            // has been set yet or while its tribeId is empty.
            if (viewModel.group.getValue() != null) {
                id = viewModel.group.getValue().tribeId;
            }
            if (id.length() >= 1) {
                synchronized ("baselock") {
                    Group group = ChatDao.INSTANCE.getOrgGroup(id);
                    viewModel.group.setValue(group);
                }
            }
        }
    }
}
