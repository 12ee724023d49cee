package com.lanmetro.longdi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.filelist.MessageAdapter;

import com.lanmetro.longdi.Activity.*;

import config.AppConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lanserver.ChatServer;
import lanserver.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import protocol.Frame;

@RunWith(RobolectricTestRunner.class)
public class ChatUserTest extends AppTestBase {
	@Test
	public void opensNewestTenThenPagesOlder() throws Exception {
		Peer bob = peer(server, "bob");
		for (int i = 1; i <= 16; i++) {
			say(bob, "bob", "alice", "m" + i);
		}
		waitFor("16 kept for alice", () -> pending(server, "alice") == 16);
		PageMainHome home = login("alice", "alice123");
		waitFor("4119 stored and acked", () -> pending(server, "alice") == 0 && texts(home).contains("16"));
		click(home, "Bobby");
		PageChatUser chat = (PageChatUser) follow();
		assertTrue(texts(chat).containsAll(List.of("Bobby", "Coffee first")));
		assertEquals(List.of("m7", "m16"), ends(chat.adapter, 10));
		pullDown(chat);
		assertEquals(List.of("m2", "m16"), ends(chat.adapter, 15));
		chat.findViewById(R.id.in_lay_btn_back).performClick();
		idle(100);
		assertFalse("read", texts(home).contains("16"));
	}

	@Test
	public void sendsText() throws Exception {
		Peer bob = peer(server, "bob");
		PageChatUser chat = openBob(this, login("alice", "alice123"));
		type(chat, "hello bob");
		assertTrue(chat.findViewById(R.id.btn_sendmsg).isShown());
		chat.findViewById(R.id.btn_sendmsg).performClick();
		idle(100);
		assertEquals("hello bob", Peer.text(bob.await(65535)));
		assertEquals(List.of("hello bob", "hello bob"), ends(chat.adapter, 1));
		assertEquals("", chat.binding.layInputPanel.getInputTxt());
	}

