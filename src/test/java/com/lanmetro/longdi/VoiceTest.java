/*
 * Robolectric tests of voice messages in the chat pages. Holding the talk button starts the app's
 * AudioRecorder, and the test writes a made-up AMR clip into the shadowed recorder's output file.
 * On release, the app sends that clip over its voice WebSocket to a second account, whose socket
 * fills the received queue; next() and block() then decode the frame. The reverse path has that
 * account send frames that must turn into bubbles, files, lengths and playback. The app's voice
 * socket must be up (socketUp) before a clip is sent, otherwise the clip stays unsent with status
 * 0.
 */
package com.lanmetro.longdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MediaFiles;
import app.filelist.MessageAdapter;
import app.filelist.MessageItem;

import com.blankj.utilcode.util.UtilsTransActivity;

import com.lanmetro.longdi.Activity.PageChatGroup;
import com.lanmetro.longdi.Activity.PageChatUser;

import config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lanserver.ServerState;

import media.AudioRecorder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends AppTestBase {
	/** What the other account's voice socket received. */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	@Test
	public void recordsAndSendsToUser() throws Exception {
		// Bob's socket is open before Alice records, so the frame the app sends for him lands in
		// received.
		connect("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		socketUp();
		View hold = holdToTalk(chat);
		// dy 0 puts the finger at the button's centre; pressing starts a fresh MediaRecorder,
		// which recorder() then reads.
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		ShadowMediaRecorder recorder = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertTrue(new File(recorder.getOutputPath()).getParent().endsWith("/record"));
		assertTrue(AudioRecorder.get(chat).indicator.popup.isShowing());
		// The clip is written while still recording, so on release the app finds these bytes at
		// the output path.
		byte[] clip = clip(recorder, 4);
		touch(hold, MotionEvent.ACTION_UP, 0);
		idle(100);

		// Each int on this wire is little-endian, and every string or byte array is a block: an
		// int length, then that many bytes.
		ByteBuffer frame = next();
		assertEquals(4100, frame.getInt());
		assertEquals("alice", new String(block(frame)));
		ByteBuffer inner = ByteBuffer.wrap(block(frame)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(33, inner.getInt());
		String name = new String(block(inner));
		assertArrayEquals(clip, block(inner));
		// The sent copy is kept in the send-speak directory under the sent name, and the recording
		// file itself is gone afterwards.
		assertArrayEquals(clip, Files.readAllBytes(new File(MediaFiles.getSendSpeakDir(), name).toPath()));
		assertFalse(new File(recorder.getOutputPath()).exists());
		MessageItem shown = lastItem(chat);
		assertEquals(name, shown.file.path);
		// Status 2 once sent; an unsent clip stays at 0, as keepsClipWhenVoiceSocketIsDown checks.
		assertEquals(2, shown.file.status);
		assertEquals("4" + chat.getString(R.string.second), speakLength(chat));
	}

	@Test
	public void sendsAndReceivesInGroup() throws Exception {
		WebSocket bob = connect("bob");
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Engineering");
		socketUp();
		View hold = holdToTalk(chat);
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		byte[] clip = clip(recorder(), 4);
		touch(hold, MotionEvent.ACTION_UP, 0);
		ByteBuffer frame = next();
		// A group frame carries an extra int, 200, between the kind and the first block.
		assertEquals(4104, frame.getInt());
		assertEquals(200, frame.getInt());
		assertEquals("alice", new String(block(frame)));
		ByteBuffer inner = ByteBuffer.wrap(block(frame)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(33, inner.getInt());
		assertEquals(lastItem(chat).file.path, new String(block(inner)));
		assertArrayEquals(clip, block(inner));
		assertEquals("4" + chat.getString(R.string.second), speakLength(chat));

		String name = UUID.randomUUID().toString();
		// The same frame layout the app sends, built by voice(), now sent from Bob's side to the
		// group.
		bob.send(voice(4104, "[alice]", name, 3156));
		waitFor("the group's voice bubble", () -> name.equals(lastItem(chat).file.path));
		assertEquals("bob", lastItem(chat).message.account);
		assertEquals("3" + chat.getString(R.string.second), speakLength(chat));
	}

	@Test
	public void receivesFromUser() throws Exception {
		WebSocket bob = connect("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String name = receive(bob, chat, 3156);
		assertEquals(3156, new File(MediaFiles.getRecSpeakDir(), name).length());
		assertEquals(2, lastItem(chat).file.status);
		assertTrue(lastBubble(chat).findViewById(R.id.img_speak_left).isShown());
		assertEquals("3" + chat.getString(R.string.second), speakLength(chat));
	}

	@Test
	public void playsAndStops() throws Exception {
		List<ShadowMediaPlayer> all = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every player made from here on, the notification sound's
		// included, which is why player() filters by data source.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> all.add(shadow));
		WebSocket bob = connect("bob");
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		String name = receive(bob, chat, 3156);
		Uri uri = Uri.fromFile(new File(MediaFiles.getRecSpeakDir(), name));
		DataSource source = DataSource.toDataSource(app, uri);
		// 3.1 s: under Robolectric every window reports GONE, so a bubble bound while detached keeps the
		// next 300 ms frame of its animation queued; the clip ends between frames and is checked at once
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3100, 0));
		tapBubble(chat);
		// First tap starts player 0 and its animation; the second tap ends it and stops the
		// animation.
		assertEquals(State.STARTED, player(all, source, 0).getState());
		assertTrue(animation(chat).isRunning());
		tapBubble(chat);
		assertEquals(State.END, player(all, source, 0).getState());
		assertFalse(animation(chat).isRunning());

		// A third tap makes a new player (index 1); 3110 ms covers the 3100 ms clip, so it ends on
		// its own.
		tapBubble(chat);
		assertTrue(animation(chat).isRunning());
		idle(3110);
		assertEquals(State.END, player(all, source, 1).getState());
		assertFalse(animation(chat).isRunning());

		tapBubble(chat);
		assertEquals(State.STARTED, player(all, source, 2).getState());
		// Leaving the page while player 2 plays must end that player too; idle(0) lets the destroy
		// run.
		click(chat.findViewById(R.id.in_lay_btn_back));
		idle(0);
		assertTrue(chat.isDestroyed());
		assertEquals(State.END, player(all, source, 2).getState());
	}

	/** Sliding out cancels; a clip under 100 bytes is dropped: neither is kept nor shown. */
	@Test
	public void cancelledOrTooShortClipIsDropped() throws Exception {
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		View hold = holdToTalk(chat);
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		ShadowMediaRecorder recorder = recorder();
		clip(recorder, 2);
		TextView hint = AudioRecorder.get(chat).indicator.subtitleView;
		assertEquals(chat.getString(R.string.record_slide_cancel), hint.getText().toString());
		// The finger moves up by the button's height plus 100 px, which puts it above the button,
		// so the hint switches to release-to-cancel.
		touch(hold, MotionEvent.ACTION_MOVE, hold.getHeight() + 100);
		assertEquals(chat.getString(R.string.record_release_cancel), hint.getText().toString());
		touch(hold, MotionEvent.ACTION_UP, hold.getHeight() + 100);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertFalse(AudioRecorder.get(chat).indicator.popup.isShowing());
		assertFalse(new File(recorder.getOutputPath()).exists());

		touch(hold, MotionEvent.ACTION_DOWN, 0);
		// Each press makes a new MediaRecorder, so the shadow is fetched again.
		recorder = recorder();
		// 0.08 s is round(4) = 4 frames.
		clip(recorder, 0.08);
		touch(hold, MotionEvent.ACTION_UP, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(0, items(chat).size());
		assertEquals(0, new File(MediaFiles.getSendSpeakDir()).list().length);
	}

	@Test
	public void keepsClipWhenVoiceSocketIsDown() throws Exception {
		// Closed before login, so the app's voice socket never becomes active and the clip is kept
		// with status 0.
		ServerState.closeVoice(server);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		View hold = holdToTalk(chat);
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		byte[] clip = clip(recorder(), 2);
		touch(hold, MotionEvent.ACTION_UP, 0);
		MessageItem shown = lastItem(chat);
		assertEquals(0, shown.file.status);
		assertArrayEquals(clip, Files.readAllBytes(new File(MediaFiles.getSendSpeakDir(), shown.file.path).toPath()));
		assertEquals("2" + chat.getString(R.string.second), speakLength(chat));
	}

	@Test
	public void sendsNothingToGroupWithoutOtherMembers() throws Exception {
		PageChatGroup chat = openGroup(login("alice", "alice123"), "Notes");
		socketUp();
		View hold = holdToTalk(chat);
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		clip(recorder(), 2);
		touch(hold, MotionEvent.ACTION_UP, 0);
		// Status stays 0 in this group, just as when the socket is down.
		assertEquals(0, lastItem(chat).file.status);
	}

	@Test
	public void refusedMicrophoneOffersSettings() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		PageChatUser chat = openChat(login("alice", "alice123"), "Bobby");
		click(chat.findViewById(R.id.btn_type_voice));
		// The app asks for the permission through UtilsTransActivity; the test starts that
		// activity by hand and answers it with a denial.
		Activity asking = start(UtilsTransActivity.class, shadowOf(app).getNextStartedActivity());
		String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
		asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_DENIED});
		idle(100);
		assertFalse(chat.findViewById(R.id.btn_hold_voice).isShown());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.perm_needmicrophone), shadowOf(dialog).getTitle().toString());
		// Cleared so that the next started activity read below is the one the dialog's button
		// starts.
		shadowOf(app).clearNextStartedActivities();
		// Makes the app-details settings intent for this package resolve in Robolectric's package
		// manager, which otherwise knows no activity for it.
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "AppInfo";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + app.getPackageName())), settings);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		idle(10);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	// ---- the user's steps

	/** The voice button of the input panel; with the microphone allowed, the hold-to-talk button shows. */
	private View holdToTalk(Activity chat) {
		click(chat.findViewById(R.id.btn_type_voice));
		idle(100);
		View hold = chat.findViewById(R.id.btn_hold_voice);
		assertTrue(hold.isShown());
		return hold;
	}

	private void socketUp() {
		// Polls the app client's voiceSocket until it reports active.
		waitFor("the voice socket", () -> AppConfig.INSTANCE.getClient().voiceSocket.isActive());
	}

	/** A finger on the hold-to-talk button, through the page's window; dy moves it up by that many pixels. */
	private void touch(View hold, int action, int dy) {
		int[] at = new int[2];
		hold.getLocationInWindow(at);
		// Window coordinates of the button's centre, moved up by dy; each call stamps the event
		// with the current uptime.
		finger(hold, SystemClock.uptimeMillis(), action, at[0] + hold.getWidth() / 2f, at[1] + hold.getHeight() / 2f - dy);
		idle(10);
	}

	/**
	 * The microphone's output for this long, as an AMR-NB encoder writes it at the bit rate the app set on the
	 * recorder (12.2 kbit/s, the encoder's default, when it set none): the header, then one frame for each 20 ms,
	 * each of one header byte and the frame's bits in whole bytes.
	 */
	private static byte[] clip(ShadowMediaRecorder recorder, double seconds) throws Exception {
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		// Example at 12200 bit/s: 12200 / 50 = 244 bits per frame, (244 + 7) / 8 = 31 bytes plus
		// the header byte gives 32; so 4 s is 200 frames, 6406 bytes with the 6-byte header.
		int rate = recorder.getAudioEncodingBitRate() > 0 ? recorder.getAudioEncodingBitRate() : 12200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("#!AMR\n".getBytes());
		for (int i = 0; i < Math.round(seconds * 50); i++) {
			byte[] frame = new byte[1 + (rate / 50 + 7) / 8];
			// The last byte holds the frame index (low 8 bits), so frames differ and a reordered
			// or cut copy fails assertArrayEquals.
			frame[frame.length - 1] = (byte) i;
			out.write(frame);
		}
		Files.write(new File(recorder.getOutputPath()).toPath(), out.toByteArray());
		return out.toByteArray();
	}

	private ShadowMediaRecorder recorder() throws Exception {
		// Reads AudioRecorder's private recorder field by reflection; it holds the MediaRecorder
		// of the current press.
		Field f = AudioRecorder.class.getDeclaredField("recorder");
		f.setAccessible(true);
		return shadowOf((MediaRecorder) f.get(AudioRecorder.get(app)));
	}

	/** The other account sends a clip of n bytes over its voice socket; returns its name once the chat shows it. */
	private String receive(WebSocket from, Activity chat, int n) {
		socketUp();
		String name = UUID.randomUUID().toString();
		from.send(voice(4100, "alice", name, n));
		waitFor("the voice bubble", () -> !items(chat).isEmpty() && name.equals(lastItem(chat).file.path));
		return name;
	}

	/** A voice message as the chat pages send it: 4100 | block(to) | block(inner), or 4104 | 200 | block(to) | block(inner). */
	private static ByteString voice(int kind, String to, String name, int n) {
		// 12 covers the three ints (33, the name length, n). Example: a 36-character UUID name and
		// n 3156 give 3204 bytes. name.length() equals the byte count only because names here are
		// ASCII.
		ByteBuffer inner = ByteBuffer.allocate(12 + name.length() + n).order(ByteOrder.LITTLE_ENDIAN);
		inner.putInt(33).putInt(name.length()).put(name.getBytes()).putInt(n).put(new byte[n]);
		// 16 leaves room for four ints (kind, 200, the length of to, the length of inner); a 4100
		// frame uses three, so position() trims the spare 4 bytes: for "alice" that is 3221 of
		// 3225.
		ByteBuffer out = ByteBuffer.allocate(16 + to.length() + inner.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(kind);
		if (kind == 4104) {
			out.putInt(200);
		}
		out.putInt(to.length()).put(to.getBytes()).putInt(inner.capacity()).put(inner.array());
		return ByteString.of(out.array(), 0, out.position());
	}

	/** The i-th player made for this clip (the notification sound has its own). */
	private static ShadowMediaPlayer player(List<ShadowMediaPlayer> all, DataSource clip, int i) {
		// i counts only this clip's players, in creation order; get throws if fewer were made.
		return all.stream().filter(p -> clip.equals(p.getDataSource())).collect(Collectors.toList()).get(i);
	}

	private void tapBubble(Activity chat) {
		click(lastBubble(chat).findViewById(R.id.lay_body));
		idle(10);
	}

	// ---- what the page shows

	private static List<MessageItem> items(Activity chat) {
		return ((MessageAdapter) ((RecyclerView) chat.findViewById(R.id.list_msg)).getAdapter()).items;
	}

	private static MessageItem lastItem(Activity chat) {
		// Throws on an empty list, which is why receive checks isEmpty first.
		return items(chat).get(items(chat).size() - 1);
	}

	private static AnimationDrawable animation(Activity chat) {
		return (AnimationDrawable) ((ImageView) lastBubble(chat).findViewById(R.id.img_speak_left)).getDrawable();
	}

	private static View lastBubble(Activity chat) {
		RecyclerView list = chat.findViewById(R.id.list_msg);
		// The last laid-out child, which is the newest message only while the list shows its end.
		return list.getChildAt(list.getChildCount() - 1);
	}

	private static String speakLength(Activity chat) {
		View bubble = lastBubble(chat);
		// Fails unless the voice body of the bubble is visible.
		assertTrue(bubble.findViewById(R.id.body_view_speak).isShown());
		return ((TextView) bubble.findViewById(R.id.txt_speak_len)).getText().toString();
	}

	// ---- the other account's voice socket

	private WebSocket connect(String user) throws Exception {
		CountDownLatch open = new CountDownLatch(1);
		Request request = new Request.Builder().url("ws://127.0.0.1:" + server.getWsPort() + "/user/" + user).build();
		WebSocket ws = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket s, Response r) {
				open.countDown();
			}

			@Override
			public void onMessage(WebSocket s, ByteString bytes) {
				// Only binary messages are queued; text messages are not handled here.
				received.add(bytes.toByteArray());
			}
		});
		// Fails the test if the socket has not opened within 10 s.
		assertTrue(open.await(10, TimeUnit.SECONDS));
		return ws;
	}

	private ByteBuffer next() {
		waitFor("a voice frame", () -> !received.isEmpty());
		return ByteBuffer.wrap(received.poll()).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] block(ByteBuffer in) {
		// Reads the int length, then that many bytes, leaving the buffer just after the block.
		byte[] b = new byte[in.getInt()];
		in.get(b);
		return b;
	}
}
