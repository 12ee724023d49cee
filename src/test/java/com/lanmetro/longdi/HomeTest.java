/*
 * Robolectric tests of the main home page: the recent list, the org tree, the groups tab, the Me
 * tab, the titles, the alerts and Back, each driven by a logged-in account and by simulated peers
 * through the AppTestBase helpers. Lists are read through rows(), which flattens each visible
 * child of list_home into its shown texts joined by '|'. Assertions therefore compare strings such
 * as name|last text|unread count. row() maps a prefix back to the child view at the same index,
 * and waitForRow() polls until such a row exists. rows() idles first, so every read also lets
 * queued UI work run.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.Activity.PageMainHome;

import app.chat.ChatDao;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import lanserver.Peer;
import lanserver.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
	@Test
	public void recentListsConversationsAndOpensThem() throws Exception {
		PageMainHome home = login("alice", "alice123");
		Peer bob = peer("bob");
		say(bob, "bob", "alice", "hi alice");
		// The row reads nickname, last text and unread count. shown() leaves out the time view, so
		// its text is checked on its own on the next line.
		View row = waitForRow(home, "Bobby|hi alice|1");
		assertTrue(((TextView) row.findViewById(R.id.txt_time)).length() > 0);
		// A {pic:...} body counts as a picture: the row shows the placeholder text instead, and
		// the unread count rises to 2.
		say(bob, "bob", "alice", "{pic:0123456789abcdef0123456789abcdef0123.jpg}");
		waitForRow(home, "Bobby|[图片]|2");
		// A message to group 100 gets its own row, titled with the group name, and the text is
		// prefixed with the sender's nickname.
		sayToGroup(bob, "bob", 100, "hello all");
		waitForRow(home, "Everyone|Bobby: hello all|1");

		// The trailing '|' in the prefix makes the match stop at the end of the first text field.
		click(row(home, "Everyone|"));
		assertTrue(texts(follow()).contains("Everyone"));
	}

	/** A group gone from the directory keeps its row, under its id; a tap on it opens nothing. */
	@Test
	public void recentRowOfGoneGroupOpensNothing() throws Exception {
		sayToGroup(peer("bob"), "bob", 200, "last word");
		// Waiting for exactly one pending message makes sure the server has stored it before the
		// group is disbanded, so alice first learns of the conversation after its directory entry
		// is gone.
		waitFor("kept for alice", () -> ServerState.pending(server, "alice") == 1);
		ServerState.disband(server, "200");
		PageMainHome home = login("alice", "alice123");
		View row = waitForRow(home, "200|");
		// Starts from login are cleared so the null check below sees only what the tap started.
		shadowOf(app).clearNextStartedActivities();
		click(row);
		idle(0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void orgTreeOpensFoldersAndShowsOnline() throws Exception {
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_org);
		waitFor("the tree", () -> rows(home).contains("Head office"));
		// Folders start closed. Tapping Sales inserts its member Caz right after it, and a second
		// tap removes Caz again.
		assertEquals(List.of("Head office", "Engineering", "Sales", "Dc"), rows(home));
		click(row(home, "Sales"));
		assertEquals(List.of("Head office", "Engineering", "Sales", "Caz", "Dc"), rows(home));
		assertEquals(R.mipmap.u_12_0, image(row(home, "Caz").findViewById(R.id.img_head)));
		click(row(home, "Sales"));
		assertEquals(List.of("Head office", "Engineering", "Sales", "Dc"), rows(home));

		// bob comes online: his department opens and his icon turns online
		peer("bob");
		// The && short-circuit matters here: row() throws when no row matches, so the image is
		// read only once the Bobby row exists.
		waitFor("bob online", () -> rows(home).contains("Bobby") && image(row(home, "Bobby").findViewById(R.id.img_head)) == R.mipmap.u_7);
	}

	/** carol has no conversation yet and is in Everyone only, not in Engineering (200). */
	@Test
	public void groupsTabListsOnlyOwnGroups() throws Exception {
		PageMainHome home = login("carol", "carol123");
		peer("dave");
		// A status above 3 marks dave online in the local store. Waiting for it lets any effect of
		// his login reach the recent list before that list is asserted empty.
		waitFor("dave online", () -> ChatDao.INSTANCE.getOrgUser("dave").status > 3);
		assertEquals(List.of(), rows(home));
		tab(home, R.id.navigation_group);
		waitFor("the groups", () -> rows(home).contains("Everyone"));
		assertEquals(List.of("Everyone"), rows(home));
	}

	/** Avatar, name and signature (editing them: ProfileTest; log out: LoginTest). */
	@Test
	public void meTabShowsProfile() throws Exception {
		PageMainHome home = login("bob", "bob123");
		tab(home, R.id.navigation_me);
		assertTrue(texts(home).containsAll(List.of("Bobby", "Coffee first")));
		assertEquals(R.mipmap.u_7, image(home.findViewById(R.id.img_head)));
	}

	@Test
	public void titlesAndAlertsFollowTabsEventsAndBack() throws Exception {
		PageMainHome home = login("alice", "alice123");
		// The recent tab's title depends on the connection state, so it is captured here rather
		// than hard-coded, and compared again after the round trip through the tabs.
		String online = title(home);
		tab(home, R.id.navigation_org);
		assertEquals(home.getString(R.string.m_org), title(home));
		tab(home, R.id.navigation_group);
		assertEquals(home.getString(R.string.m_group), title(home));
		tab(home, R.id.navigation_me);
		// The Me tab shows an empty title, and the logo becomes INVISIBLE, not GONE.
		assertEquals("", title(home));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.img_logo).getVisibility());
		tab(home, R.id.navigation_recent);
		assertEquals(online, title(home));

		// a new message rings the notification sound and vibrates 500 ms
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is collected, so the one started for the alert
		// can be found among them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		say(peer("bob"), "bob", "alice", "ping");
		waitFor("the alert", () -> shadowOf(vibrator).getMilliseconds() == 500);
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

		// Back goes to the launcher home; the session stays
		ResolveInfo launcher = new ResolveInfo();
		// A launcher is registered for the MAIN/HOME intent, so the activity that Back starts
		// resolves and can be inspected.
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "launcher";
		launcher.activityInfo.name = "launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(home.isFinishing());
		assertTrue(AppConfig.INSTANCE.isLoggedIn());
	}

	/** The rows of the shown tab's list, each as the texts it shows (but the time) joined by '|'. */
	private List<String> rows(PageMainHome home) {
		// idle(20) lets pending layout and adapter updates finish. Only attached children are
		// read, so rows scrolled out of view are not listed.
		idle(20);
		RecyclerView list = home.findViewById(R.id.list_home);
		List<String> out = new ArrayList<>();
		// When the shown tab has no list_home, the result is empty instead of an exception.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			shown(list.getChildAt(i), texts);
			out.add(String.join("|", texts));
		}
		return out;
	}

	private View row(PageMainHome home, String prefix) {
		List<String> rows = rows(home);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(prefix)) {
				// Index i of rows matches child i, because rows() adds exactly one entry per
				// child, in child order.
				return ((RecyclerView) home.findViewById(R.id.list_home)).getChildAt(i);
			}
		}
		throw new AssertionError("no row " + prefix + " in " + rows);
	}

	private View waitForRow(PageMainHome home, String prefix) {
		waitFor("row " + prefix, () -> rows(home).stream().anyMatch(r -> r.startsWith(prefix)));
		return row(home, prefix);
	}

	private static void shown(View view, List<String> out) {
		// Views that are not VISIBLE are skipped together with their whole subtree, so hidden
		// badges never reach the row string.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are dropped, so '|' never joins empty fields, and the time view is left out
		// because its value changes.
		if (view instanceof TextView && view.getId() != R.id.txt_time && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
