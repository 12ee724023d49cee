/*
 * At process start, initialises the blankj Utils, loads the saved login, sets up AppConfig with
 * its service and client, and creates the media folders before any page opens.
 */
package com.lanmetro.longdi;

import android.app.Application;

import app.chat.MediaFiles;

import com.blankj.utilcode.util.Utils;

import config.AppConfig;
import config.LoginInfo;

import java.io.File;

/**
 * Sets up what the pages read first: blankj Utils, the saved login, the chat client with its
 * service, and the media folders.
 */
public class ChatApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        // This has to run before AppConfig.init, which copies the account, the password and the
        // server address from LoginInfo.
        LoginInfo.INSTANCE.load(this);
        AppConfig.INSTANCE.init(this);
        String[] dirs = {MediaFiles.getRecordDir(), MediaFiles.getRecFileDir(),
                MediaFiles.getRecPicDir(), MediaFiles.getRecSpeakDir(),
                MediaFiles.getSendFileDir(), MediaFiles.getSendPicDir(),
                MediaFiles.getSendSpeakDir(), MediaFiles.getTmpDir()};
        for (String dir : dirs) {
            // mkdirs also creates missing parents; its false result for an existing folder is
            // ignored.
            new File(dir).mkdirs();
        }
    }
}
