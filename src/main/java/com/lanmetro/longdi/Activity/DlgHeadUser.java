/*
 * Screen for picking the signed-in user's own head image from a horizontal strip of 34 icons.
 * onCreate inflates and binds the layout by hand, throwing if a required view is missing, and
 * wires back and OK to HeadUserClickListener with codes 0 and 1. Each onResume checks that
 * AppConfig's USERHEAD parameter names the current user, looks up that user's icon through
 * ChatDao, stores it in UserHeadViewModel and rebuilds the list scrolled toward it. Back presses
 * go through BackPressHandler.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.BackPressHandler;

import app.chat.ChatDao;

import com.lanmetro.longdi.R;

import java.util.ArrayList;

import model.Contact;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

import app.action.HeadUserClickListener;

import config.AppConfig;

import viewmodel.UserHeadViewModel;

import databinding.DlgHeadUserBinding;
import databinding.TopHeadBackBinding;

import app.filelist.HeadAdapter;
import app.filelist.HeadItem;
import util.CommonUtils;

public class DlgHeadUser extends BaseActivity<DlgHeadUserBinding>
        implements BackPressHandler.BackPressListener {
	/**
	 * The back button uses this code and OK uses this plus one.
	 */
	public static final int DEFAULT_VALUE = 0;

	public RecyclerView.LayoutManager layoutManager;
	public HeadAdapter adapter;
	public UserHeadViewModel viewModel;
	public BackPressHandler backHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created first, with this activity as both context and listener.
		backHandler = new BackPressHandler(this, this);
		setTheme(R.style.Theme_Longdi_App_White);
		super.onCreate(savedInstanceState);

		viewModel = new ViewModelProvider(this).get(UserHeadViewModel.class);

		// Bind the views by hand; the first missing one is reported by its ID
		View view = getLayoutInflater().inflate(R.layout.dlg_head_user, null, false);
		int missingId = R.id.btn_ok;
		Button btnOk = CommonUtils.findChildViewById(view, R.id.btn_ok);
		if (btnOk != null) {
			missingId = R.id.lay_bottom_nav;
			View bottomNavView = CommonUtils.findChildViewById(view, R.id.lay_bottom_nav);
			if (bottomNavView != null) {
				LinearLayout bottomNavLayout = (LinearLayout) bottomNavView;
				// The bottom navigation layout is passed into both holder slots.
				MergedHolder layBottomNav = new MergedHolder(bottomNavLayout, bottomNavLayout);
				missingId = R.id.lay_button;
				LinearLayout layButton = CommonUtils.findChildViewById(view, R.id.lay_button);
				if (layButton != null) {
					missingId = R.id.lay_top_head;
					View topHeadView = CommonUtils.findChildViewById(view, R.id.lay_top_head);
					if (topHeadView != null) {
						TopHeadBackBinding layTopHead = TopHeadBackBinding.bind(topHeadView);
						missingId = R.id.list_head;
						RecyclerView listHead = CommonUtils.findChildViewById(view, R.id.list_head);
						if (listHead != null) {
							LinearLayout root = (LinearLayout) view;
							binding = new DlgHeadUserBinding(root, btnOk, layBottomNav, layButton, layTopHead,
									listHead, root);
							setContentView(root);

							binding.layTopHead.txtTitle.setText(getString(R.string.tl_seluserhead));
							binding.layTopHead.btnBack.setOnClickListener(new HeadUserClickListener(this, DEFAULT_VALUE));
							binding.btnOk.setOnClickListener(new HeadUserClickListener(this, DEFAULT_VALUE + 1));

							// Only reached after every required view was found and the binding was
							// set.
							onContentReady();
							return;
						}
					}
				}
			}
		}
		// missingId names the first view whose lookup failed.
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public void onResume() {
		super.onResume();

		AppConfig appCfg = AppConfig.INSTANCE;
		// Only the user's own head can be changed here; any other value of USERHEAD closes the
		// screen.
		if (!appCfg.getParam("USERHEAD").equals(appCfg.getUserId()))
			finish();

		else {
			int headIndex = 1;
			Contact member = ChatDao.INSTANCE.getOrgUser(appCfg.getUserId());
			// A user not found through ChatDao keeps head 1, the first icon.
			if (member != null) headIndex = member.icon;

			viewModel.headId.setValue(headIndex);

			ArrayList<HeadItem> headList = new ArrayList<>();
			// Builds 34 items with ids 1 to 34, each with its online-user icon.
			for (int i = 0; i < 34; i++) {
				HeadItem headInfo = new HeadItem();
				headInfo.id = i + 1;
				headInfo.imageRes = CommonUtils.onlineUserIcon(i + 1);
				headList.add(headInfo);
			}

			// Converts the 1-based head id to a list index; head 1 gives 0, and a stored icon of 0
			// is clamped to 0.
			int count = headIndex - 1;
			if (count < 0) count = 0;

			// Half of how many 90dp items fit across the screen; the scroll target below is pushed
			// past the selection by this many.
			int offset = ScreenUtils.getScreenWidth() / SizeUtils.dp2px(90.0F) / 2;
			adapter = new HeadAdapter(headList, this, count);
			layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

			binding.listHead.setAdapter(adapter);
			binding.listHead.setLayoutManager(layoutManager);
			binding.listHead.smoothScrollToPosition(offset + count);
		}
	}

	@Override
	public void onBackFinish() {
		backHandler.finishBack();
	}

	@Override
	public void onBackStart() {}

	@Override
	public void onBackPressed() {
		// Presses arriving while the handler is busy are dropped.
		if (backHandler.isBusy()) {
			return;
		}
		backHandler.handleBack();
	}

	@Override
	public void onBackProgress(float progress) {}

	@Override
	public boolean isBackEnabled() {
		return true;
	}
}
