/*
 * Robolectric tests of the login flow against a local ChatServer: the server settings, a
 * successful login, failure reasons, a second login of the same account, reconnection and logout.
 * Each test checks state in several places at once: the page views, the setting SharedPreferences,
 * the LoginInfo and AppConfig singletons, and the server or peer side. A change to where
 * credentials or the address are kept therefore shows up here. The loading dialog is found by its
 * fragment tag dlgprocessing, which dialogText() and the absence checks share.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import util.CommonUtils;

import app.chat.ChatClient;

import com.lanmetro.longdi.Activity.PageLoginSet;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;

import config.AppConfig;
import config.LoginInfo;
import lanserver.ChatServer;
import lanserver.Peer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
	/** Save keeps the server in prefs and LoginInfo (openLogin saves it); the page shows it; Back keeps it; an empty port still saves. */
	@Test
	public void settingsSavesServer() throws Exception {
		PageMainLogin login = openLogin();
		SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// openLogin has already stored the test server, so prefs hold the loopback address and the
		// main port before the settings page opens.
		assertEquals("127.0.0.1", prefs.getString("server_addr", ""));
		assertEquals(server.getMainPort(), prefs.getInt("server_port", 0));
		click(login.findViewById(R.id.btn_set));
		PageLoginSet set = (PageLoginSet) follow();
		assertEquals("127.0.0.1", ((EditText) set.findViewById(R.id.edit_address)).getText().toString());
		assertEquals(String.valueOf(server.getMainPort()), ((EditText) set.findViewById(R.id.edit_port)).getText().toString());
		((EditText) set.findViewById(R.id.edit_port)).setText("1");
		click(set.findViewById(R.id.btn_left));
		assertTrue(set.isFinishing());
		assertEquals(server.getMainPort(), LoginInfo.INSTANCE.port);
		click(login.findViewById(R.id.btn_set));
		set = (PageLoginSet) follow();
		((EditText) set.findViewById(R.id.edit_address)).setText("localhost");
		((EditText) set.findViewById(R.id.edit_port)).setText("");
		// With an empty port, Save still finishes the page and stores the new address.
		click(set.findViewById(R.id.btn_save));
		assertTrue(set.isFinishing());
		assertEquals("localhost", LoginInfo.INSTANCE.address);
	}

	/** Home opens, alice's own database is made, the credentials are kept, the title says online. */
	@Test
	public void logsInToHome() throws Exception {
		PageMainHome home = login("alice", "alice123");
		// The database file is named after the account.
		assertTrue(app.getDatabasePath("alice.db").exists());
		assertEquals("alice123", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("password", ""));
		assertEquals(CommonUtils.statusTitle(2), title(home));
	}

	/** Wrong password: the server's reason shows in the loading dialog; server down: the net error. The dialog closes after 1 s. */
	@Test
	public void failedLoginShowsWhy() throws Exception {
		PageMainLogin login = submit(openLogin(), "alice", "nope");
		// The reason is compared with the exact text the server sends for a wrong password.
		waitFor("the reason", () -> "密码错误".equals(dialogText(login)));
		// 1100 ms covers the 1 s the dialog stays after showing its text, so the fragment is gone
		// by the check.
		idle(1100);
		assertNull(login.getSupportFragmentManager().findFragmentByTag("dlgprocessing"));
		server.stop();
		server = null;
		submit(login, "alice", "alice123");
		// With the server stopped, the connect fails and the net-error string replaces the
		// server's reason.
		waitFor("the net error", () -> login.getString(R.string.s_tip_error_net).equals(dialogText(login)));
		idle(1100);
		assertNull(login.getSupportFragmentManager().findFragmentByTag("dlgprocessing"));
	}

	/** Another login of the same account (4104): the title says so. */
	@Test
	public void loggedInElsewhere() throws Exception {
		PageMainHome home = login("alice", "alice123");
		peer("alice");
		// A second peer logging in as alice moves the page's title to statusTitle(11).
		waitFor("logged in elsewhere", () -> CommonUtils.statusTitle(11).equals(title(home)));
	}

	/** The title follows the state while the heartbeat reconnects after the server went away. */
	@Test
	public void reconnectsAfterDrop() throws Exception {
		PageMainHome home = login("alice", "alice123");
		// The port is kept so that a silent socket, and then a new server, can bind it again.
		int port = server.getMainPort();
		server.stop();
		waitFor("connecting", () -> CommonUtils.statusTitle(0).equals(title(home)));
		// a server that takes the connection but does not answer the login yet
		try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			silent.setSoTimeout(10000);
			Socket held = silent.accept();
			// Connected but unanswered, the title moves from state 0 to state 1.
			waitFor("logging in", () -> CommonUtils.statusTitle(1).equals(title(home)));
			held.close();
		}
		// A fresh server on the same port, with the same users file and a new temporary data
		// directory, so alice's credentials still log in.
		server = ChatServer.start(port, 0, 0, 0, new File("stubs/server/users.txt"),
				new File(System.getProperty("java.io.tmpdir"), "lanserver-" + System.nanoTime()));
		waitFor("online again", () -> CommonUtils.statusTitle(2).equals(title(home)));
	}

	/** Log out from the Me tab: login page with the account kept, password blanked, heartbeat, connection and voice socket closed. */
	@Test
	public void logoutShowsLogin() throws Exception {
		PageMainHome home = login("alice", "alice123");
		Peer bob = peer("bob");
		ChatClient client = AppConfig.INSTANCE.getClient();
		// The voice socket must be active before logout, so that its closed state afterwards shows
		// it was closed.
		waitFor("the voice socket", client.voiceSocket::isActive);
		PageMainLogin login = logout(home);
		assertTrue(home.isFinishing());
		assertEquals("alice", ((EditText) login.findViewById(R.id.edit_account)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
		assertEquals("", LoginInfo.INSTANCE.password);
		assertEquals("", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("password", "x"));
		assertNull(client.heartbeatTimer);
		assertFalse(client.voiceSocket.isActive());
		// bob must receive an 8195 message after alice logs out.
		await(bob, 8195);
	}

	private static String dialogText(PageMainLogin login) {
		DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dlgprocessing");
		// Null while the fragment is absent or its dialog not yet created. waitFor then just keeps
		// polling.
		if (dialog == null || dialog.getDialog() == null) {
			return null;
		}
		return ((TextView) dialog.getDialog().findViewById(R.id.tip_message)).getText().toString();
	}
}
