/*
 * Runs one microphone recording at a time for the whole app. start() opens a MediaRecorder and
 * shows the indicator popup, and setState tracks the finger and updates the popup. A what=5
 * message on the main-thread Events handler then stops the recording and decides whether to keep
 * it. The recorder field doubles as the running flag: start is ignored while it is set and stop is
 * ignored while it is null. cancelled is cleared by start and set only when state 5 follows state
 * 4.
 */
package media;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.filelist.PopupMenuHolder;

import com.lanmetro.longdi.R;

import config.AppConfig;

import java.io.File;

/**
 * The hold-to-talk voice recorder (AMR narrow band, the format whose size gives the shown length).
 * start() records into outputDir and shows the indicator; setState tells it where the finger is
 * (3 inside, 4 outside = cancel zone, 5 lifted); the message what=5 stops it. A recording that was
 * not cancelled is handed to the page as AppConfig.recordPath with event 53; maxDuration seconds
 * end it the same way.
 */
public class AudioRecorder {
    private static AudioRecorder instance;

    public final Context context;
    /**
     * Set by the page before start(). When it is null, no popup is shown and setState only records
     * the state.
     */
    public PopupMenuHolder indicator;
    /**
     * In seconds. Only start() reads it, so a change applies to the next recording.
     */
    public int maxDuration = 60;
    public String outputDir = "";
    public final Events events = new Events();

    private MediaRecorder recorder;
    private String filePath = "";
    private int state;
    private boolean cancelled;

    private AudioRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The application context is kept, so the single instance does not hold on to the Context of
     * the first caller.
     */
    public static synchronized AudioRecorder get(Context context) {
        if (instance == null) {
            instance = new AudioRecorder(context);
        }
        return instance;
    }

    /** Starts a recording unless one is running. */
    public void start() {
        if (recorder != null) {
            return;
        }
        new File(outputDir).mkdirs();
        filePath = outputDir + "/" + System.currentTimeMillis() + ".amr";
        cancelled = false;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 7.95 kbit/s: 1050 bytes a second, the rate the shown length is reckoned at
            recorder.setAudioEncodingBitRate(7950);
            recorder.setOutputFile(filePath);
            // Seconds become milliseconds, so the default 60 gives 60000. When the limit is
            // reached, the info listener posts what=5 with TRUE, which stops and keeps the clip
            // just like a normal lift.
            recorder.setMaxDuration(maxDuration * 1000);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        RecorderMessage msg = new RecorderMessage(5);
                        msg.value = Boolean.TRUE;
                        events.send(msg);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup or start releases and clears the recorder, so start can be tried
            // again. No indicator is shown in that case.
            recorder.release();
            recorder = null;
            return;
        }
        showIndicator();
        setState(3);
    }

    /** 3 finger inside, 4 outside (lifting there cancels), 5 lifted. */
    public void setState(int newState) {
        if (newState == 5) {
            // Only the lift decides cancellation, by looking at the state just before it. For
            // example, 3, 4, 3, 5 keeps the clip, while 3, 4, 5 deletes it.
            cancelled = state == 4;
        }
        state = newState;
        // titleView is set only once showIndicator has inflated the views, together with iconView
        // and subtitleView. State 5 leaves the popup as it is because stop dismisses it.
        if (indicator != null && indicator.titleView != null && newState != 5) {
            boolean outside = newState == 4;
            indicator.iconView.setImageResource(outside ? R.drawable.record_cancel : R.drawable.record_mic);
            indicator.subtitleView.setText(outside ? R.string.record_release_cancel : R.string.record_slide_cancel);
        }
    }

    /** Stops the recording; keeps it (event 53) unless told not to or cancelled. */
    private void stop(boolean keep) {
        if (recorder == null) {
            return;
        }
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped right after starting: nothing was recorded
            recorded = false;
        }
        recorder.release();
        recorder = null;
        if (indicator != null && indicator.popup != null) {
            indicator.popup.dismiss();
        }
        // The file is kept only when the message asked for it, MediaRecorder stopped cleanly and
        // the finger was not lifted in the cancel zone. Every other case deletes the file.
        if (keep && recorded && !cancelled) {
            AppConfig.INSTANCE.recordPath = filePath;
            AppConfig.INSTANCE.postEvent(53);
        } else {
            new File(filePath).delete();
        }
    }

    /** Fills the indicator holder once and shows it over its anchor. */
    private void showIndicator() {
        if (indicator == null) {
            return;
        }
        if (indicator.popup == null) {
            View view = LayoutInflater.from(indicator.context).inflate(R.layout.pop_record_indicator, null);
            indicator.iconView = view.findViewById(R.id.img_record_icon);
            indicator.titleView = view.findViewById(R.id.txt_record_title);
            indicator.subtitleView = view.findViewById(R.id.txt_record_sub);
            indicator.popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // showAtLocation needs the anchor to be attached to a window. While it is not, the
        // recording runs without a popup.
        if (indicator.anchor.getWindowToken() != null) {
            indicator.popup.showAtLocation(indicator.anchor, Gravity.CENTER, 0, 0);
        }
    }

    /** The recorder's message queue (on the main thread). */
    public class Events extends Handler {
        Events() {
            super(Looper.getMainLooper());
        }

        public void send(RecorderMessage msg) {
            sendMessage(obtainMessage(msg.what, msg.value));
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                // Only TRUE keeps the recording. A what=5 sent without a value stops the recording
                // and deletes it.
                stop(Boolean.TRUE.equals(msg.obj));
            }
        }
    }
}
