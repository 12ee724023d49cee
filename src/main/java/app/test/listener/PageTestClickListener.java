/*
 * Handles clicks on the PageTest screen, with the action chosen by the index fixed at
 * construction: index 0 closes the page, index 3 appends diagnostic lines to the page's log, and
 * any index outside 0 to 3 clears the output view.
 */
package app.test.listener;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.Utils;
import com.lanmetro.longdi.Activity.test.PageTest;

import java.util.List;

import sysinfo.DownloadInfo;

import config.AppConfig;

import util.CommonUtils;

public final class PageTestClickListener implements View.OnClickListener {
    public final int index;
    public final PageTest page;

    public PageTestClickListener(PageTest pageTest, int i) {
        this.index = i;
        this.page = pageTest;
    }

    @Override
    public final void onClick(View view) {
        // Stays empty when the package name is blank or no launcher activity resolves, so the log
        // then shows "launch activity=" with nothing after it.
        String str = "";
        switch (this.index) {
            case 0:
                this.page.finish();
                return;
            case 1: {
                PageTest pageTest = this.page;
            }
                return;
            case 2: {
                PageTest pageTest = this.page;
            }
                return;
            case 3: {
                PageTest pageTest = this.page;
                // The client's last active time is logged first, followed by download, launcher
                // and ROM details, in that order.
                pageTest.appendLog("tick time = " + CommonUtils.formatTime(AppConfig.INSTANCE.getClient().lastActiveTime));
                pageTest.appendLog("download:" + DownloadInfo.summary());
                String packageName = Utils.getApp().getPackageName();
                // isSpace counts null, empty and whitespace-only names as blank, so no query runs
                // for them.
                if (!com.blankj.utilcode.util.StringUtils.isSpace(packageName)) {
                    Intent intent = new Intent("android.intent.action.MAIN", null);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setPackage(packageName);
                    // Asks for this app's activities that accept the MAIN action with the LAUNCHER
                    // category.
                    List<ResolveInfo> queryIntentActivities = Utils.getApp().getPackageManager().queryIntentActivities(intent, 0);

                    if (queryIntentActivities == null || queryIntentActivities.size() == 0) {
                        str = "";
                    } else {
                        // When several launcher activities match, only the first is logged.
                        ResolveInfo resolveInfo = queryIntentActivities.get(0);
                        str = resolveInfo.activityInfo.name;
                    }
                }
                pageTest.appendLog("launch activity=" + str);
                pageTest.appendLog("rom ver:" + RomUtils.getRomInfo().getVersion());
                pageTest.appendLog("rom name:" + RomUtils.getRomInfo().getName());
            }
                return;
            default:
                // Empties the whole log text view.
                this.page.binding.output.setText("");
        }
    }
}
