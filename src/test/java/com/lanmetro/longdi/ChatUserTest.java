/*
 * Checks the one-to-one chat page against the loopback server: paging through a backlog, sending
 * text and emotes, refusing empty or offline sends, receiving, copy and delete, opening the
 * contact's info, and how the input panels and gestures behave. A peer connection stands in for
 * bob, sending or reading raw frames, while alice drives the app through login and home. Each step
 * idles the main looper before asserting, so posted UI work has run.
 */
package com.lanmetro.longdi;

import static lanserver.ServerState.pending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageUserInfo;

import config.AppConfig;

import java.util.List;

import lanserver.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatUserTest extends AppTestBase {
	/** 16 kept while alice was away come with 4119 and are acked; the chat shows 10, a pull-down 5 more; read once opened. */
	@Test
	public void opensNewestTenThenPagesOlder() throws Exception {
		Peer bob = peer("bob");
		for (int i = 1; i <= 16; i++) {
			say(bob, "bob", "alice", "m" + i);
		}
		waitFor("16 kept for alice", () -> pending(server, "alice") == 16);
		PageMainHome home = login("alice", "alice123");
		// The unread count "16" on home shows that the backlog has been stored locally, not only
		// acknowledged.
		waitFor("4119 stored and acked", () -> pending(server, "alice") == 0 && texts(home).contains("16"));
		tap(home, "Bobby");
		PageChatUser chat = (PageChatUser) follow();
		// The title and signature come from bob's contact, and the empty box shows its hint.
		assertTrue(texts(chat).containsAll(List.of("Bobby", "Coffee first", chat.getString(R.string.input_hint))));
		// The first page is the ten newest, m7 to m16; the pull adds m2 to m6, giving 15 rows.
		assertEquals(List.of("m7", "m16"), ends(chat.adapter, 10));
		pullDown(chat);
		assertEquals(List.of("m2", "m16"), ends(chat.adapter, 15));
		click(chat.findViewById(R.id.in_lay_btn_back));
		idle(100);
		// Leaving the chat marks its messages read, so the unread count is gone from home.
		assertFalse("read", texts(home).contains("16"));
	}

	@Test
	public void sendsText() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		type(chat, "hello bob");
		click(chat.findViewById(R.id.btn_sendmsg));
		idle(100);
		assertEquals("hello bob", Peer.text(await(bob, 65535)));
		assertEquals(List.of("hello bob", "hello bob"), ends(chat.adapter, 1));
		// After a send, the input box is cleared.
		assertEquals("", chat.binding.layInputPanel.getInputTxt());
	}

	/** Empty text is ignored; not logged in, the text stays in the box with s_tip_need_login. */
	@Test
	public void emptyOrOfflineTextIsNotSent() throws Exception {
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		click(chat.findViewById(R.id.btn_type_emote));
		// The send button under the emote grid, pressed with an empty box, adds no row.
		click(chat.findViewById(R.id.btn_emotesend));
		idle(100);
		assertEquals(0, chat.adapter.getItemCount());
		// Stopping the server drops the app's connection; waitFor polls until the app reports it
		// is logged out.
		server.stop();
		waitFor("offline", () -> !AppConfig.INSTANCE.isLoggedIn());
		type(chat, "too late");
		click(chat.findViewById(R.id.btn_sendmsg));
		assertEquals(chat.getString(R.string.s_tip_need_login), ShadowToast.getTextOfLatestToast());
		assertEquals("too late", chat.binding.layInputPanel.getInputTxt());
		assertEquals(0, chat.adapter.getItemCount());
	}

	@Test
	public void sendsEmoteAsOneUnit() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		click(chat.findViewById(R.id.btn_type_emote));
		GridView grid = chat.findViewById(R.id.grid_emote);
		// Grid item 1 puts the second emote into the box as one ImageSpan.
		grid.performItemClick(null, 1, 0);
		EditText box = chat.findViewById(R.id.txt_input);
		// The span covers the whole emote, so one press of the delete button removes it and leaves
		// the box empty.
		assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);
		click(chat.findViewById(R.id.btn_emotedel));
		assertEquals("", box.getText().toString());
		grid.performItemClick(null, 1, 0);
		box.append("!");
		click(chat.findViewById(R.id.btn_emotesend));
		idle(100);
		// Item 1 goes out as {e02}, followed by the typed character.
		assertEquals("{e02}!", Peer.text(await(bob, 65535)));
		RecyclerView list = chat.findViewById(R.id.list_msg);
		TextView bubble = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.body_view_text);
		// In the sent bubble the code is drawn back as a single ImageSpan.
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
	}

	@Test
	public void receivesIntoChat() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openChat(home, "Bobby");
		say(bob, "bob", "alice", "ping");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		assertEquals(List.of("ping", "ping"), ends(chat.adapter, 1));
		// The app acknowledges what it received, so the server no longer holds the message for
		// alice.
		waitFor("acked", () -> pending(server, "alice") == 0);
	}

	@Test
	public void longPressCopiesAndDeletes() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openChat(home, "Bobby");
		say(bob, "bob", "alice", "copy me");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		copyThenDelete(chat, chat.adapter);
		click(chat.findViewById(R.id.in_lay_btn_back));
		assertEquals(0, openChat(home, "Bobby").adapter.getItemCount());
	}

	@Test
	public void userInfoFromDetailAndHead() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		click(chat.findViewById(R.id.in_lay_btn_detail));
		PageUserInfo info = (PageUserInfo) follow();
		// The info page shows bob's name, signature and both numbers from his contact record.
		assertTrue(texts(info).containsAll(List.of("Bobby", "Coffee first", "8002", "13800000002")));
		click(info.findViewById(R.id.txt_mobile));
		// Tapping the mobile number asks for confirmation first; the dial intent has no component,
		// so it is read straight from the queue instead of through follow.
		confirm();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		say(bob, "bob", "alice", "head");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		RecyclerView list = chat.findViewById(R.id.list_msg);
		// The sender's head in a received bubble opens the same info page.
		click(list.getChildAt(0).findViewById(R.id.remote_head));
		assertTrue(texts(follow()).contains("Bobby"));
	}

	@Test
	public void panelStatesTouchAboveBackAndSwipeBack() throws Exception {
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openChat(home, "Bobby");
		click(chat.findViewById(R.id.btn_type_emote));
		// The emote, attach, voice and keyboard buttons each switch the panel: attach hides the
		// emote grid, voice swaps the text box for the hold-to-talk button, and keyboard brings
		// the box back.
		assertTrue(chat.findViewById(R.id.lay_grid_emote).isShown());
		click(chat.findViewById(R.id.btn_type_attach));
		assertTrue(chat.findViewById(R.id.lay_attach).isShown() && !chat.findViewById(R.id.lay_grid_emote).isShown());
		click(chat.findViewById(R.id.btn_type_voice));
		idle(100);
		assertTrue(chat.findViewById(R.id.btn_hold_voice).isShown() && !chat.findViewById(R.id.txt_input).isShown());
		click(chat.findViewById(R.id.btn_type_keyboard1));
		assertTrue(chat.findViewById(R.id.txt_input).isShown());
		click(chat.findViewById(R.id.btn_type_emote));
		int[] at = new int[2];
		chat.findViewById(R.id.list_msg).getLocationOnScreen(at);
		// A touch on the message list, 10 px below its top, closes the emote grid and puts the
		// input type back to 0.
		touch(chat, MotionEvent.ACTION_DOWN, 100, at[1] + 10);
		assertFalse(chat.findViewById(R.id.lay_grid_emote).isShown());
		assertEquals(0, chat.binding.layInputPanel.getCurInputType());
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		chat = openChat(home, "Bobby");
		int w = chat.getWindow().getDecorView().getWidth();
		// Starts 2 px from the left edge; moving to two thirds of the width without lifting leaves
		// the page open, and lifting there finishes it. For a width of 480, the moves go to 120
		// and 320.
		touch(chat, MotionEvent.ACTION_DOWN, 2, 300);
		touch(chat, MotionEvent.ACTION_MOVE, w / 4, 300);
		touch(chat, MotionEvent.ACTION_MOVE, w * 2 / 3, 300);
		assertFalse(chat.isFinishing());
		touch(chat, MotionEvent.ACTION_UP, w * 2 / 3, 300);
		assertTrue(chat.isFinishing());
	}

	/** A finger at (x, y) of the page's window. */
	private static void touch(Activity page, int action, float x, float y) {
		// Each event gets a fresh down time and goes through the page's decor view.
		finger(page.getWindow().getDecorView(), SystemClock.uptimeMillis(), action, x, y);
	}
}
