/*
 * Launcher page: picks the storage permissions that fit the Android version and hands the request,
 * together with this page, to PermissionCallback.
 */
package com.lanmetro.longdi.Activity;

import android.os.Build;
import android.os.Bundle;

import app.action.PermissionCallback;
import app.core.PermissionHelper;

import com.lanmetro.longdi.R;

/**
 * The launcher. It asks for storage access, then after 1 s opens the login page, or home when an
 * account and password are saved.
 */
public class PageWelcome extends BaseActivity<Object> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the white theme applies.
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        // Android 13 and later grant storage access to pictures as READ_MEDIA_IMAGES
        String[] storage = Build.VERSION.SDK_INT >= 33
                ? new String[] {"android.permission.READ_MEDIA_IMAGES"}
                : new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // What happens next, whether granted or refused, is left to PermissionCallback, which
        // holds this page.
        PermissionHelper.request(new PermissionCallback(this), storage);
    }
}
