package com.lanmetro.longdi;

import static com.lanmetro.longdi.ChatUserTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDao;

import bytebuffer.PacketBuffer;

import com.lanmetro.longdi.Activity.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import lanserver.ChatServer;
import lanserver.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import protocol.Frame;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest extends AppTestBase {
	@Test
	public void opensNewestTenThenPagesOlder() throws Exception {
		Peer bob = peer(server, "bob");
		for (int i = 1; i <= 16; i++) {
			say(bob, "bob", 100, "g" + i);
		}
		waitFor("16 kept for alice", () -> pending(server, "alice") == 16);
		PageMainHome home = login("alice", "alice123");
		waitFor("4119 stored and acked", () -> pending(server, "alice") == 0);
		PageChatGroup chat = openGroup(home, "Everyone");
		assertTrue(shown(chat).containsAll(List.of("Everyone", "Welcome to the chat", "Bobby")));
		assertEquals(List.of("g7", "g16"), ends(chat.adapter, 10));
		pullDown(chat);
		assertEquals(List.of("g2", "g16"), ends(chat.adapter, 15));
	}

	@Test
	public void sendsTextAndEmoteToEveryOtherMember() throws Exception {
		Peer bob = peer(server, "bob");
		Peer carol = peer(server, "carol");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Everyone");
		chat.findViewById(R.id.btn_type_emote).performClick();
		((GridView) chat.findViewById(R.id.grid_emote)).performItemClick(null, 0, 0);
		chat.binding.inputPanel.inputEditText.append(" hi team");
		chat.findViewById(R.id.btn_sendmsg).performClick();
		idle(100);
		for (Peer peer : new Peer[] {bob, carol}) {
			byte[] body = peer.await(65535);
			assertEquals(3, messageType(body));
			assertEquals("{e01} hi team", Peer.text(body));
		}
		assertEquals(List.of("{e01} hi team", "{e01} hi team"), ends(chat.adapter, 1));
	}

	@Test
	public void receivesWithSenderNameAndHead() throws Exception {
		Peer bob = peer(server, "bob");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Everyone");
		say(bob, "bob", 100, "hello group");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		View row = ((RecyclerView) chat.findViewById(R.id.list_msg)).getChildAt(0);
		assertEquals("Bobby", ((TextView) row.findViewById(R.id.txt_name_remote)).getText().toString());
		ImageView head = row.findViewById(R.id.img_head_remote);
		assertTrue(head.isShown());
		assertEquals(R.mipmap.u_7, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void longPressCopiesAndDeletes() throws Exception {
		Peer bob = peer(server, "bob");
		PageMainHome home = login("alice", "alice123");
		PageChatGroup chat = openGroup(home, "Everyone");
		say(bob, "bob", 100, "copy me");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		copyThenDelete(chat, chat.adapter);
		chat.findViewById(R.id.in_lay_btn_back).performClick();
		assertEquals(0, openGroup(home, "Everyone").adapter.getItemCount());
	}

	@Test
	public void membersOnlineFirstAndSendMessageChainsToChat() throws Exception {
		Peer bob = peer(server, "bob");
		PageMainHome home = login("alice", "alice123");
		// carol joins Engineering after alice logged in: only frame 50 on opening brings the new list
		members(server, "200").add("carol");
		PageChatGroup chat = openGroup(home, "Engineering");
		waitFor("4149", () -> ChatDao.INSTANCE.getGroupUserList("200").contains("carol"));
		click(chat, "Members");
		PageGroupMembers page = (PageGroupMembers) follow();
		List<String> names = shown(page);
		assertTrue(names.indexOf("Caz") > names.indexOf("Bobby") && names.indexOf("Caz") > names.indexOf("Ali"));
		click(page, "Bobby");
		PageUserInfo info = (PageUserInfo) follow();
		info.findViewById(R.id.btn_send).performClick();
		returnTo(info, page);
		returnTo(page, chat);
		returnTo(chat, home);
		PageChatUser bobChat = (PageChatUser) follow();
		assertTrue(shown(bobChat).contains("Bobby"));
	}

	@Test
	public void headerButtonsOpenMembersAndInfo() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Everyone");
		click(chat, "Members");
		assertEquals(PageGroupMembers.class, follow().getClass());
		click(chat, "Group info");
		Activity info = follow();
		assertEquals(PageGroupInfo.class, info.getClass());
		assertTrue(shown(info).contains("Everyone"));
	}

	@Test
	public void memberWithoutContactIsLeftOut() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Visitors");
		click(chat, "Members");
		PageGroupMembers page = (PageGroupMembers) follow();
		assertEquals(2, page.adapter.getItemCount());
		assertTrue(shown(page).containsAll(List.of("Ali", "Bobby")));
	}

	@Test
	public void groupWithNoOtherMember() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Notes");
		type(chat, "note to self");
		chat.findViewById(R.id.btn_sendmsg).performClick();
		idle(100);
		assertEquals(List.of("note to self", "note to self"), ends(chat.adapter, 1));
		assertEquals("", chat.binding.inputPanel.getInputTxt());
	}

	/** From the home page's groups tab. */
	PageChatGroup openGroup(PageMainHome home, String name) throws Exception {
		home.findViewById(R.id.navigation_group).performClick();
		ShadowLooper.idleMainLooper();
		click(home, name);
		return (PageChatGroup) follow();
	}

	/** A group message from a peer, built as the app builds it. */
	static void say(Peer peer, String from, int group, String text) throws Exception {
		peer.sendRaw(Frame.groupMessage(1, System.currentTimeMillis() / 1000, group, from, text).payload);
	}

	/** The message type in a 65535 body: string from; string to; int32 1; int32 n; {int32 id; int8 type ...}. */
	static int messageType(byte[] body) {
		PacketBuffer in = new PacketBuffer(body, 3);
		in.readString();
		in.readString();
		in.readInt();
		in.readInt();
		in.readInt();
		return in.readByte();
	}

	/** A page that closed hands its result to the page that started it, which is not resumed if it closes too. */
	static void returnTo(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The member ids the server holds for a group. */
	@SuppressWarnings("unchecked")
	static List<String> members(ChatServer server, String group) throws Exception {
		Field groups = ChatServer.class.getDeclaredField("groups");
		groups.setAccessible(true);
		Object g = ((Map<String, Object>) groups.get(server)).get(group);
		Field members = g.getClass().getDeclaredField("members");
		members.setAccessible(true);
		return (List<String>) members.get(g);
	}
}
