/*
 * Receives broadcasts and passes their type, arg1 and arg2 integers and their arg3 string to the
 * owning activity's handleEvent. A missing integer arrives as 0, a missing arg3 arrives as null,
 * and a null intent is dropped.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lanmetro.longdi.Activity.BaseActivity;

/**
 * 广播事件侦听
 */

public class ChatReceiver extends BroadcastReceiver {
    public final BaseActivity activity;

    public ChatReceiver(@NonNull BaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            activity.handleEvent(intent.getIntExtra("type", 0),
                    intent.getIntExtra("arg1", 0),
                    intent.getIntExtra("arg2", 0), intent.getStringExtra("arg3"));
        }
    }
}
