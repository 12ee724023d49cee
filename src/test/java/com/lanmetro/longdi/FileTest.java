package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDao;
import app.chat.MediaFiles;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageMainHome;
import com.lanmetro.longdi.Activity.PageMainLogin;

import config.AppConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import lanserver.ChatServer;
import lanserver.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import protocol.Frame;

@RunWith(RobolectricTestRunner.class)
public class FileTest extends AppTestBase {
	private ServerSocket fakeFiles;
	private final BlockingQueue<Socket> fakeConnections = new LinkedBlockingQueue<Socket>();

	@Before
	public void device() {
		// the public folders of a device's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeFakeFiles() throws IOException {
		if (fakeFiles != null) {
			fakeFiles.close();
		}
	}

	@Test
	public void sendsPictureToUser() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		// 102 reaches bob as 12292 (sender, receiver, "id.jpg", id, size, kind 0), then the message
		String item = new String(bob.await(12292), "GBK");
		String text = Peer.text(bob.await(65535));
		assertTrue(text, text.matches("\\{pic:[0-9A-F-]{36}\\.jpg}"));
		String id = text.substring(5, 41);
		assertTrue(item.contains("alice\0bob\0" + id + ".jpg\0" + id + "\0"));
		assertTrue(stored("OffFiles\\" + id));
		assertTrue(new File(MediaFiles.getSendPicDir(), id).isFile());
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void sendsPictureToGroup() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatGroup chat = openGroupChat(login("alice", "alice123"), "Engineering");
		// a picker hands over a content Uri, whose bytes the app copies out
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pngBytes()));
		pick(chat, picked);
		String notice = new String(bob.await(12291), "GBK");
		String text = Peer.text(bob.await(65535));
		assertTrue(text, text.matches("\\{pic:[0-9A-F-]{36}\\.jpg}"));
		assertTrue(notice.startsWith("200\0" + text.substring(5, 45) + "\0alice\0"));
		assertTrue(stored("TribeImages\\" + text.substring(5, 45)));
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void receivesPicture() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		String id = newId();
		upload("OffFiles\\" + id, pngBytes());
		sendPicture(bob, id);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		assertTrue(new File(MediaFiles.getRecPicDir(), id).isFile());
		// 103 tells the server the offline picture was fetched, so it drops it
		waitFor("the server to drop it", () -> !stored("OffFiles\\" + id));
	}

	@Test
	public void receivesPictureInGroup() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatGroup chat = openGroupChat(login("alice", "alice123"), "Engineering");
		String name = newId() + ".jpg";
		upload("TribeImages\\" + name, pngBytes());
		bob.send(100, cat(str("200"), str(name), str("bob"), new byte[] {1}, str("")));
		bob.sendRaw(Frame.groupMessage(1, System.currentTimeMillis() / 1000, 200, "bob", "{pic:" + name + "}").payload);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void downloadHeldUpRunsOnce() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		takeFilePort();
		String id = newId();
		sendPicture(bob, id);
		Socket download = nextConnection();
		assertEquals("OffFiles\\" + id + "\0", new String(reply(download), "GBK"));
		// redraws while the picture downloads start no second download of it
		AppConfig.INSTANCE.postEvent(35);
		AppConfig.INSTANCE.postEvent(35);
		idle(100);
		assertEquals(1, AppConfig.INSTANCE.getSession().receiveManager.tasks.size());
		byte[] picture = pngBytes();
		send(download, 4097, le(0, 4), le(1, 4), le(picture.length, 8));
		reply(download);
		// a chunk of no bytes: the download asks again
		send(download, 4099, le(0, 4), le(0, 4));
		reply(download);
		send(download, 4099, le(0, 4), le(picture.length, 4), picture);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		assertTrue(fakeConnections.isEmpty());
	}

	@Test
	public void offlineFileIsFetchedOnTapAndSaved() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		String id = newId();
		upload("OffFiles\\" + id, "minutes of the meeting".getBytes("GBK"));
		// alice is away: the server keeps the file notice (102, kind 1) for her login
		sendFile(bob, id, "minutes.txt", 22);
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		String notYet = chat.getString(R.string.fine_notdownload);
		assertTrue(texts(chat).contains(notYet));
		tap(chat, "minutes.txt");
		waitFor("the file", () -> !texts(chat).contains(notYet) && !texts(chat).contains(chat.getString(R.string.fine_downloading)));
		assertEquals("minutes of the meeting", new String(Files.readAllBytes(new File(MediaFiles.getRecFileDir(), id).toPath()), "GBK"));

		popup(chat, R.id.btn_save);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt");
		assertEquals(chat.getString(R.string.s_tip_saveok) + "\n" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(saved.isFile());
		new File(MediaFiles.getRecFileDir(), id).delete();
		popup(chat, R.id.btn_save);
		assertEquals(chat.getString(R.string.s_tip_saveerror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forwardsPictureInTheSameChat() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		String first = Peer.text(bob.await(65535));
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		select.findViewById(R.id.btn_mode_users).performClick();
		tap(select, "Bobby");
		confirm();
		returned(chat, select);
		idle(1100);
		String again = Peer.text(bob.await(65535));
		assertFalse(again.equals(first));
		waitFor("two pictures", () -> shownImages(chat) == 2);
	}

	@Test
	public void forwardsFileToAnotherUser() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		Peer carol = Peer.login(server.getMainPort(), "carol", "carol123");
		String id = newId();
		upload("OffFiles\\" + id, "plan".getBytes("GBK"));
		sendFile(bob, id, "plan.txt", 4);
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openUserChat(home, "Bobby");
		tap(chat, "plan.txt");
		waitFor("the file", () -> new File(MediaFiles.getRecFileDir(), id).length() == 4);
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		tap(select, "Caz");
		confirm();
		returned(chat, select);
		// the chat closes, and home opens the chat with carol, which sends the file again
		returned(home, chat);
		PageChatUser toCarol = (PageChatUser) follow();
		idle(1100);
		byte[] item = carol.await(12292);
		assertTrue(new String(item, "GBK").contains("alice\0carol\0plan.txt\0"));
		waitFor("the file row", () -> texts(toCarol).contains("plan.txt"));
	}

	@Test
	public void forwardsTextToGroup() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openUserChat(home, "Bobby");
		((TextView) chat.findViewById(R.id.txt_input)).setText("see you at ten");
		chat.findViewById(R.id.btn_sendmsg).performClick();
		assertEquals("see you at ten", Peer.text(bob.await(65535)));
		idle(100);
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		select.findViewById(R.id.btn_mode_groups).performClick();
		tap(select, "Engineering");
		confirm();
		returned(chat, select);
		returned(home, chat);
		PageChatGroup group = (PageChatGroup) follow();
		idle(1100);
		assertEquals("see you at ten", Peer.text(bob.await(65535)));
		waitFor("the forwarded text", () -> texts(group).stream().anyMatch(t -> t.startsWith("see you at ten")));
	}

	@Test
	public void deletesPictureWithItsFile() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		String id = Peer.text(bob.await(65535)).substring(5, 41);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		popup(chat, R.id.btn_delete);
		confirm();
		idle(100);
		assertEquals(0, chat.adapter.getItemCount());
		assertFalse(new File(MediaFiles.getSendPicDir(), id).exists());
		assertEquals(0, rows("send_files"));
		assertEquals(0, rows("chat_user"));
	}

	@Test
	public void pictureNotOnServerIsFetchedOnRetry() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		PageChatUser chat = openUserChat(login("alice", "alice123"), "Bobby");
		String id = newId();
		sendPicture(bob, id);
		waitFor("the retry text", () -> texts(chat).contains("[图像刷新异常，请点击重试]"));
		upload("OffFiles\\" + id, pngBytes());
		tap(chat, "[图像刷新异常，请点击重试]");
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void tooSmallPictureIsNotSent() throws Exception {
		PageChatGroup chat = openGroupChat(login("alice", "alice123"), "Engineering");
		File tiny = new File(app.getCacheDir(), "tiny.png");
		Files.write(tiny.toPath(), new byte[4]);
		pick(chat, Uri.fromFile(tiny));
		assertEquals(0, chat.adapter.getItemCount());
		assertEquals(0, new File(MediaFiles.getSendPicDir()).list().length);
	}

	@Test
	public void cutOffDownloadIsFetchedAfterLoggingInAgain() throws Exception {
		Peer bob = Peer.login(server.getMainPort(), "bob", "bob123");
		String id = newId();
		sendFile(bob, id, "long.txt", 8);
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openUserChat(home, "Bobby");
		takeFilePort();
		tap(chat, "long.txt");
		Socket download = nextConnection();
		reply(download);
		send(download, 4097, le(0, 4), le(1, 4), le(8, 8));
		reply(download);
		send(download, 4099, le(0, 4), le(4, 4), "half".getBytes("GBK"));
		reply(download);
		download.close();
		idle(500);
		assertTrue(texts(chat).contains(chat.getString(R.string.fine_downloading)));
		// logging out and in again lets the cut-off file be fetched anew
		chat.findViewById(R.id.in_lay_btn_back).performClick();
		home.findViewById(R.id.navigation_me).performClick();
		idle(100);
		home.findViewById(R.id.btn_logout).performClick();
		idle(100);
		PageMainLogin login = (PageMainLogin) follow();
		((TextView) login.findViewById(R.id.edit_password)).setText("alice123");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the home page", () -> shadowOf(app).peekNextStartedActivity() != null);
		PageChatUser again = openUserChat((PageMainHome) follow(), "Bobby");
		assertTrue(texts(again).contains(again.getString(R.string.fine_notdownload)));
		tap(again, "long.txt");
		download = nextConnection();
		reply(download);
		send(download, 4097, le(0, 4), le(1, 4), le(8, 8));
		reply(download);
		send(download, 4099, le(0, 4), le(8, 4), "complete".getBytes("GBK"));
		waitFor("the file", () -> new File(MediaFiles.getRecFileDir(), id).length() == 8);
	}

	/** Home, organisation tab, Engineering, then the person: the chat page. */
	private PageChatUser openUserChat(PageMainHome home, String name) throws Exception {
		home.findViewById(R.id.navigation_org).performClick();
		idle(100);
		tap(home, "Engineering");
		tap(home, name);
		return (PageChatUser) follow();
	}

	private PageChatGroup openGroupChat(PageMainHome home, String name) throws Exception {
		home.findViewById(R.id.navigation_group).performClick();
		idle(100);
		tap(home, name);
		return (PageChatGroup) follow();
	}

	/** The attach panel's picture button, then the picker's answer (request 1501) with this file. */
	private void pick(Activity chat, Uri picture) {
		chat.findViewById(R.id.btn_type_attach).performClick();
		chat.findViewById(R.id.btn_attach_img).performClick();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
		idle(100);
	}

	/** Long-presses the last bubble and presses this button of its popup. */
	private void popup(Activity chat, int button) {
		idle(100);
		RecyclerView list = chat.findViewById(R.id.list_msg);
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.lay_body).performLongClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		idle(100);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** The page has closed: the page that started it gets its result and is in front again. */
	private void returned(Activity caller, Activity page) {
		assertTrue(page.isFinishing());
		shadowOf(caller).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		if (!caller.isFinishing()) {
			resume(caller);
		}
	}

	private void tap(Activity page, String text) {
		idle(100);
		View view = find(page.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(page));
		}
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle(100);
	}

	private static View find(View view, String text) {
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

	private static int rows(String table) {
		try (Cursor rows = ChatDao.INSTANCE.dbHolder.helper.query("SELECT * FROM " + table, null)) {
			return rows.getCount();
		}
	}

	/** How many bubbles of the chat show a picture. */
	private static int shownImages(Activity chat) {
		RecyclerView list = chat.findViewById(R.id.list_msg);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = list.getChildAt(i).findViewById(R.id.body_view_image);
			if (image.isShown() && image.getDrawable() != null) {
				n++;
			}
		}
		return n;
	}

	/** A small PNG, as a picker hands it over. */
	private Uri png() throws Exception {
		File file = new File(app.getCacheDir(), "pick.png");
		Files.write(file.toPath(), pngBytes());
		return Uri.fromFile(file);
	}

	private static byte[] pngBytes() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, new Random().nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// the other account's side (file server frames: int32 type, int32 length, body; little-endian)

	private static String newId() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	/** A picture message as the app sends it after uploading OffFiles\id. */
	private static void sendPicture(Peer from, String id) throws Exception {
		from.sendRaw(Frame.privateMessage(1, System.currentTimeMillis() / 1000, "alice", "bob", "{pic:" + id + ".jpg}").payload);
	}

	/** The notice of an uploaded file (102, kind 1), which reaches alice as 12292. */
	private static void sendFile(Peer from, String id, String title, int size) throws IOException {
		from.send(102, cat(str("bob"), str("alice"), str(title), str(id), le(size, 4), le(1, 4), le(0, 8)));
	}

	/** Puts a file on the file server as an upload does: 2 {name; int64 length}, then 4 chunks. */
	private void upload(String remote, byte[] data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", server.getFilePort())) {
			send(s, 2, str(remote), le(data.length, 8));
			reply(s);
			send(s, 4, le(1, 4), le(data.length, 4), data);
			reply(s);
		}
	}

	/** Whether the file server holds this file: request 1 is answered with a handle. */
	private boolean stored(String remote) {
		try (Socket s = new Socket("127.0.0.1", server.getFilePort())) {
			send(s, 1, str(remote));
			return ByteBuffer.wrap(reply(s)).order(ByteOrder.LITTLE_ENDIAN).getInt(4) != 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The file server's port is taken over: the test answers each connection the app opens. */
	private void takeFilePort() throws Exception {
		Field field = ChatServer.class.getDeclaredField("fileServer");
		field.setAccessible(true);
		Object files = field.get(server);
		field = files.getClass().getDeclaredField("socket");
		field.setAccessible(true);
		ServerSocket socket = (ServerSocket) field.get(files);
		socket.close();
		// the port is free once the server's accepting thread has seen the close
		waitFor("the file port", () -> {
			try {
				fakeFiles = new ServerSocket(socket.getLocalPort(), 50, InetAddress.getByName("127.0.0.1"));
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					fakeConnections.add(fakeFiles.accept());
				}
			} catch (IOException e) {
				// closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The next connection the app opens to the file server. */
	private Socket nextConnection() {
		waitFor("a file transfer", () -> !fakeConnections.isEmpty());
		return fakeConnections.poll();
	}

	private static void send(Socket s, int type, byte[]... body) throws IOException {
		byte[] b = cat(body);
		s.getOutputStream().write(cat(le(type, 4), le(b.length, 4), b));
	}

	/** The body of the next frame. */
	private static byte[] reply(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
		in.readFully(body);
		return body;
	}

	private static byte[] str(String s) {
		return cat(s.getBytes(Charset.forName("GBK")), new byte[1]);
	}

	private static byte[] le(long value, int size) {
		return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), size);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
