/*
 * Lets the user edit a server address and port. onCreate verifies and binds the views with the
 * same nested lookup used by the group pages, then attaches listeners to the header's left button
 * and the save button. onResume fills both fields from the LoginInfo singleton each time the
 * screen comes back to the front. Touch dispatch hides the soft keyboard on a finger-down when
 * shouldHideKeyboard agrees, and back presses go to a BackPressHandler.
 */
package com.lanmetro.longdi.Activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;
import util.CommonUtils;

import com.lanmetro.longdi.R;

import app.action.LoginSetClickListener;
import config.LoginInfo;
import databinding.LoginSetBinding;
import databinding.LoginTopHeadBinding;
import app.core.BackPressHandler;
import com.blankj.utilcode.util.KeyboardUtils;

public class PageLoginSet extends BaseActivity<LoginSetBinding> implements BackPressHandler.BackPressListener {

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

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    public static final int defaultIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Here the theme is set before the back handler is built; both still happen before
        // super.onCreate.
        setTheme(R.style.Theme_Longdi_App_White);
        backHandler = new BackPressHandler(this,this);
        super.onCreate(savedInstanceState);

        View layout = getLayoutInflater().inflate(R.layout.page_loginset,null,false);
        // 记录正在查找的控件，找不到时用于报错
        int missingId = R.id.btn_save;
        // Lookups run in a fixed order from btn_save to txt_welcome, and missingId is moved
        // forward before each one, so the exception names the first absent view.
        Button btnSave = CommonUtils.findChildViewById(layout, R.id.btn_save);
        if (btnSave != null) {
            missingId = R.id.edit_address;
            EditText editAddress = CommonUtils.findChildViewById(layout, R.id.edit_address);
            if (editAddress != null) {
                missingId = R.id.edit_port;
                EditText editPort = CommonUtils.findChildViewById(layout, R.id.edit_port);
                if (editPort != null) {
                    missingId = R.id.lay_bottom_nav;
                    View bottomNav = CommonUtils.findChildViewById(layout, R.id.lay_bottom_nav);
                    if (bottomNav != null) {
                        LinearLayout bottomNavLayout = (LinearLayout) bottomNav;
                        MergedHolder bottomNavBinding = new MergedHolder(bottomNavLayout, bottomNavLayout);
                        missingId = R.id.lay_line1;
                        LinearLayout layLine1 = CommonUtils.findChildViewById(layout, R.id.lay_line1);
                        if (layLine1 != null) {
                            missingId = R.id.lay_line2;
                            LinearLayout layLine2 = CommonUtils.findChildViewById(layout, R.id.lay_line2);
                            if (layLine2 != null) {
                                missingId = R.id.lay_top_head;
                                View topHead = CommonUtils.findChildViewById(layout, R.id.lay_top_head);
                                if (topHead != null) {
                                    LoginTopHeadBinding topHeadBinding = LoginTopHeadBinding.bind(topHead);
                                    missingId = R.id.txt_welcome;
                                    TextView txtWelcome = CommonUtils.findChildViewById(layout, R.id.txt_welcome);
                                    if (txtWelcome != null) {
                                        LinearLayout root = (LinearLayout) layout;
                                        binding = new LoginSetBinding(root, btnSave, editAddress, editPort,
                                                bottomNavBinding, layLine1, layLine2, topHeadBinding, txtWelcome);
                                        setContentView(root);
                                        // Index 0 goes to the header's left button and 1 to save.
                                        // Unlike the group pages, onCreate returns here without
                                        // calling onContentReady.
                                        binding.layTopHead.btnLeft.setOnClickListener(new LoginSetClickListener(this,0));
                                        binding.btnSave.setOnClickListener(new LoginSetClickListener(this,1));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the message names that view's resource.
        String message = "Missing required view with ID: ".concat(layout.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginInfo info = LoginInfo.INSTANCE;
        // Runs on every resume, so both fields are refilled from LoginInfo, and any unsaved edits
        // from before the screen was left are replaced.
        binding.editAddress.setText(info.address);
        // Concatenation yields a String, so the CharSequence overload of setText is used whatever
        // numeric type port has; an int argument would instead be read as a string resource ID.
        binding.editPort.setText(""+info.port);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //获得当前得到焦点的View，需要时隐藏软键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN && shouldHideKeyboard(getCurrentFocus(), ev)) {
            // Only ACTION_DOWN is checked, so the keyboard is hidden at the start of a gesture,
            // not on moves or lifts.
            KeyboardUtils.hideSoftInput(PageLoginSet.this);
        }
        // The event is always passed on, so the touched view still receives it whether or not the
        // keyboard was hidden.
        return super.dispatchTouchEvent(ev);
    }
}
