/*
 * Login screen: it builds its view binding by hand, fills the account and password fields from
 * LoginInfo when resumed, and attaches LoginClickListener instances to the login and settings
 * buttons. Results arrive through handleEvent, which acts only while this page is current (page
 * 999): type 11 saves the credentials and opens PageMainHome, while types 12 and 2 show an error
 * in the loading dialog and close it after one second. setLoading owns the single loadingDialog
 * reference that these paths share.
 */
package com.lanmetro.longdi.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.MergedHolder;

import app.action.LoginClickListener;

import com.lanmetro.longdi.R;

import config.AppConfig;
import config.LoginInfo;

import databinding.PageMainloginBinding;

import databinding.LoginTopHeadBinding;

import statusbar.TopStatusBinding;

import app.filelist.LoadingDialogFragment;

import com.blankj.utilcode.util.KeyboardUtils;
import util.CommonUtils;

public class PageMainLogin extends BaseActivity<PageMainloginBinding>{
    // loading dialog
    public LoadingDialogFragment loadingDialog;

    @Override
    public void handleEvent(int type,int arg1,int arg2,String arg3)
    {
        AppConfig config = AppConfig.INSTANCE;
        // onResume sets page 999, so events that arrive while another page is current are ignored
        // here.
        if(config.currentPage!=999)
            return;

        // Type 11 completes login: the dialog is closed, the typed account and password are
        // persisted, and the home page replaces this one.
        if(11==type){
            if(null!=loadingDialog)
                loadingDialog.setCancelableState(true);
            setLoading(false );

            // 登录
            LoginInfo.INSTANCE.save(config.account, config.password);

            Intent intent=new Intent();
            intent.setClass(PageMainLogin.this,PageMainHome.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the login page, so back from home does not return here.
            finish();
        }
        else if(12 ==type){
            // A non-empty arg3 is shown as the failure text. Otherwise the generic login-error
            // string is used. This branch expects loadingDialog to exist.
            if(arg3!=null&&arg3.length()>0) {
                LoadingDialogFragment dialog=loadingDialog;
                dialog.message=arg3;
                TextView messageView=dialog.messageView;
                if(messageView!=null)
                    messageView.setText(arg3);
            }else{
                loadingDialog.setMessage(R.string.s_tip_error_login);
            }
              // The error stays visible for 1000 ms before the dialog is made cancelable and
              // dismissed. setLoading(false) also nulls the field, so the null check inside the
              // runnable guards against a dialog already closed.
              new Handler().postDelayed(new Runnable(){
                  @Override
                  public void run() {
                      if(null!= loadingDialog)
                        loadingDialog.setCancelableState(true);
                      setLoading(false);
                  }
              }, 1000);
        }
        else if(2==type){
                // Unlike type 12, no message text is taken from arg3; the s_tip_error_net string
                // is always shown, and the dialog is closed after the same 1000 ms delay.
                loadingDialog.setMessage(R.string.s_tip_error_net);
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(null!= loadingDialog)
                        loadingDialog.setCancelableState(true);
                        setLoading(false);
                    }
                }, 1000);
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);

        // Each required child is looked up by hand; a missing one fails at once with a
        // NullPointerException naming its resource.
        View view = getLayoutInflater().inflate(R.layout.page_mainlogin, null, false);
        Button btnLogin = CommonUtils.findChildViewById(view, R.id.btn_login);
        if (btnLogin == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.btn_login)));
        }
        Button btnSet = CommonUtils.findChildViewById(view, R.id.btn_set);
        if (btnSet == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.btn_set)));
        }
        EditText editAccount = CommonUtils.findChildViewById(view, R.id.edit_account);
        if (editAccount == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.edit_account)));
        }
        EditText editPassword = CommonUtils.findChildViewById(view, R.id.edit_password);
        if (editPassword == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.edit_password)));
        }
        ImageView imgLogo = CommonUtils.findChildViewById(view, R.id.img_logo);
        if (imgLogo == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.img_logo)));
        }
        View bottomNav = CommonUtils.findChildViewById(view, R.id.lay_bottom_nav);
        if (bottomNav == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.lay_bottom_nav)));
        }
        LinearLayout bottomNavLayout = (LinearLayout) bottomNav;
        // The bottom-nav layout fills both slots of the holder.
        MergedHolder bottomNavBinding = new MergedHolder(bottomNavLayout, bottomNavLayout);
        LinearLayout line1 = CommonUtils.findChildViewById(view, R.id.lay_line1);
        if (line1 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.lay_line1)));
        }
        LinearLayout line2 = CommonUtils.findChildViewById(view, R.id.lay_line2);
        if (line2 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.lay_line2)));
        }
        View topHead = CommonUtils.findChildViewById(view, R.id.lay_top_head);
        if (topHead == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.lay_top_head)));
        }
        LinearLayout topMain = CommonUtils.findChildViewById(topHead, R.id.in_lay_top_main);
        if (topMain == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(topHead.getResources().getResourceName(R.id.in_lay_top_main)));
        }
        View topStatus = CommonUtils.findChildViewById(topHead, R.id.in_lay_top_status);
        if (topStatus == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(topHead.getResources().getResourceName(R.id.in_lay_top_status)));
        }
        TopStatusBinding statusBinding = new TopStatusBinding((LinearLayout) topStatus);
        TextView txtTip = CommonUtils.findChildViewById(topHead, R.id.txt_tip);
        if (txtTip == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(topHead.getResources().getResourceName(R.id.txt_tip)));
        }
        LoginTopHeadBinding headBinding = new LoginTopHeadBinding((LinearLayout) topHead, topMain,
                statusBinding, txtTip);
        TextView txtWelcome = CommonUtils.findChildViewById(view, R.id.txt_welcome);
        if (txtWelcome == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.txt_welcome)));
        }
        LinearLayout root = (LinearLayout) view;
        binding = new PageMainloginBinding(root, btnLogin, btnSet, editAccount, editPassword,
                imgLogo, bottomNavBinding, line1, line2, headBinding, txtWelcome);
        setContentView(root);
        // 事件绑定
        {
            // Both buttons share one listener class; the second argument, 0 or 1, tells them
            // apart.
            binding.btnLogin.setOnClickListener(new LoginClickListener( this,0));
            binding.btnSet.setOnClickListener(new LoginClickListener( this,1));
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        AppConfig config=AppConfig.INSTANCE;
        config.setCurrentPage(999);

        // HOMELOGIN is read once and then removed, so its effect lasts for a single resume only.
        String tag="";
        if(config.getExtras().containsKey("HOMELOGIN")){
            tag=config.getExtras().get("HOMELOGIN");
            config.getExtras().remove("HOMELOGIN");
        }
        // When it is "SET" the fields are not refilled, which keeps whatever the user had typed
        // before.
        if(tag.equals("SET"))
            return;

        LoginInfo info= LoginInfo.INSTANCE;
        // Otherwise the fields come from the last saved login; after a logout from PageMainHome
        // the saved password is empty, so the password field comes up blank.
        binding.editAccount.setText(info.account);
        binding.editPassword.setText(info.password);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            // 隐藏键盘
            View focused=getCurrentFocus();
            // The check runs only on ACTION_DOWN and only hides the keyboard when
            // shouldHideKeyboard accepts the focused view and this touch. The event is always
            // passed on to super either way.
            if ( shouldHideKeyboard(focused,ev)) {
                KeyboardUtils.hideSoftInput(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 显示或关闭加载对话框
    public final void setLoading(boolean show) {
        // Any existing dialog is dismissed first, so at most one is referenced at a time and
        // setLoading(true) replaces rather than stacks dialogs.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog=null;
        }

       if (show) {
           loadingDialog = new LoadingDialogFragment(this);
       }
    }
}
