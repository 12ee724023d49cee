/*
 * Turns ClientListener calls from any thread into Handler messages. The main-thread handler then
 * turns each message into one app-local broadcast through post().
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.chat.ClientListener;

/**
 * Takes the chat client's events off the network threads: each code (with the String the client
 * posts, if any) becomes, on the main thread, a broadcast of ACTION within this app carrying the
 * extras "type", "arg1", "arg2" and "arg3" that app.action.ChatReceiver reads.
 */
public class ChatService implements ClientListener {
	public static final String ACTION = "com.lanmetro.longdi.action.CHAT_EVENT";

	public final Context context;
	public final Handler handler;

	public ChatService(Context context) {
		this.context = context.getApplicationContext();
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// what becomes type. An obj that is not a String becomes a null arg3.
				ChatService.this.post(msg.what, msg.arg1, msg.arg2, msg.obj instanceof String ? (String) msg.obj : null);
			}
		};
	}

	/**
	 * Lets the client send its own messages carrying arg1, arg2 and a String obj, which
	 * onStateChanged never sets.
	 */
	public Handler getHandler() {
		return this.handler;
	}

	public void onStateChanged(int state) {
		// Only the code is set, so the broadcast carries arg1 and arg2 as 0 and arg3 as null.
		this.handler.sendMessage(this.handler.obtainMessage(state));
	}

	/** Broadcasts one event to the pages' ChatReceivers; call it on the main thread. */
	public void post(int type, int arg1, int arg2, String arg3) {
		Intent intent = new Intent(ACTION);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(this.context.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("arg1", arg1);
		intent.putExtra("arg2", arg2);
		intent.putExtra("arg3", arg3);
		this.context.sendBroadcast(intent);
	}
}
