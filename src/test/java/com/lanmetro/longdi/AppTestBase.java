/*
 * Drives the app end to end under Robolectric against a fresh chat server on loopback, so every
 * test travels the same socket paths a device would. Activities are brought up through their
 * controllers, either directly with start or by following the intents the app fires. Real touch
 * events go through each window. Every controller is kept in one shared map, so idle can destroy a
 * page once it finishes and stopServer can tear down whatever is left. Helpers build on one
 * another: openLogin points the settings page at the server, login waits for home, and openChat
 * and openGroup tap through home's tabs. Time moves only through idle and waitFor, which run the
 * paused main looper; waitFor also sleeps in real time so socket threads can deliver.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ChatClient;
import app.chat.FileTransfer;
import app.chat.FileTransferTask;
import app.filelist.MessageAdapter;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageLoginSet;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.Activity.PageWelcome;

import config.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import lanserver.ChatServer;
import lanserver.Peer;

import protocol.Frame;

/**
 * Runs the app as a person would: the chat server stand-in on loopback, the launcher started through the
 * Application class, and each activity the app starts brought up in turn.
 */
public abstract class AppTestBase {
	/**
	 * The server for the current test; stopServer checks it for null because startServer can fail
	 * before assigning it.
	 */
	protected ChatServer server;
	protected Application app;
	/**
	 * Every activity brought up by start, keyed by its instance, so that resume, idle and
	 * stopServer can drive its lifecycle; idle removes an entry once it has destroyed that page.
	 */
	protected final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// The nanoTime suffix gives each test its own store, so files stored in one test never
		// show up in the next.
		File store = new File(System.getProperty("java.io.tmpdir"), "lanserver-" + System.nanoTime());
		// The accounts the tests log in with come from this users file; tests always read the
		// bound ports back with getMainPort and getFilePort.
		server = ChatServer.start(0, 0, 0, 0, new File("stubs/server/users.txt"), store);
		app = RuntimeEnvironment.getApplication();
		// Granted before any page starts, so the app's permission checks pass without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
		// the notification sound home plays on a new message, known to the media player stand-in
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void stopServer() {
		// the app's singletons outlive a test: its client is stopped as logging out stops it
		stopClient();
		// and its transfers end, as logging out ends them
		ChatClient client = AppConfig.INSTANCE.getClient();
		// The client is an app-wide singleton shared by every test in the process: pending
		// downloads are cancelled, upload tasks reset, and both lists emptied, so the next test
		// starts with no transfers.
		client.receiveManager.tasks.forEach(FileTransfer::cancel);
		client.receiveManager.tasks.clear();
		client.uploadManager.tasks.forEach(FileTransferTask::reset);
		client.uploadManager.tasks.clear();
		// Pages that idle has not already destroyed go through pause, stop and destroy; a
		// controller whose page is already past one of these steps throws, and that is ignored.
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

	/** The heartbeat, the connection and the voice socket end, as when the process or the session ends. */
	protected void stopClient() {
		ChatClient client = AppConfig.INSTANCE.getClient();
		// The timer exists only once a login has started it, hence the null check; nulling it
		// keeps a second call harmless.
		if (client.heartbeatTimer != null) {
			client.heartbeatTimer.cancel();
			client.heartbeatTimer = null;
		}
		client.getSession().stop();
		client.voiceSocket.reset();
	}

	/** Starts an activity as the system would for this intent. */
	protected <T extends Activity> T start(Class<T> page, Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the page is in front and
		// laid out before any find or click.
		ActivityController<T> c = Robolectric.buildActivity(page, intent).setup();
		controllers.put(c.get(), c);
		// Runs what the page posted during setup without moving the clock.
		idle(0);
		return c.get();
	}

	/** Brings up every activity the app has asked to start since the last call; returns the last one. */
	@SuppressWarnings("unchecked")
	protected Activity follow() throws ClassNotFoundException {
		Activity last = null;
		Intent next;
		// Robolectric queues started intents and each poll removes one, so a second call sees only
		// newer ones; a page that starts another while being set up is followed in the same loop.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// The class comes from the intent's component, so follow expects explicit intents; an
			// intent such as ACTION_DIAL is read with getNextStartedActivity by the test itself.
			Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			last = start(page, next);
		}
		return last;
	}

