/*
 * Checks the group chat page against the loopback server: the backlog loaded in pages, messages
 * sent to every other member, incoming messages shown with the sender's name and head, copy and
 * delete, and the members list with its order and its filtering. Other accounts are connected as
 * peers that send or read raw frames, and each test reaches the group through login and the groups
 * tab.
 */
package com.lanmetro.longdi;

import static lanserver.ServerState.pending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDao;

import bytebuffer.PacketBuffer;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageGroupMembers;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageUserInfo;

import java.util.List;

import lanserver.Peer;
import lanserver.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest extends AppTestBase {
	@Test
	public void opensNewestTenThenPagesOlder() throws Exception {
		Peer bob = peer("bob");
		for (int i = 1; i <= 16; i++) {
			sayToGroup(bob, "bob", 100, "g" + i);
		}
		// Sixteen group messages from bob wait on the server while alice is offline; pending
		// counts them.
		waitFor("16 kept for alice", () -> pending(server, "alice") == 16);
		PageMainHome home = login("alice", "alice123");
		// After login they are delivered and acknowledged, so the count drops to zero before the
		// chat opens.
		waitFor("4119 stored and acked", () -> pending(server, "alice") == 0);
		PageChatGroup chat = openGroup(home, "Everyone");
		assertTrue(texts(chat).containsAll(List.of("Everyone", "Welcome to the chat", "Bobby")));
		// Ten newest load first, g7 to g16 (16 − 10 + 1 = 7); the pull adds five more, reaching g2
		// with 15 rows, so g1 is still not loaded.
		assertEquals(List.of("g7", "g16"), ends(chat.adapter, 10));
		pullDown(chat);
		assertEquals(List.of("g2", "g16"), ends(chat.adapter, 15));
	}

	@Test
	public void sendsTextAndEmoteToEveryOtherMember() throws Exception {
		Peer bob = peer("bob");
		Peer carol = peer("carol");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Everyone");
		click(chat.findViewById(R.id.btn_type_emote));
		((GridView) chat.findViewById(R.id.grid_emote)).performItemClick(null, 0, 0);
		chat.binding.inputPanel.inputEditText.append(" hi team");
		click(chat.findViewById(R.id.btn_sendmsg));
		idle(100);
		for (Peer peer : new Peer[] {bob, carol}) {
			// Each other member gets its own frame, and both carry the same message type value and
			// text.
			byte[] body = await(peer, 65535);
			assertEquals(3, messageType(body));
			assertEquals("{e01} hi team", Peer.text(body));
		}
		// The one sent row is both first and last.
		assertEquals(List.of("{e01} hi team", "{e01} hi team"), ends(chat.adapter, 1));
	}

	@Test
	public void receivesWithSenderNameAndHead() throws Exception {
		Peer bob = peer("bob");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Everyone");
		sayToGroup(bob, "bob", 100, "hello group");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		View row = ((RecyclerView) chat.findViewById(R.id.list_msg)).getChildAt(0);
		// The row shows the sender's display name, not the account id.
		assertEquals("Bobby", ((TextView) row.findViewById(R.id.txt_name_remote)).getText().toString());
		assertTrue(row.findViewById(R.id.img_head_remote).isShown());
		assertEquals(R.mipmap.u_7, image(row.findViewById(R.id.img_head_remote)));
	}

	@Test
	public void longPressCopiesAndDeletes() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		PageChatGroup chat = openGroup(home, "Everyone");
		sayToGroup(bob, "bob", 100, "copy me");
		waitFor("the row", () -> chat.adapter.getItemCount() == 1);
		copyThenDelete(chat, chat.adapter);
		click(chat.findViewById(R.id.in_lay_btn_back));
		// Reopening loads the chat from storage, so an empty adapter shows that the delete reached
		// the store as well as the list.
		assertEquals(0, openGroup(home, "Everyone").adapter.getItemCount());
	}

	/** The header's Members button; online first; a member's "send message" chains back through home to that chat. */
	@Test
	public void membersOnlineFirstAndSendMessageChainsToChat() throws Exception {
		peer("bob");
		PageMainHome home = login("alice", "alice123");
		// carol joins Engineering after alice logged in: only frame 50 on opening brings the new list
		ServerState.join(server, "200", "carol");
		PageChatGroup chat = openGroup(home, "Engineering");
		// Polls the app's member store for group 200 until it holds carol, before the members page
		// is opened.
		waitFor("4149", () -> ChatDao.INSTANCE.getGroupUserList("200").contains("carol"));
		tap(chat, chat.getString(R.string.chat_group_members));
		PageGroupMembers page = (PageGroupMembers) follow();
		List<String> names = texts(page);
		// Caz, carol's display name, has no connection of her own, so she must be listed after the
		// two online members, Bobby and Ali.
		assertTrue(names.indexOf("Caz") > names.indexOf("Bobby") && names.indexOf("Caz") > names.indexOf("Ali"));
		tap(page, "Bobby");
		PageUserInfo info = (PageUserInfo) follow();
		click(info.findViewById(R.id.btn_send));
		// Results are handed back innermost first: the info page to members, members to the chat,
		// the chat to home; home then starts the user chat.
		returned(page, info);
		returned(chat, page);
		returned(home, chat);
		assertTrue(texts((PageChatUser) follow()).contains("Bobby"));
	}

	/** ghost, a member of Visitors, is in no user list. */
	@Test
	public void memberWithoutContactIsLeftOut() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Visitors");
		tap(chat, chat.getString(R.string.chat_group_members));
		PageGroupMembers page = (PageGroupMembers) follow();
		// Only two rows, although ghost is also a member, because members without a contact are
		// dropped.
		assertEquals(2, page.adapter.getItemCount());
		assertTrue(texts(page).containsAll(List.of("Ali", "Bobby")));
	}

	/** The message type in a 65535 body: string from; string to; int32 1; int32 n; {int32 id; int8 type ...}. */
	private static int messageType(byte[] body) {
		// Starts reading at offset 3 and reads past the fields the javadoc lists, leaving the
		// reader on the first item's type byte.
		PacketBuffer in = new PacketBuffer(body, 3);
		in.readString();
		in.readString();
		in.readInt();
		in.readInt();
		// The third int is the first item's id; the byte after it is the type.
		in.readInt();
		return in.readByte();
	}
}
