/*
 * Base class for every page. On creation it registers a ChatReceiver for ChatService.ACTION
 * broadcasts, and on destruction it unregisters it, so a page receives handleEvent calls only
 * while it is alive. Subclasses inflate their binding into the binding field and override
 * handleEvent and onContentReady. The class also holds shared helpers: a keyboard-hiding touch
 * test, a two-button confirm dialog, and short and long toasts.
 */
package com.lanmetro.longdi.Activity;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.action.CallbackAdapter;
import app.action.ChatReceiver;

import com.lanmetro.longdi.R;

import service.ChatService;

/**
 * Base of every page. B is the page's hand-built binding. While the page exists it receives the
 * events posted through AppConfig (a broadcast read by ChatReceiver) in handleEvent.
 */
public class BaseActivity<B> extends AppCompatActivity {

    /**
     * Null until a subclass inflates its binding in onCreate, so nothing may read it before then.
     */
    public B binding;

    /**
     * Set in onCreate and cleared in onDestroy; the null check there keeps the receiver from being
     * unregistered twice.
     */
    public ChatReceiver receiver;

    /** Confirm action of showConfirmDialog. */
    public interface ConfirmCallback {
        void onAction();
    }

    /** Cancel action of showConfirmDialog. */
    public interface CancelCallback {
        void onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new ChatReceiver(this);
        IntentFilter filter = new IntentFilter(ChatService.ACTION);
        // The flag overload exists from API 33 on; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against a second unregister, which would throw IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Unregistering comes before super.onDestroy so that no event reaches a page that is being
        // torn down.
        super.onDestroy();
    }

    /** An event posted through AppConfig: type, two numbers and an optional text. */
    public void handleEvent(int type, int arg1, int arg2, String arg3) {
    }

    /** Runs once the page's content view and binding are set. */
    public void onContentReady() {
    }

    /** True when focused is an EditText and the touch lies outside it on screen. */
    public boolean shouldHideKeyboard(View focused, MotionEvent ev) {
        if (!(focused instanceof EditText)) {
            return false;
        }
        // The EditText's on-screen box is compared with the raw screen coordinates of the touch.
        // For example, a field at (100, 400) sized 300x80 gives the box (100, 400)-(400, 480); a
        // touch at raw (250, 500) lies below it, so the result is true.
        int[] location = {0, 0};
        focused.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + focused.getWidth(),
                location[1] + focused.getHeight());
        // Rect.contains excludes the right and bottom edges, so a touch exactly at x = 400 also
        // counts as outside.
        return !rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /** A two-button dialog; content and onCancel may be null. */
    public void showConfirmDialog(String title, String content, ConfirmCallback onOk,
                                  CancelCallback onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        if (content != null) {
            builder.setMessage(content);
        }
        // Both buttons wrap their callback in CallbackAdapter; the cancel callback is passed
        // through as given, even when it is null.
        builder.setPositiveButton(R.string.sure, new CallbackAdapter(onOk));
        builder.setNegativeButton(R.string.cancel, new CallbackAdapter(onCancel));
        builder.show();
    }

    /** A short tip, e.g. "not logged in". */
    public void showTip(String text) {
        // Short duration; showToast uses the long duration for the same kind of text.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLoginTip(String text) {
        showTip(text);
    }

    /** A longer message, e.g. an error or a save result. */
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showErrorTip(String text) {
        showToast(text);
    }

    public void showSaveResult(String text) {
        showToast(text);
    }
}
