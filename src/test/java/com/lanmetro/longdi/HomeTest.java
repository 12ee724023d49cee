package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetro.longdi.Activity.DlgHeadUser;
import com.lanmetro.longdi.Activity.DlgTextEdit;
import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;

import app.chat.ChatDao;

import config.AppConfig;
import config.LoginInfo;

import java.util.ArrayList;
import java.util.List;

import lanserver.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

import protocol.Frame;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
	private static final String PIC = "{pic:0123456789abcdef0123456789abcdef0123.jpg}";

	@Test
	public void recentListsConversationsAndOpensThem() throws Exception {
		PageMainHome home = login("alice", "alice123");
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		bob.sendRaw(Frame.privateMessage(1, now(), "alice", "bob", "hi alice").payload);
		View row = waitForRow(home, "Bobby|hi alice|1");
		assertTrue(((TextView) row.findViewById(R.id.txt_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
		bob.sendRaw(Frame.privateMessage(2, now(), "alice", "bob", PIC).payload);
		waitForRow(home, "Bobby|[图片]|2");
		bob.sendRaw(Frame.groupMessage(3, now(), 100, "bob", "hello all").payload);
		waitForRow(home, "Everyone|Bobby: hello all|1");

		row(home, "Bobby|").performClick();
		assertOpened(home, PageChatUser.class, 1411);
		assertEquals("bob", AppConfig.INSTANCE.chatUserId);
		row(home, "Everyone|").performClick();
		assertOpened(home, PageChatGroup.class, 1412);
		assertEquals("100", AppConfig.INSTANCE.chatGroupId);
	}

	@Test
	public void orgTreeOpensFoldersAndUsers() throws Exception {
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_org);
		waitFor("the tree", () -> rows(home).contains("Head office"));
		assertEquals(List.of("Head office", "Engineering", "Sales", "Dc"), rows(home));
		row(home, "Sales").performClick();
		assertEquals(List.of("Head office", "Engineering", "Sales", "Caz", "Dc"), rows(home));
		assertEquals(R.mipmap.u_12_0, icon(row(home, "Caz")));
		row(home, "Sales").performClick();
		assertEquals(List.of("Head office", "Engineering", "Sales", "Dc"), rows(home));

		// bob comes online: his department opens and his icon turns online
		Peer.login(server.getMainPort(), "bob", "bob123");
		waitFor("bob online", () -> rows(home).contains("Bobby") && icon(row(home, "Bobby")) == R.mipmap.u_7);
		row(home, "Bobby").performClick();
		assertOpened(home, PageChatUser.class, 1411);
		assertEquals("bob", AppConfig.INSTANCE.chatUserId);
	}

	@Test
	public void groupsTabListsOnlyOwnGroupsAndOpensOne() throws Exception {
		PageMainHome home = login("carol", "carol123");
		tab(home, R.id.navigation_group);
		waitFor("the groups", () -> rows(home).contains("Everyone"));
		// carol is not in Engineering (200)
		assertEquals(List.of("Everyone"), rows(home));
		row(home, "Everyone").performClick();
		assertOpened(home, PageChatGroup.class, 1412);
		assertEquals("100", AppConfig.INSTANCE.chatGroupId);
	}

	@Test
	public void meTabShowsProfileOpensEditorsAndLogsOut() throws Exception {
		PageMainHome home = login("bob", "bob123");
		tab(home, R.id.navigation_me);
		assertTrue(texts(home).containsAll(List.of("Bobby", "Coffee first")));
		assertEquals(R.mipmap.u_7, icon(home.findViewById(android.R.id.content)));

		int[] buttons = {R.id.btn_nick, R.id.btn_status, R.id.btn_sign};
		for (int i = 0; i < 3; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(DlgTextEdit.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertEquals(11 + i, AppConfig.INSTANCE.editType);
		}
		assertEquals("Coffee first", AppConfig.INSTANCE.editText);
		home.findViewById(R.id.btn_head).performClick();
		assertEquals(DlgHeadUser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("bob", AppConfig.INSTANCE.getExtras().get("USERHEAD"));

		home.findViewById(R.id.btn_logout).performClick();
		idle(0);
		assertTrue(home.isFinishing());
		assertEquals(PageMainLogin.class, follow().getClass());
		assertEquals("", LoginInfo.INSTANCE.password);
	}

	@Test
	public void titlesAndAlertsFollowTabsEventsAndBack() throws Exception {
		PageMainHome home = login("alice", "alice123");
		String online = androidx.savedstate.a_2.n(2);
		assertEquals(online, title(home));
		tab(home, R.id.navigation_org);
		assertEquals(home.getString(R.string.m_org), title(home));
		tab(home, R.id.navigation_group);
		assertEquals(home.getString(R.string.m_group), title(home));
		tab(home, R.id.navigation_me);
		assertEquals("", title(home));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.img_logo).getVisibility());
		tab(home, R.id.navigation_recent);
		assertEquals(online, title(home));

		// a new message rings the notification sound and vibrates 500 ms
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		bob.sendRaw(Frame.privateMessage(1, now(), "alice", "bob", "ping").payload);
		waitFor("the alert", () -> shadowOf(vibrator).getMilliseconds() == 500);
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

		// Back goes to the launcher home; the session stays
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "launcher";
		launcher.activityInfo.name = "launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(home.isFinishing());
		assertTrue(AppConfig.INSTANCE.isLoggedIn());

		// logged in elsewhere: the status title of tab 1 follows
		Peer.login(server.getMainPort(), "alice", "alice123");
		waitFor("the status title", () -> androidx.savedstate.a_2.n(11).equals(title(home)));
	}

	@Test
	public void resultOfChatChainsIntoChosenChat() throws Exception {
		PageMainHome home = login("alice", "alice123");
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		bob.sendRaw(Frame.groupMessage(1, now(), 200, "bob", "stand-up").payload);
		waitForRow(home, "Engineering|").performClick();
		PageChatGroup chat = (PageChatGroup) follow();
		RecyclerView messages = chat.findViewById(R.id.list_msg);
		waitFor("the message", () -> messages.getChildCount() > 0);
		messages.getChildAt(0).findViewById(R.id.remote_head).performClick();
		Activity info = follow();
		info.findViewById(R.id.btn_send).performClick();
		giveResult(chat, info);
		assertTrue(chat.isFinishing());
		giveResult(home, chat);
		assertOpened(home, PageChatUser.class, 1411);
		assertEquals("bob", AppConfig.INSTANCE.chatUserId);
		assertEquals(1, AppConfig.INSTANCE.resumeAction);
	}

	@Test
	public void emptyRecentListShowsNoRows() throws Exception {
		PageMainHome home = login("carol", "carol123");
		Peer.login(server.getMainPort(), "dave", "dave123");
		waitFor("dave online", () -> ChatDao.INSTANCE.getOrgUser("dave").status > 3);
		assertEquals(List.of(), rows(home));
	}

	@Test
	public void recentRowOfUserMissingFromDirectory() throws Exception {
		PageMainHome home = login("alice", "alice123");
		// eve joins after alice's directory came: she is in no list of alice's
		ChatUserTest.hire(server, "eve");
		Peer eve = Peer.login(server.getMainPort(), "eve", "eve");
		eve.sendRaw(Frame.privateMessage(1, now(), "alice", "eve", "hello").payload);
		View row = waitForRow(home, "eve|hello|1");
		assertEquals(R.mipmap.u_1_0, icon(row));
		row.performClick();
		assertOpened(home, PageChatUser.class, 1411);
		assertEquals("eve", AppConfig.INSTANCE.chatUserId);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void tab(PageMainHome home, int item) {
		((BottomNavigationView) home.findViewById(R.id.nav_view)).findViewById(item).performClick();
		idle(20);
	}

	private static String title(PageMainHome home) {
		return ((TextView) home.binding.topHead.txtTitle).getText().toString();
	}

	/** The rows of the shown tab's list, each as the texts it shows joined by '|'. */
	private List<String> rows(PageMainHome home) {
		idle(20);
		RecyclerView list = home.findViewById(R.id.list_home);
		List<String> out = new ArrayList<>();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			shown(list.getChildAt(i), texts);
			out.add(String.join("|", texts));
		}
		return out;
	}

	private View row(PageMainHome home, String prefix) {
		RecyclerView list = home.findViewById(R.id.list_home);
		List<String> rows = rows(home);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(prefix)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + prefix + " in " + rows);
	}

	private View waitForRow(PageMainHome home, String prefix) {
		try {
			waitFor("row " + prefix, () -> rows(home).stream().anyMatch(r -> r.startsWith(prefix)));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in " + rows(home));
		}
		return row(home, prefix);
	}

	private static void shown(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && view.getId() != R.id.txt_time && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.img_head)).getDrawable()).getCreatedFromResId();
	}

	private void assertOpened(Activity from, Class<?> page, int requestCode) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(page.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		shadowOf(app).getNextStartedActivity();
	}

	/** The child page has closed: its result goes back to the page that started it. */
	private void giveResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle(0);
	}
}
