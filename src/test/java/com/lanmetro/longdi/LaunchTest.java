/*
 * Robolectric tests of app start: the welcome page's timed hand-off to login, the direct path home
 * from saved credentials, and the refusal of the storage permission. Pages are started with
 * AppTestBase helpers, and the pages they start are read from the application shadow. refuse()
 * drives the system permission request to a denial and returns the welcome page with its confirm
 * dialog up. Both dialog buttons can therefore be tested from the same state.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import util.CommonUtils;

import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.Activity.PageWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {
	@Test
	public void launchOpensLogin() throws Exception {
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		// After 900 ms nothing has started yet, and by 1100 ms login has, so the welcome page
		// moves on somewhere between those two times.
		idle(900);
		assertNull(shadowOf(app).peekNextStartedActivity());
		idle(200);
		Activity page = follow();
		assertEquals(PageMainLogin.class, page.getClass());
	}

	/** Saved credentials: the next start of the app goes home, and the heartbeat logs in. */
	@Test
	public void savedAccountOpensHome() throws Exception {
		login("alice", "alice123");
		// the process ends: pages and connection gone; the app starts again from what it saved
		for (ActivityController<? extends Activity> c : controllers.values()) {
			// Every page is taken down and the client is stopped before onCreate runs again, so
			// only what login persisted can carry the app home.
			c.pause().stop().destroy();
		}
		controllers.clear();
		stopClient();
		app.onCreate();
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		// 1100 ms is past the welcome delay that launchOpensLogin measures.
		idle(1100);
		PageMainHome home = (PageMainHome) follow();
		// Home opens before the connection is back. The title reaches statusTitle(2) only once the
		// heartbeat has logged in.
		waitFor("the heartbeat's login", () -> CommonUtils.statusTitle(2).equals(title(home)));
	}

	/** Storage refused in the system's permission request: the dialog offers the app's settings, or closes. */
	@Test
	public void refusedStorageAsksSettings() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// A settings app is registered for the app-details intent so that starting it resolves.
		// The check below uses filterEquals, which compares action and data but ignores extras.
		Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "AppDetails";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, settingsApp);
		PageWelcome welcome = refuse();
		// The positive button finishes the welcome page and starts the settings intent.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		idle(0);
		assertTrue(welcome.isFinishing());
		assertTrue(settings.filterEquals(shadowOf(app).getNextStartedActivity()));
		// A fresh welcome page is needed for the negative button, which finishes it and starts
		// nothing.
		welcome = refuse();
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		idle(0);
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The launcher asks; the user refuses in the system's request; the confirm dialog shows. */
	private PageWelcome refuse() throws Exception {
		PageWelcome welcome = start(PageWelcome.class, new Intent(app, PageWelcome.class));
		// The welcome page starts a separate page to ask for the permission. Its class is taken
		// from the intent's component and started as well.
		Intent ask = shadowOf(app).getNextStartedActivity();
		Activity asking = start(Class.forName(ask.getComponent().getClassName()).asSubclass(Activity.class), ask);
		PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
		// Earlier starts are cleared, so the caller sees only what the dialog button triggers.
		shadowOf(app).clearNextStartedActivities();
		// The denial goes straight into the asking page's result callback. The page then finishes,
		// and the confirm dialog titled perm_needstorage appears.
		asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		assertTrue(asking.isFinishing());
		assertEquals(welcome.getString(R.string.perm_needstorage),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		return welcome;
	}
}
