/*
 * Robolectric tests that edit the own profile from the Me tab and group info from the group chat.
 * Each checks both the page after resume and what a peer or the server receives. Peer updates
 * arrive as raw bytes: record() walks an 8196 body to its field bits and icon, and GBK decoding
 * finds edited texts inside. The helpers edit(), pickOther() and openGroupInfo() share one
 * pattern: click, follow the started dialog or page, act, and confirm.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.longdi.Activity.DlgHeadGroup;
import com.lanmetro.longdi.Activity.DlgHeadUser;
import com.lanmetro.longdi.Activity.DlgTextEdit;
import com.lanmetro.longdi.Activity.PageGroupInfo;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageWelcome;
import com.lanmetro.longdi.Activity.test.PageTest;

import java.nio.charset.Charset;
import java.util.Arrays;

import lanserver.Peer;
import lanserver.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Own avatar and texts from the Me tab; group info and its editing from the group chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {
	/**
	 * The charset used to decode received update bodies when searching them for the edited text.
	 */
	static final Charset GBK = Charset.forName("GBK");

	@Test
	public void changesOwnAvatar() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_me);
		click(home.findViewById(R.id.btn_head));
		DlgHeadUser dlg = (DlgHeadUser) follow();
		// There are 34 user heads, and alice's current one sits at position 2. pickOther skips it,
		// so the pick is always a change.
		assertEquals(34, dlg.adapter.getItemCount());
		assertEquals("alice's head 3 is picked", 2, dlg.adapter.selected);
		int head = pickOther(dlg.findViewById(R.id.list_head), 2);
		click(dlg.findViewById(R.id.btn_ok));
		assertTrue(dlg.isFinishing());
		// The head id picked maps to the mipmap u_<id>, the image expected on the Me tab after
		// resume.
		int shown = mipmap("u_" + head);
		resume(home);
		waitFor("the new head on the Me tab", () -> image(home.findViewById(R.id.img_head)) == shown);
		// bob's update carries field bits 8 and the new head id.
		int[] update = record(await(bob, 8196));
		assertEquals(8, update[0]);
		assertEquals(head, update[1]);
		tab(home, R.id.navigation_org);
		// The org row is found by its nickname text, and its parent gives access to the head
		// image.
		View row = (View) find(home.getWindow().getDecorView(), "Ali").getParent();
		assertEquals(shown, image(row.findViewById(R.id.img_head)));
	}

	@Test
	public void changesOwnSignatureAndNickname() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_me);
		DlgTextEdit dlg = edit(home, R.id.btn_sign, R.id.txt_singleline, "Out of office");
		assertTrue(dlg.isFinishing());
		resume(home);
		waitFor("the signature on the Me tab", () -> texts(home).contains("Out of office"));
		byte[] update = await(bob, 8196);
		// A signature update carries field bits 4, and its text is found in the GBK-decoded body.
		assertEquals(4, record(update)[0]);
		assertTrue(new String(update, GBK).contains("Out of office"));
		edit(home, R.id.btn_nick, R.id.txt_singleline, "Allie");
		// The nickname is checked on the server, not on a peer.
		waitFor("the nickname the app sent", () -> "Allie".equals(ServerState.nick(server, "alice")));
	}

	@Test
	public void ownerEditsGroup() throws Exception {
		Peer bob = peer("bob");
		PageGroupInfo info = openGroupInfo(login("alice", "alice123"), "Engineering");
		assertTrue(texts(info).containsAll(Arrays.asList("Engineering", "Builders", "Stand-up at ten")));
		assertEquals(R.mipmap.g_5, image(info.findViewById(R.id.img_head)));
		// The notice uses the multi-line field and reaches bob in a 20480 message that contains
		// the new text.
		DlgTextEdit dlg = edit(info, R.id.txt_notice, R.id.txt_multiline, "Stand-up at nine");
		assertTrue(dlg.isFinishing());
		resume(info);
		waitFor("the new notice", () -> texts(info).contains("Stand-up at nine"));
		assertTrue(new String(await(bob, 20480), GBK).contains("Stand-up at nine"));
		click(info.findViewById(R.id.btn_head));
		DlgHeadGroup heads = (DlgHeadGroup) follow();
		// There are 16 group icons. Position 4 holds the current one, which pickOther skips.
		assertEquals(16, heads.adapter.getItemCount());
		int icon = pickOther(heads.findViewById(R.id.list_head), 4);
		click(heads.findViewById(R.id.btn_ok));
		assertTrue(heads.isFinishing());
		resume(info);
		waitFor("the new icon", () -> image(info.findViewById(R.id.img_head)) == mipmap("g_" + icon));
	}

	@Test
	public void memberGetsReadOnlyGroup() throws Exception {
		PageGroupInfo info = openGroupInfo(login("alice", "alice123"), "Everyone");
		// alice is only a member of Everyone. The head tap starts nothing, and the name opens the
		// editor without its button row.
		click(info.findViewById(R.id.btn_head));
		assertNull(shadowOf(app).peekNextStartedActivity());
		click(info.findViewById(R.id.txt_name));
		DlgTextEdit dlg = (DlgTextEdit) follow();
		assertFalse(dlg.findViewById(R.id.lay_button).isShown());
	}

	@Test
	public void unchangedValuesJustClose() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_me);
		click(home.findViewById(R.id.btn_head));
		DlgHeadUser heads = (DlgHeadUser) follow();
		click(heads.findViewById(R.id.btn_ok));
		assertTrue(heads.isFinishing());
		resume(home);
		// A nickname equal to the current one just closes the dialog. Since the first update bob
		// receives is the signature (bits 4), no nickname update was sent.
		assertTrue(edit(home, R.id.btn_nick, R.id.txt_singleline, "Ali").isFinishing());
		edit(home, R.id.btn_sign, R.id.txt_singleline, "Busy");
		assertEquals("the first update is the signature", 4, record(await(bob, 8196))[0]);
	}

	@Test
	public void notConnectedKeepsDialog() throws Exception {
		PageMainHome home = login("alice", "alice123");
		tab(home, R.id.navigation_me);
		server.stop();
		server = null;
		// Any status other than 2 means not online. The edit dialog then stays open after OK.
		waitFor("the connection lost", () -> config.AppConfig.INSTANCE.getStatus() != 2);
		assertFalse(edit(home, R.id.btn_sign, R.id.txt_singleline, "Away").isFinishing());
	}

	@Test
	public void testPageLogsAndClears() throws Exception {
		// Storage is set as mounted before the page starts, so its log can include the download
		// path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PageTest page = start(PageTest.class, new Intent(app, PageTest.class));
		TextView output = page.findViewById(R.id.output);
		click(page.findViewById(R.id.btn_log));
		String log = output.getText().toString();
		assertTrue(log, log.contains("tick time = ") && log.contains("download:/")
				&& log.contains("launch activity=" + PageWelcome.class.getName()) && log.contains("rom name:"));
		click(page.findViewById(R.id.btn_clear));
		assertEquals("", output.getText().toString());
		click(page.findViewById(R.id.btn_close));
		assertTrue(page.isFinishing());
	}

	/** Taps a shown head other than the one at position selected; returns its id. */
	int pickOther(RecyclerView list, int selected) {
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getChildAdapterPosition(list.getChildAt(i));
			if (position != selected) {
				// The click goes to lay_button inside the item, where the item takes its taps.
				click(list.getChildAt(i).findViewById(R.id.lay_button));
				// Head ids are positions plus one. A tap at position 0, for example, returns 1,
				// whose image is u_1.
				return position + 1;
			}
		}
		throw new AssertionError("no other head shown");
	}

	/** Opens the group chat from the Groups tab, then its info page by the header button. */
	PageGroupInfo openGroupInfo(PageMainHome home, String group) throws Exception {
		Activity chat = openGroup(home, group);
		tap(chat, chat.getString(R.string.tl_groupinfo));
		return (PageGroupInfo) follow();
	}

	/** Clicks the view, types the text into the text-edit dialog it opens and presses OK. */
	DlgTextEdit edit(Activity page, int view, int field, String text) throws Exception {
		click(page.findViewById(view));
		DlgTextEdit dlg = (DlgTextEdit) follow();
		((EditText) dlg.findViewById(field)).setText(text);
		click(dlg.findViewById(R.id.btn_ok));
		return dlg;
	}

	/** The field bits and the icon of an 8196 record. */
	static int[] record(byte[] body) {
		int at = 0;
		// Skips the first NUL-terminated string. The 4-byte field bits follow its NUL.
		while (body[at] != 0) {
			at++;
		}
		int flags = int32(body, at + 1);
		// Moves past the NUL and the 4 flag bytes, then past three more NUL-terminated strings.
		// The icon is the int that follows the third NUL.
		at += 5;
		for (int strings = 0; strings < 3; at++) {
			if (body[at] == 0) {
				strings++;
			}
		}
		return new int[] {flags, int32(body, at)};
	}

	static int int32(byte[] b, int at) {
		// Little-endian: the bytes 01 00 00 00 give 1. Each byte is masked to 0..255 before
		// shifting, so a negative byte does not spread its sign.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	int mipmap(String name) {
		// getIdentifier gives 0 when no mipmap has that name, which then fails the image
		// comparison.
		return app.getResources().getIdentifier(name, "mipmap", app.getPackageName());
	}
}
