/*
 * Shows one contact's avatar, name, signature and phone numbers. On each resume the page reads the
 * USERINFO param from AppConfig, loads that contact from ChatDao into the view model, and the
 * LiveData observer fills the views. Click codes 0 to 3 route the back button, the send button and
 * the two numbers to UserInfoClickListener, and dial opens the system dialer.
 */
package com.lanmetro.longdi.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import util.CommonUtils;

import com.lanmetro.longdi.R;

import app.action.UserInfoClickListener;
import app.chat.ChatDao;
import config.AppConfig;
import databinding.UserInfoBinding;
import model.Contact;
import viewmodel.UserInfoViewModel;

/**
 * Shows the contact whose id is stored under the USERINFO param. "Send message" hands that id back
 * with RESULT_OK so the home page opens the chat; the two numbers ask to confirm, then dial.
 */
public class PageUserInfo extends BaseActivity<UserInfoBinding> {

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes of this page.
     */
    public UserInfoViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);

        // The layout is inflated without a parent and then bound, so the binding's root becomes
        // the content view.
        View layout = getLayoutInflater().inflate(R.layout.page_user_info, null, false);
        binding = UserInfoBinding.bind(layout);
        setContentView(binding.root);

        binding.layTopHead.txtTitle.setText(getString(R.string.tl_userinfo));
        binding.layTopHead.btnBack.setOnClickListener(new UserInfoClickListener(this, 0));
        binding.btnSend.setOnClickListener(new UserInfoClickListener(this, 1));
        binding.txtPhone.setOnClickListener(new UserInfoClickListener(this, 2));
        binding.txtMobile.setOnClickListener(new UserInfoClickListener(this, 3));

        viewModel.user.observe(this, new Observer<Contact>() {
            @Override
            public void onChanged(Contact user) {
                // A missing contact (null) leaves the previous values on screen instead of
                // clearing them.
                if (user != null) {
                    binding.imgHead.setImageResource(CommonUtils.userIcon(user.icon, user.status));
                    binding.txtName.setText(user.getDisplayName());
                    binding.txtSign.setText(user.signature);
                    binding.txtPhone.setText(user.officetel);
                    binding.txtMobile.setText(user.mobile);
                }
            }
        });
        // Called only after the binding, the listeners and the observer are in place.
        onContentReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so returning to the page reloads whatever id is stored at that
        // moment; getParam gives "" when the key is absent.
        String id = AppConfig.INSTANCE.getParam("USERINFO");
        // With an empty id there is no user to show, so the page closes.
        if (id.length() < 1) finish();
        else {
            synchronized ("baselock") {
                // setValue runs on the main thread, so the observer fills the views right away if
                // the page is started.
                viewModel.user.setValue(ChatDao.INSTANCE.getOrgUser(id));
            }
        }
    }

    /** Opens the dialer with the number filled in; the user places the call. */
    public void dial(String number) {
        // ACTION_DIAL needs no call permission; for the number 12345 the Uri is "tel:12345".
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
