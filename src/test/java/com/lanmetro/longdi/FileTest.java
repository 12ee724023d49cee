/*
 * Covers pictures and files over both server ports: the main port carries notices and chat
 * messages, and the file port carries transfers in little-endian frames of type, length and body.
 * Some tests let the server store files, using upload and stored. Others call takeFilePort and
 * play the file server by hand through nextConnection, send and reply, so that a transfer can be
 * stalled, starved or cut off. The helpers at the end build frames from GBK strings, little-endian
 * integers and concatenation, and pick feeds the app a picture as the system picker would.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDao;
import app.chat.MediaFiles;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;
import com.lanmetro.longdi.Activity.PageMainHome;

import config.AppConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import lanserver.Peer;
import lanserver.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTest extends AppTestBase {
	@Before
	public void device() {
		// the public folders of a device's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void sendsPictureToUser() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		// 102 reaches bob as 12292 (sender, receiver, "id.jpg", id, size, kind 0), then the message
		String item = new String(await(bob, 12292), "GBK");
		String text = Peer.text(await(bob, 65535));
		assertTrue(text, text.matches("\\{pic:[0-9A-F-]{36}\\.jpg}"));
		// The message is "{pic:" (5 characters), then a 36-character id, so characters 5 to 41 are
		// the id alone.
		String id = text.substring(5, 41);
		assertTrue(item.contains("alice\0bob\0" + id + ".jpg\0" + id + "\0"));
		// The server stores a sent picture under OffFiles with a backslash separator, as the
		// stored helper asks for it.
		assertTrue(stored("OffFiles\\" + id));
		assertTrue(new File(MediaFiles.getSendPicDir(), id).isFile());
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void cutOffUploadEnds() throws Exception {
		// From here the test listens on the file port in the server's place, so the app's upload
		// connects to it.
		ServerSocket files = ServerState.takeFilePort(server);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		Socket upload = nextConnection(files);
		// Reads the app's first request and then closes without answering; the upload must give up
		// and leave the task list empty.
		reply(upload);
		upload.close();
		waitFor("the upload to end", () -> AppConfig.INSTANCE.getClient().uploadManager.tasks.isEmpty());
	}

	@Test
	public void sendsPictureToGroup() throws Exception {
		Peer bob = peer("bob");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Engineering");
		// a picker hands over a content Uri, whose bytes the app copies out
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pngBytes()));
		pick(chat, picked);
		String notice = new String(await(bob, 12291), "GBK");
		String text = Peer.text(await(bob, 65535));
		assertTrue(text, text.matches("\\{pic:[0-9A-F-]{36}\\.jpg}"));
		// Characters 5 to 45 are the 36-character id plus ".jpg"; the notice begins with the group
		// number 200.
		assertTrue(notice.startsWith("200\0" + text.substring(5, 45) + "\0alice\0"));
		assertTrue(stored("TribeImages\\" + text.substring(5, 45)));
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void receivesPicture() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String id = newId();
		// The file is on the server before the message that names it arrives, so the app's
		// download finds it.
		upload("OffFiles\\" + id, pngBytes());
		sendPicture(bob, id);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		assertTrue(new File(MediaFiles.getRecPicDir(), id).isFile());
		// 103 tells the server the offline picture was fetched, so it drops it
		waitFor("the server to drop it", () -> !stored("OffFiles\\" + id));
	}

	@Test
	public void receivesPictureInGroup() throws Exception {
		Peer bob = peer("bob");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Engineering");
		String name = newId() + ".jpg";
		upload("TribeImages\\" + name, pngBytes());
		// The group picture notice goes over the main port before the message that names the
		// picture.
		bob.send(100, cat(str("200"), str(name), str("bob"), new byte[] {1}, str("")));
		sayToGroup(bob, "bob", 200, "{pic:" + name + "}");
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void downloadHeldUpRunsOnce() throws Exception {
		Peer bob = peer("bob");
		ServerSocket files = ServerState.takeFilePort(server);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String id = newId();
		sendPicture(bob, id);
		Socket download = nextConnection(files);
		// The app's first request names the server path, ending in a NUL.
		assertEquals("OffFiles\\" + id + "\0", new String(reply(download), "GBK"));
		// a message redraws the list while the picture downloads: no second download of it starts
		say(bob, "bob", "alice", "got it?");
		waitFor("the message", () -> texts(chat).contains("got it?"));
		// With a 300 ms accept timeout, a SocketTimeoutException shows that redrawing the list
		// opened no second connection.
		files.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, files::accept);
		byte[] picture = pngBytes();
		// The test answers the request as the file server would, with the picture's length, then
		// serves the bytes in chunks.
		send(download, 4097, le(0, 4), le(1, 4), le(picture.length, 8));
		reply(download);
		// a chunk of no bytes: the download asks again
		send(download, 4099, le(0, 4), le(0, 4));
		reply(download);
		// This time the chunk carries the whole picture, which completes the download.
		send(download, 4099, le(0, 4), le(picture.length, 4), picture);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void offlineFileIsFetchedOnTapAndSaved() throws Exception {
		Peer bob = peer("bob");
		String id = newId();
		// The text is 22 bytes in GBK, matching the size in the notice below.
		upload("OffFiles\\" + id, "minutes of the meeting".getBytes("GBK"));
		// alice is away: the server keeps the file notice (102, kind 1) for her login
		sendFile(bob, id, "minutes.txt", 22);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String notYet = chat.getString(R.string.fine_notdownload);
		// Before any tap, the file row shows the not-downloaded label.
		assertTrue(texts(chat).contains(notYet));
		tap(chat, "minutes.txt");
		// The download is done once neither the not-downloaded label nor the downloading label
		// shows.
		waitFor("the file", () -> !texts(chat).contains(notYet) && !texts(chat).contains(chat.getString(R.string.fine_downloading)));
		assertEquals("minutes of the meeting", new String(Files.readAllBytes(new File(MediaFiles.getRecFileDir(), id).toPath()), "GBK"));

		popup(chat, R.id.btn_save);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt");
		// The saved-ok toast ends with a newline and the path in the public Downloads folder.
		assertEquals(chat.getString(R.string.s_tip_saveok) + "\n" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(saved.isFile());
		// With the local copy gone, the second save fails and shows the error toast.
		new File(MediaFiles.getRecFileDir(), id).delete();
		popup(chat, R.id.btn_save);
		assertEquals(chat.getString(R.string.s_tip_saveerror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forwardsPictureInTheSameChat() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		await(bob, 65535);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		// The picker shows users in this mode; choosing Bobby and confirming sends the picture
		// again in the same chat.
		click(select.findViewById(R.id.btn_mode_users));
		tap(select, "Bobby");
		confirm();
		returned(chat, select);
		// Moves the clock on 1100 ms, so that whatever the app posted with a delay after the
		// return has run before the peer waits for the message.
		idle(1100);
		assertTrue(Peer.text(await(bob, 65535)).startsWith("{pic:"));
		waitFor("two pictures", () -> shownImages(chat) == 2);
	}

	@Test
	public void forwardsFileToAnotherUser() throws Exception {
		Peer bob = peer("bob");
		Peer carol = peer("carol");
		String id = newId();
		upload("OffFiles\\" + id, "plan".getBytes("GBK"));
		sendFile(bob, id, "plan.txt", 4);
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openChat(home, "Bobby");
		tap(chat, "plan.txt");
		waitFor("the file", () -> new File(MediaFiles.getRecFileDir(), id).length() == 4
				&& !texts(chat).contains(chat.getString(R.string.fine_downloading)));
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		tap(select, "Caz");
		confirm();
		returned(chat, select);
		// the chat closes, and home opens the chat with carol, which sends the file again
		returned(home, chat);
		PageChatUser toCarol = (PageChatUser) follow();
		idle(1100);
		byte[] item = await(carol, 12292);
		// The forwarded file reaches carol's peer as a new notice carrying the same title.
		assertTrue(new String(item, "GBK").contains("alice\0carol\0plan.txt\0"));
		waitFor("the file row", () -> texts(toCarol).contains("plan.txt"));
	}

	@Test
	public void forwardsTextToGroup() throws Exception {
		Peer bob = peer("bob");
		PageMainHome home = login("alice", "alice123");
		PageChatUser chat = openChat(home, "Bobby");
		type(chat, "see you at ten");
		click(chat.findViewById(R.id.btn_sendmsg));
		assertEquals("see you at ten", Peer.text(await(bob, 65535)));
		idle(100);
		popup(chat, R.id.btn_trans);
		Activity select = follow();
		click(select.findViewById(R.id.btn_mode_groups));
		tap(select, "Engineering");
		confirm();
		returned(chat, select);
		returned(home, chat);
		PageChatGroup group = (PageChatGroup) follow();
		idle(1100);
		assertEquals("see you at ten", Peer.text(await(bob, 65535)));
		waitFor("the forwarded text", () -> texts(group).stream().anyMatch(t -> t.startsWith("see you at ten")));
	}

	/** Engineering is gone from the directory since its last message: the picker's recent list names it by its id. */
	@Test
	public void forwardPickerListsGoneGroup() throws Exception {
		Peer bob = peer("bob");
		sayToGroup(bob, "bob", 200, "last word");
		waitFor("kept for alice", () -> ServerState.pending(server, "alice") == 1);
		// The group is disbanded on the server after its message was queued, so at login alice
		// receives a message from a group the directory no longer lists.
		ServerState.disband(server, "200");
		PageMainHome home = login("alice", "alice123");
		waitFor("4119 stored", () -> ServerState.pending(server, "alice") == 0);
		PageChatUser chat = openChat(home, "Bobby");
		type(chat, "see you");
		click(chat.findViewById(R.id.btn_sendmsg));
		idle(100);
		popup(chat, R.id.btn_trans);
		// The picker's recent list includes that group, named only by its id, 200, next to Bobby.
		assertTrue(texts(follow()).containsAll(Arrays.asList("Bobby", "200")));
	}

	@Test
	public void deletesPictureWithItsFile() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		pick(chat, png());
		String id = Peer.text(await(bob, 65535)).substring(5, 41);
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
		popup(chat, R.id.btn_delete);
		confirm();
		idle(100);
		assertEquals(0, chat.adapter.getItemCount());
		// Deleting a sent picture removes its local file and leaves no rows in send_files or
		// chat_user.
		assertFalse(new File(MediaFiles.getSendPicDir(), id).exists());
		assertEquals(0, rows("send_files"));
		assertEquals(0, rows("chat_user"));
	}

	@Test
	public void pictureNotOnServerIsFetchedOnRetry() throws Exception {
		Peer bob = peer("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String id = newId();
		sendPicture(bob, id);
		// The bubble shows the retry text while the picture is missing on the server; once it is
		// uploaded, tapping that text fetches it.
		waitFor("the retry text", () -> texts(chat).contains("[图像刷新异常，请点击重试]"));
		upload("OffFiles\\" + id, pngBytes());
		tap(chat, "[图像刷新异常，请点击重试]");
		waitFor("the picture bubble", () -> shownImages(chat) == 1);
	}

	@Test
	public void tooSmallPictureIsNotSent() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Engineering");
		File tiny = new File(app.getCacheDir(), "tiny.png");
		// Four bytes are too small to be a picture: nothing is added to the chat and nothing is
		// copied to the send folder.
		Files.write(tiny.toPath(), new byte[4]);
		pick(chat, Uri.fromFile(tiny));
		assertEquals(0, chat.adapter.getItemCount());
		assertEquals(0, new File(MediaFiles.getSendPicDir()).list().length);
	}

	@Test
	public void cutOffDownloadShowsFailureAndIsFetchedOnTap() throws Exception {
		Peer bob = peer("bob");
		String id = newId();
		sendFile(bob, id, "long.txt", 8);
		ServerSocket files = ServerState.takeFilePort(server);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		tap(chat, "long.txt");
		Socket download = nextConnection(files);
		reply(download);
		// The file is announced as 8 bytes, but only 4 are sent before the connection drops.
		send(download, 4097, le(0, 4), le(1, 4), le(8, 8));
		reply(download);
		send(download, 4099, le(0, 4), le(4, 4), "half".getBytes("GBK"));
		reply(download);
		download.close();
		// the dropped connection shows as a failed download; a tap fetches the file anew
		waitFor("the failure", () -> texts(chat).contains(chat.getString(R.string.fine_downloaderror)));
		tap(chat, "long.txt");
		download = nextConnection(files);
		reply(download);
		send(download, 4097, le(0, 4), le(1, 4), le(8, 8));
		reply(download);
		// The second connection serves all 8 bytes, so the local file reaches its full length.
		send(download, 4099, le(0, 4), le(8, 4), "complete".getBytes("GBK"));
		waitFor("the file", () -> new File(MediaFiles.getRecFileDir(), id).length() == 8);
	}

	/** The attach panel's picture button, then the picker's answer (request 1501) with this file. */
	private void pick(Activity chat, Uri picture) {
		click(chat.findViewById(R.id.btn_type_attach));
		click(chat.findViewById(R.id.btn_attach_img));
		// The picture button starts an ACTION_GET_CONTENT request; its result is handed straight
		// back to the chat as the picker would return it.
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
		idle(100);
	}

	private static int rows(String table) {
		// Counts rows through the app's own database helper with raw SQL; only the table names
		// used in this file are passed in.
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
			// A bubble counts only when its image view is both shown and holds a drawable, so rows
			// of other kinds and pictures still loading are left out.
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
		// One random pixel makes each PNG different, so two pictures in one test never have the
		// same bytes.
		image.setRGB(0, 0, new Random().nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// the other account's side (file server frames: int32 type, int32 length, body; little-endian)

	private static String newId() {
		// Upper case matches the [0-9A-F-]{36} pattern the tests expect in picture messages.
		return UUID.randomUUID().toString().toUpperCase();
	}

	/** A picture message as the app sends it after uploading OffFiles\id. */
	private static void sendPicture(Peer from, String id) throws Exception {
		say(from, "bob", "alice", "{pic:" + id + ".jpg}");
	}

	/** The notice of an uploaded file (102, kind 1), which reaches alice as 12292. */
	private static void sendFile(Peer from, String id, String title, int size) throws IOException {
		// The fields are sender, receiver, title and id as GBK strings, then size in 4 bytes, the
		// kind in 4 bytes and 8 zero bytes.
		from.send(102, cat(str("bob"), str("alice"), str(title), str(id), le(size, 4), le(1, 4), le(0, 8)));
	}

	/** Puts a file on the file server as an upload does: 2 {name; int64 length}, then 4 chunks. */
	private void upload(String remote, byte[] data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", server.getFilePort())) {
			send(s, 2, str(remote), le(data.length, 8));
			// Each step waits for the server's answer before the next is sent.
			reply(s);
			send(s, 4, le(1, 4), le(data.length, 4), data);
			reply(s);
		}
	}

	/** Whether the file server holds this file: request 1 is answered with a handle. */
	private boolean stored(String remote) {
		try (Socket s = new Socket("127.0.0.1", server.getFilePort())) {
			send(s, 1, str(remote));
			// The handle is the int at offset 4 of the reply body; 0 means the server does not
			// hold the file.
			return ByteBuffer.wrap(reply(s)).order(ByteOrder.LITTLE_ENDIAN).getInt(4) != 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The next connection the app opens to the file server the test stands in for. */
	private Socket nextConnection(ServerSocket files) throws IOException {
		// A 10 ms accept timeout makes each waitFor round return quickly, so the looper keeps
		// running between attempts.
		files.setSoTimeout(10);
		Socket[] next = new Socket[1];
		waitFor("a file transfer", () -> {
			try {
				next[0] = files.accept();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return next[0];
	}

	private static void send(Socket s, int type, byte[]... body) throws IOException {
		byte[] b = cat(body);
		// Writes the type, then the body length, then the body; for example send(s, 1, str("ab"))
		// writes 01 00 00 00 03 00 00 00 61 62 00.
		s.getOutputStream().write(cat(le(type, 4), le(b.length, 4), b));
	}

	/** The body of the next frame. */
	private static byte[] reply(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		// The body length is the second int of the 8-byte header, read little-endian.
		byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
		in.readFully(body);
		return body;
	}

	private static byte[] str(String s) {
		// GBK bytes followed by one zero byte as the terminator.
		return cat(s.getBytes(Charset.forName("GBK")), new byte[1]);
	}

	private static byte[] le(long value, int size) {
		// Little-endian puts the low bytes first, so cutting the 8 bytes to size keeps the value
		// as long as it fits; le(22, 4) is 16 00 00 00.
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
