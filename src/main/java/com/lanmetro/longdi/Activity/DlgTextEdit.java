/*
 * Text-entry screen whose settings all come from AppConfig: title, type, maximum length, initial
 * text and whether an OK button shows. onCreate binds the layout by hand, throwing on the first
 * missing view, and wires only the back button. onResume copies the settings into
 * TextEditViewModel, shows either the multi-line or the single-line editor with a length filter,
 * and then wires OK or hides the button row. Back presses go through BackPressHandler.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import util.MergedHolder;
import androidx.lifecycle.ViewModelProvider;

import app.core.BackPressHandler;

import com.lanmetro.longdi.R;

import app.action.TextEditClickListener;
import app.action.TextEditWatcher;

import config.AppConfig;

import viewmodel.TextEditViewModel;

import databinding.DlgTextEditBinding;
import databinding.TopHeadBackBinding;
import util.CommonUtils;

public class DlgTextEdit extends BaseActivity<DlgTextEditBinding>
        implements BackPressHandler.BackPressListener {
	/**
	 * OK gets this code and back gets one more.
	 */
	public static final int DEFAULT_VALUE = 0;

	public TextEditViewModel viewModel;
	public BackPressHandler backHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		backHandler = new BackPressHandler(this, this);
		setTheme(R.style.Theme_Longdi_App_White);
		super.onCreate(savedInstanceState);

		viewModel = new ViewModelProvider(this).get(TextEditViewModel.class);

		// Bind the views by hand; the first missing one is reported by its ID
		View view = getLayoutInflater().inflate(R.layout.dlg_text_edit, null, false);
		int missingId = R.id.btn_ok;
		Button btnOk = CommonUtils.findChildViewById(view, R.id.btn_ok);
		if (btnOk != null) {
			missingId = R.id.lay_bottom_nav;
			View bottomNavView = CommonUtils.findChildViewById(view, R.id.lay_bottom_nav);
			if (bottomNavView != null) {
				LinearLayout bottomNavLayout = (LinearLayout) bottomNavView;
				MergedHolder layBottomNav = new MergedHolder(bottomNavLayout, bottomNavLayout);
				missingId = R.id.lay_button;
				LinearLayout layButton = CommonUtils.findChildViewById(view, R.id.lay_button);
				if (layButton != null) {
					missingId = R.id.lay_multiline;
					LinearLayout layMultiline = CommonUtils.findChildViewById(view, R.id.lay_multiline);
					if (layMultiline != null) {
						missingId = R.id.lay_singleline;
						LinearLayout laySingleline = CommonUtils.findChildViewById(view, R.id.lay_singleline);
						if (laySingleline != null) {
							missingId = R.id.lay_top_head;
							View topHeadView = CommonUtils.findChildViewById(view, R.id.lay_top_head);
							if (topHeadView != null) {
								TopHeadBackBinding layTopHead = TopHeadBackBinding.bind(topHeadView);
								LinearLayout root = (LinearLayout) view;
								// Unlike the checks above, the two editor lookups set missingId
								// only after failing, in the branches below.
								EditText txtMultiline = CommonUtils.findChildViewById(view, R.id.txt_multiline);
								if (txtMultiline != null) {
									EditText txtSingleline = CommonUtils.findChildViewById(view, R.id.txt_singleline);
									if (txtSingleline != null) {
										binding = new DlgTextEditBinding(root, btnOk, layBottomNav, layButton,
												layMultiline, laySingleline, layTopHead, root, txtMultiline,
												txtSingleline);
										setContentView(root);

										// Only back is wired here; OK is wired in onResume, since
										// whether it shows depends on AppConfig.
										binding.layTopHead.btnBack.setOnClickListener(new TextEditClickListener(this, DEFAULT_VALUE + 1));

										onContentReady();
										return;
									}
									missingId = R.id.txt_singleline;
								} else {
									missingId = R.id.txt_multiline;
								}
							}
						}
					}
				}
			}
		}
		// missingId names the first view that was not found.
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public void onResume() {
		super.onResume();

		AppConfig appCfg = AppConfig.INSTANCE;
		// A type and a maximum length of at least 1 are both required; otherwise the screen closes
		// without showing an editor.
		if (appCfg.editType < 1 || appCfg.editMaxLength < 1)
			finish();

		else {
			String text = appCfg.editText;
			viewModel.type.setValue(appCfg.editType);
			viewModel.maxLength.setValue(appCfg.editMaxLength);
			viewModel.text.setValue(text);
			binding.layTopHead.txtTitle.setText(appCfg.editTitle);

			// Type 23 selects the multi-line editor; every other type uses the single-line one.
			if (appCfg.editType == 23) {
				binding.layMultiline.setVisibility(View.VISIBLE);
				if (appCfg.editMaxLength > 0) {
					InputFilter[] filterArray = new InputFilter[1];
					// LengthFilter drops input past editMaxLength characters; with a limit of 20,
					// typing a 21st character has no effect.
					filterArray[0] = new InputFilter.LengthFilter(appCfg.editMaxLength);
					binding.txtMultiline.setFilters(filterArray);
				}
				binding.txtMultiline.setMaxLines(5);
				binding.txtMultiline.setText(text);
				binding.txtMultiline.requestFocus();
			} else {
				binding.laySingleline.setVisibility(View.VISIBLE);
				if (appCfg.editMaxLength > 0) {
					InputFilter[] filterArray = new InputFilter[1];
					filterArray[0] = new InputFilter.LengthFilter(appCfg.editMaxLength);
					binding.txtSingleline.setFilters(filterArray);
				}
				binding.txtSingleline.setMaxLines(5);
				// The watcher is added before setText, so it also sees the initial text being
				// filled in.
				binding.txtSingleline.addTextChangedListener(new TextEditWatcher(this));
				// The text is already stored in the view model above; this only fills the field.
				binding.txtSingleline.setText(text);
				binding.txtSingleline.requestFocus();
			}

			// When no button is wanted, the whole button row is hidden rather than just the OK
			// button.
			if (appCfg.editShowButton) {
				binding.btnOk.setOnClickListener(new TextEditClickListener(this, DEFAULT_VALUE));
			} else {
				binding.layButton.setVisibility(View.GONE);
			}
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
		if (backHandler.isBusy()) {
			return;
		}
		// handleBack only starts when no earlier back action is still running.
		backHandler.handleBack();
	}

	@Override
	public void onBackProgress(float progress) {}

	@Override
	public boolean isBackEnabled() {
		return true;
	}
}
