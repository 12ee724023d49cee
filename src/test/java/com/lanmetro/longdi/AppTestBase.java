package com.lanmetro.longdi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ChatClient;
import app.chat.FileTransfer;
import app.chat.FileTransferTask;

import com.lanmetro.longdi.Activity.PageLoginSet;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.Activity.PageWelcome;

import config.AppConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import lanserver.ChatServer;

/**
 * Runs the app as a person would: the chat server stand-in on loopback, the launcher started through the
 * Application class, and each activity the app starts brought up in turn.
 */
public abstract class AppTestBase {
	protected ChatServer server;
	protected Application app;
	protected final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "lanserver-" + System.nanoTime());
		server = ChatServer.start(0, 0, 0, 0, new File("stubs/server/users.txt"), store);
		app = RuntimeEnvironment.getApplication();
		// blankj SPUtils keeps the prefs of the first test's application; each test has its own
		java.lang.reflect.Field spCache = com.blankj.utilcode.util.SPUtils.class.getDeclaredField("SP_UTILS_MAP");
		spCache.setAccessible(true);
		((Map<?, ?>) spCache.get(null)).clear();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
		// the notification sound home plays on a new message, known to the media player stand-in
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void stopServer() {
		// the app's singletons outlive a test: its client is stopped as logging out stops it
		ChatClient client = AppConfig.INSTANCE.getClient();
		if (client.heartbeatTimer != null) {
			client.heartbeatTimer.cancel();
			client.heartbeatTimer = null;
		}
		client.getSession().stop();
		client.keepAlive.reset();
		// and its transfers end, as logging out ends them
		client.receiveManager.tasks.forEach(FileTransfer::cancel);
		client.receiveManager.tasks.clear();
		client.receiveHandler.tasks.forEach(FileTransferTask::reset);
		client.receiveHandler.tasks.clear();
		for (ActivityController<? extends Activity> c : controllers.values()) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Starts an activity as the system would for this intent. */
	protected <T extends Activity> T start(Class<T> page, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(page, intent).setup();
		controllers.put(c.get(), c);
		idle(0);
		return c.get();
	}

	/** Brings up every activity the app has asked to start since the last call; returns the last one. */
	@SuppressWarnings("unchecked")
	protected Activity follow() throws ClassNotFoundException {
		Activity last = null;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			last = start(page, next);
		}
		return last;
	}

	/** The page comes back to the front, as when the page it started closes. */
	protected void resume(Activity page) {
		controllers.get(page).pause().resume();
		idle(0);
	}

	/** The launcher, then the server settings pointed at the stand-in; returns the login page, in front. */
	protected PageMainLogin openLogin() throws Exception {
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		idle(1100);
		PageMainLogin login = (PageMainLogin) follow();
		login.findViewById(R.id.btn_set).performClick();
		PageLoginSet set = (PageLoginSet) follow();
		((EditText) set.findViewById(R.id.edit_address)).setText("127.0.0.1");
		((EditText) set.findViewById(R.id.edit_port)).setText(String.valueOf(server.getMainPort()));
		set.findViewById(R.id.btn_save).performClick();
		resume(login);
		return login;
	}

	/** Logs in from the launcher as a new user would; returns the home page once it is shown. */
	protected PageMainHome login(String user, String password) throws Exception {
		PageMainLogin login = openLogin();
		((EditText) login.findViewById(R.id.edit_account)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the home page", () -> shadowOf(app).peekNextStartedActivity() != null);
		return (PageMainHome) follow();
	}

	/** Lets the main thread run what is due, and the clock advance by ms. */
	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits (in real time, with the main looper running) until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts a person sees on the activity: its title and every shown TextView's text or hint. */
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		if (activity.getTitle() != null) {
			out.add(activity.getTitle().toString());
		}
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (s != null && s.length() > 0) {
				out.add(s.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