	/** The page comes back to the front, as when the page it started closes. */
	protected void resume(Activity page) {
		// Pausing and then resuming runs the page's onResume again; openLogin relies on this after
		// the settings page saves the address.
		controllers.get(page).pause().resume();
		idle(0);
	}

	/** The launcher, then the server settings pointed at the stand-in; returns the login page, in front. */
	protected PageMainLogin openLogin() throws Exception {
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		// Moves the clock on 1100 ms, so that whatever the welcome page posted with a delay has
		// run before follow looks for the login page.
		idle(1100);
		PageMainLogin login = (PageMainLogin) follow();
		click(login.findViewById(R.id.btn_set));
		PageLoginSet set = (PageLoginSet) follow();
		((EditText) set.findViewById(R.id.edit_address)).setText("127.0.0.1");
		((EditText) set.findViewById(R.id.edit_port)).setText(String.valueOf(server.getMainPort()));
		// Saving finishes the settings page, and login is then brought back to the front.
		click(set.findViewById(R.id.btn_save));
		resume(login);
		return login;
	}

	/** Logs in from the launcher as a new user would; returns the home page once it is shown. */
	protected PageMainHome login(String user, String password) throws Exception {
		submit(openLogin(), user, password);
		return home();
	}

	/** Types the credentials on the login page and taps log in. */
	protected PageMainLogin submit(PageMainLogin login, String user, String password) {
		((EditText) login.findViewById(R.id.edit_account)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		click(login.findViewById(R.id.btn_login));
		idle(0);
		return login;
	}

	/** The home page a login opens, once it is shown. */
	protected PageMainHome home() throws Exception {
		// The login reply arrives on a socket thread, so this peeks without consuming until home
		// has been asked for; follow then consumes that intent.
		waitFor("the home page", () -> shadowOf(app).peekNextStartedActivity() != null);
		return (PageMainHome) follow();
	}

	/** Log out from the Me tab; returns the login page. */
	protected PageMainLogin logout(PageMainHome home) throws Exception {
		tab(home, R.id.navigation_me);
		click(home.findViewById(R.id.btn_logout));
		idle(0);
		return (PageMainLogin) follow();
	}

	/**
	 * Taps a bottom navigation item by its id and lets 20 ms pass for the page to settle.
	 */
	protected void tab(PageMainHome home, int item) {
		click(home.findViewById(item));
		idle(20);
	}

	/** From the organisation tab (Engineering opened if closed): the chat with this person. */
	protected PageChatUser openChat(PageMainHome home, String name) throws Exception {
		tab(home, R.id.navigation_org);
		// find matches only shown views, so a name inside a closed group comes back null here.
		if (find(home.getWindow().getDecorView(), name) == null) {
			tap(home, "Engineering");
		}
		tap(home, name);
		return (PageChatUser) follow();
	}

	/** From the groups tab: the chat of this group. */
	protected PageChatGroup openGroup(PageMainHome home, String name) throws Exception {
		tab(home, R.id.navigation_group);
		tap(home, name);
		return (PageChatGroup) follow();
	}

	/** Taps the nearest clickable holder of the shown text. */
	protected void tap(Activity page, String text) {
		// Idling first lets rows that adapters posted get laid out before the search.
		idle(100);
		View view = find(page.getWindow().getDecorView(), text);
		assertTrue("no \"" + text + "\" in " + texts(page), view != null);
		// The matched TextView often has no listener of its own; climbing the parents reaches the
		// row or button that holds it, so some ancestor must have one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		click(view);
		idle(100);
	}

	/** A finger down and up on the middle of the view, through the window that shows it. */
	protected void click(View view) {
		press(view, 0);
	}

	/** A finger held on the middle of the view past the long-press time, then lifted. */
	protected void longClick(View view) {
		press(view, ViewConfiguration.getLongPressTimeout() + 100);
	}

	/**
	 * Down and up share one down time, as a real gesture does; idling holdMs between them lets the
	 * view's long-press check fire when the hold is past the timeout, while a hold of 0 gives a
	 * plain click.
	 */
	private void press(View view, long holdMs) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The window location plus half the size gives the centre in window coordinates, which
		// root dispatch expects; for example, a view at (40, 200) sized 100 by 50 is pressed at
		// (90, 225).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		finger(view, down, MotionEvent.ACTION_DOWN, x, y);
		idle(holdMs);
		finger(view, down, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	/** One event of a finger at (x, y) of the view's window, through that window. */
	protected static void finger(View view, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Dispatching from the root runs the whole touch path, so parents that intercept, such as
		// the swipe-refresh layout or a swipe-back handler, see the event as they would on a
		// device.
		view.getRootView().dispatchTouchEvent(e);
		// Events from obtain are pooled; the dispatch above is synchronous, so the event can be
		// returned at once.
		e.recycle();
	}

	/**
	 * Searches depth first in child order and returns the first match. Only a shown TextView whose
	 * whole text equals the string matches, so hidden copies and partial texts are skipped;
	 * buttons and edit boxes are TextViews and can match too.
	 */
	protected static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.txt_input)).setText(text);
	}

	/** Presses OK on the confirm dialog shown last. */
	protected void confirm() {
		// A dialog the app shows from a posted task exists only after this idle, so
		// getLatestDialog would otherwise see an older one.
		idle(0);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
	}

	/** Long-presses the last bubble and presses this button of its popup. */
	protected void popup(Activity chat, int button) {
		idle(100);
		RecyclerView list = chat.findViewById(R.id.list_msg);
		// The last child of the RecyclerView is the bottom row laid out, which is the newest
		// message when the list sits at its end.
		longClick(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.lay_body));
		// The button is looked up in the content of the latest PopupWindow the app showed, which
		// is the one the long press just opened.
		click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button));
		idle(100);
	}

	/** Long press on the last row ("copy me"): copy (clipboard and "copied"), then delete after the confirm. */
	protected void copyThenDelete(Activity chat, MessageAdapter adapter) {
		popup(chat, R.id.btn_copy);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(chat.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
		popup(chat, R.id.btn_delete);
		confirm();
		// Deleting the only row leaves the adapter empty, so callers arrange exactly one message
		// first.
		assertEquals(0, adapter.getItemCount());
	}

	/**
	 * A finger drags the message list down, through the page's window, until it shows its top; then once more, and
	 * lets go: the spinner shows. The layout tells the page at the end of the spinner's animation, which runs as the
	 * screen draws frames (not drawn here), so that call is made in its place.
	 */
	protected void pullDown(Activity chat) throws Exception {
		View list = chat.findViewById(R.id.list_msg);
		// Each drag scrolls the list toward its top; once canScrollVertically(-1) is false, the
		// next drag is the one the refresh layout takes as a pull.
		while (list.canScrollVertically(-1)) {
			drag(list);
		}
		drag(list);
		SwipeRefreshLayout layout = chat.findViewById(R.id.lay_list_msg);
		assertTrue(layout.isRefreshing());
		// The private listener field of the AndroidX class is read by reflection; if the library
		// renamed it, getDeclaredField would throw NoSuchFieldException and the test would fail.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
		idle(0);
	}

	/**
	 * Moves a finger ten steps of 40 px downward, starting 10 px below the view's top, with 20 ms
	 * between steps, and lifts at the last point: from y+10 to y+410, 400 px in all.
	 */
	private void drag(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		finger(view, down, MotionEvent.ACTION_DOWN, x, at[1] + 10);
		for (int step = 1; step <= 10; step++) {
			finger(view, down, MotionEvent.ACTION_MOVE, x, at[1] + 10 + step * 40);
			idle(20);
		}
		finger(view, down, MotionEvent.ACTION_UP, x, at[1] + 410);
		idle(0);
	}

	/** The page has closed: the page that started it gets its result and, unless it closes too, is in front again. */
	protected void returned(Activity caller, Activity page) {
		assertTrue(page.isFinishing());
		// Hands the finished page's result code and data to its caller, as onActivityResult would
		// receive them; Robolectric matches the request by the intent the caller started.
		shadowOf(caller).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// A caller that finished while handling the result is left for idle to destroy instead of
		// being resumed.
		if (!caller.isFinishing()) {
			resume(caller);
		}
	}

	// ---- the other accounts

	/** Another account logged in (password = id + "123"). */
	protected Peer peer(String id) throws Exception {
		// Connects as one more client on the main port; the password rule matches the accounts in
		// the users file, such as alice with alice123.
		return Peer.login(server.getMainPort(), id, id + "123");
	}

	/** The body of the next frame of this type the peer gets (others skipped), the app running meanwhile. */
	protected byte[] await(Peer peer, int type) {
		// A one-element array lets the lambda keep the frame it polled; poll skips frames of other
		// types.
		byte[][] got = new byte[1][];
		waitFor("frame " + type, () -> (got[0] = peer.poll(type)) != null);
		return got[0];
	}

	/** A text message from a peer, built as the app builds it. */
	protected static void say(Peer peer, String from, String to, String text) throws Exception {
		// The time field is in whole seconds, from currentTimeMillis / 1000; only the frame's
		// payload is sent raw.
		peer.sendRaw(Frame.privateMessage(1, System.currentTimeMillis() / 1000, to, from, text).payload);
	}

	/**
	 * Like say, but addressed to a group by its number; the tests use 100 for Everyone and 200 for
	 * Engineering.
	 */
	protected static void sayToGroup(Peer peer, String from, int group, String text) throws Exception {
		peer.sendRaw(Frame.groupMessage(1, System.currentTimeMillis() / 1000, group, from, text).payload);
	}

	/** Lets the main thread run what is due, and the clock advance by ms; a page that has finished is then destroyed, as Android destroys it. */
	protected void idle(long ms) {
		// Runs every task due within ms and advances the paused clock by that much; with 0, only
		// what is already due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// destroy returns its controller, never null, so the predicate is true exactly for
		// finishing pages, which are destroyed and dropped from the map in one pass.
		controllers.entrySet().removeIf(page -> page.getKey().isFinishing() && page.getValue().pause().stop().destroy() != null);
	}

	/** Waits (in real time, with the main looper running) until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// The 10 s deadline is real time; each round idles the looper by 20 ms of fake time and
		// then sleeps 20 ms, so socket threads can deliver while posted UI work still runs.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of a checked exception.
				throw new AssertionError(e);
			}
		}
	}

	/** The texts a person sees on the activity: its title and every shown TextView's text or hint (a bubble's closing NUL left out). */
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		if (activity.getTitle() != null) {
			out.add(activity.getTitle().toString());
		}
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped in one step.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty text falls back to the hint, so an empty input box is listed by its hint;
			// ChatUserTest checks input_hint this way.
			CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (s != null && s.length() > 0) {
				out.add(s.toString().replace("\0", ""));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	protected static String title(PageMainHome home) {
		return ((TextView) home.findViewById(R.id.txt_title)).getText().toString();
	}

	/** The resource an ImageView shows. */
	protected static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** The texts of the first and the last message row, after checking the count of rows. */
	protected static List<String> ends(MessageAdapter adapter, int count) {
		assertEquals(count, adapter.getItemCount());
		// Rows are in list order, oldest first: after 10 of 16 messages load, index 0 holds the
		// 7th and index 9 the 16th.
		return List.of(adapter.items.get(0).message.decodeText(), adapter.items.get(count - 1).message.decodeText());
	}
}