	@Test
	public void sendsEmoteAsOneUnit() throws Exception {
		Peer bob = peer(server, "bob");
		PageChatUser chat = openBob(this, login("alice", "alice123"));
		chat.findViewById(R.id.btn_type_emote).performClick();
		GridView grid = chat.findViewById(R.id.grid_emote);
		assertTrue(grid.isShown());
		grid.performItemClick(null, 1, 0);
		EditText box = chat.findViewById(R.id.txt_input);
		assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);
		chat.findViewById(R.id.btn_emotedel).performClick();
		assertEquals("", box.getText().toString());
		grid.performItemClick(null, 1, 0);
		box.append("!");
		chat.findViewById(R.id.btn_emotesend).performClick();
		idle(100);
		assertEquals("{e02}!", Peer.text(bob.await(65535)));
		RecyclerView list = chat.findViewById(R.id.list_msg);
		TextView bubble = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.body_view_text);
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
	}

	@Test
	public void receivesIntoChatAndRecent() throws Exception {
		Peer bob = peer(server, "bob");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openBob(this, home);
		say(bob, "bob", "alice", "ping");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		assertEquals(List.of("ping", "ping"), ends(chat.adapter, 1));
		chat.onBackPressed();
		home.findViewById(R.id.navigation_recent).performClick();
		idle(100);
		assertTrue(shown(home).containsAll(List.of("Bobby", "ping")));
		waitFor("acked", () -> pending(server, "alice") == 0);
	}

	@Test
	public void longPressCopiesAndDeletes() throws Exception {
		Peer bob = peer(server, "bob");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openBob(this, home);
		say(bob, "bob", "alice", "copy me");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		copyThenDelete(chat, chat.adapter);
		chat.findViewById(R.id.in_lay_btn_back).performClick();
		assertEquals(0, openBob(this, home).adapter.getItemCount());
	}

	@Test
	public void userInfoFromDetailAndHead() throws Exception {
		Peer bob = peer(server, "bob");
		PageChatUser chat = openBob(this, login("alice", "alice123"));
		chat.findViewById(R.id.in_lay_btn_detail).performClick();
		PageUserInfo info = (PageUserInfo) follow();
		assertTrue(texts(info).containsAll(List.of("Bobby", "Coffee first", "8002", "13800000002")));
		info.findViewById(R.id.txt_mobile).performClick();
		confirm();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		info.findViewById(R.id.btn_send).performClick();
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("bob", AppConfig.INSTANCE.selectedUser);
		say(bob, "bob", "alice", "head");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		RecyclerView list = chat.findViewById(R.id.list_msg);
		list.getChildAt(0).findViewById(R.id.remote_head).performClick();
		assertTrue(texts(follow()).contains("Bobby"));
	}

	@Test
	public void panelStatesTouchAboveBackAndSwipeBack() throws Exception {
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openBob(this, home);
		chat.findViewById(R.id.btn_type_emote).performClick();
		assertTrue(chat.findViewById(R.id.lay_grid_emote).isShown());
		chat.findViewById(R.id.btn_type_attach).performClick();
		assertTrue(chat.findViewById(R.id.lay_attach).isShown() && !chat.findViewById(R.id.lay_grid_emote).isShown());
		chat.findViewById(R.id.btn_type_voice).performClick();
		idle(100);
		assertTrue(chat.findViewById(R.id.btn_hold_voice).isShown() && !chat.findViewById(R.id.txt_input).isShown());
		chat.findViewById(R.id.btn_type_keyboard1).performClick();
		assertTrue(chat.findViewById(R.id.txt_input).isShown());
		chat.findViewById(R.id.btn_type_emote).performClick();
		int[] at = new int[2];
		chat.findViewById(R.id.list_msg).getLocationOnScreen(at);
		touch(chat, MotionEvent.ACTION_DOWN, 100, at[1] + 10);
		assertFalse(chat.findViewById(R.id.lay_grid_emote).isShown());
		assertEquals(0, chat.binding.layInputPanel.getCurInputType());
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		chat = openBob(this, home);
		int w = chat.getWindow().getDecorView().getWidth();
		touch(chat, MotionEvent.ACTION_DOWN, 2, 300);
		touch(chat, MotionEvent.ACTION_MOVE, w / 4, 300);
		touch(chat, MotionEvent.ACTION_MOVE, w * 2 / 3, 300);
		assertFalse(chat.isFinishing());
		touch(chat, MotionEvent.ACTION_UP, w * 2 / 3, 300);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void emptyTextIsIgnored() throws Exception {
		Peer bob = peer(server, "bob");
		PageChatUser chat = openBob(this, login("alice", "alice123"));
		chat.findViewById(R.id.btn_type_emote).performClick();
		chat.findViewById(R.id.btn_emotesend).performClick();
		idle(100);
		assertEquals(0, chat.adapter.getItemCount());
		type(chat, "after");
		chat.findViewById(R.id.btn_emotesend).performClick();
		assertEquals("after", Peer.text(bob.await(65535)));
	}

	@Test
	public void notLoggedInKeepsText() throws Exception {
		PageChatUser chat = openBob(this, login("alice", "alice123"));
		server.stop();
		waitFor("offline", () -> !AppConfig.INSTANCE.isLoggedIn());
		type(chat, "too late");
		chat.findViewById(R.id.btn_sendmsg).performClick();
		assertEquals(chat.getString(R.string.s_tip_need_login), ShadowToast.getTextOfLatestToast());
		assertEquals("too late", chat.binding.layInputPanel.getInputTxt());
		assertEquals(0, chat.adapter.getItemCount());
	}

	@Test
	public void messageFromUnknownUser() throws Exception {
		PageMainHome home = login("alice", "alice123");
		hire(server, "eve");
		Peer eve = Peer.login(server.getMainPort(), "eve", "eve");
		say(eve, "eve", "alice", "who am i");
		waitFor("the recent row", () -> texts(home).contains("eve"));
		click(home, "eve");
		// a page that closes in its first onResume gets no window (ActivityThread.handleResumeActivity)
		ActivityController<PageChatUser> chat = Robolectric.buildActivity(PageChatUser.class,
				shadowOf(app).getNextStartedActivity()).create().start().resume();
		assertTrue(chat.get().isFinishing());
		chat.pause().stop().destroy();
	}

	/** From the home page's org tab: Engineering, Bobby. */
	static PageChatUser openBob(AppTestBase test, PageMainHome home) throws Exception {
		home.findViewById(R.id.navigation_org).performClick();
		ShadowLooper.idleMainLooper();
		if (!texts(home).contains("Bobby")) {
			click(home, "Engineering");
		}
		click(home, "Bobby");
		return (PageChatUser) test.follow();
	}

	/** The texts shown, as a person reads them (a bubble's closing NUL left out). */
	static List<String> shown(Activity page) {
		return texts(page).stream().map(t -> t.replace("\0", "")).collect(Collectors.toList());
	}

	static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.txt_input)).setText(text);
	}

	/** A text message from a peer, built as the app builds it. */
	static void say(Peer peer, String from, String to, String text) throws Exception {
		peer.sendRaw(Frame.privateMessage(1, System.currentTimeMillis() / 1000, to, from, text).payload);
	}

	/** The texts of the first and the last row, after checking the count of rows. */
	static List<String> ends(MessageAdapter adapter, int count) {
		assertEquals(count, adapter.getItemCount());
		return List.of(adapter.items.get(0).message.decodeText(), adapter.items.get(count - 1).message.decodeText());
	}

	/** The pull-down of the list, as the refresh layout reports it. */
	static void pullDown(Activity chat) throws Exception {
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(chat.findViewById(R.id.lay_list_msg))).onRefresh();
		ShadowLooper.idleMainLooper();
	}

	/** Long press on the last row (of "copy me"): copy (clipboard and "copied"), then delete after the confirm. */
	static void copyThenDelete(Activity chat, MessageAdapter adapter) {
		RecyclerView list = chat.findViewById(R.id.list_msg);
		View row = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.lay_body);
		row.performLongClick();
		shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_copy).performClick();
		ShadowLooper.idleMainLooper();
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(chat.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
		row.performLongClick();
		shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		confirm();
		assertEquals(0, adapter.getItemCount());
	}

	/** Presses OK on the confirm dialog shown last. */
	static void confirm() {
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Peer peer(ChatServer server, String id) throws Exception {
		return Peer.login(server.getMainPort(), id, id + "123");
	}

	static void touch(Activity page, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		page.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Clicks the nearest clickable holder of the shown text. */
	static void click(Activity page, String text) {
		ArrayList<View> found = new ArrayList<>();
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.stream().filter(View::isShown).findFirst().orElseThrow(() -> new AssertionError(text + " in " + texts(page)));
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Messages the server keeps for a user until they are acked. */
	@SuppressWarnings("unchecked")
	static int pending(ChatServer server, String user) {
		try {
			Field f = ChatServer.class.getDeclaredField("offlineMessages");
			f.setAccessible(true);
			return ((Map<String, List<?>>) f.get(server)).getOrDefault(user, List.of()).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A new account on the running server (password = id), so the app's stored directory lacks it. */
	@SuppressWarnings("unchecked")
	static void hire(ChatServer server, String id) throws Exception {
		Constructor<?> make = Class.forName("lanserver.ChatServer$User").getDeclaredConstructor();
		make.setAccessible(true);
		Object user = make.newInstance();
		for (Field f : user.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.getType() == String.class) {
				f.set(user, id);
			}
		}
		Field users = ChatServer.class.getDeclaredField("users");
		users.setAccessible(true);
		((Map<String, Object>) users.get(server)).put(id, user);
	}
}
