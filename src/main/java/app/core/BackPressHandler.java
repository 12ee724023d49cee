/*
 * Gives a page two ways out. handleBack runs the listener's start, progress 1 and finish in a row.
 * SwipeLayer, wrapped around the window's content, reports the same steps as the finger moves. The
 * dragging flag is shared: SwipeLayer sets and clears it, and isBusy reads it. The listener
 * decides when to call finishBack, which finishes the activity.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Back handling of a page. A back press (handleBack) and a swipe from the left edge to past a
 * third of the width both tell the listener the exit started, how far it got and that it is done;
 * the page then calls finishBack, which closes it. The swipe works while the listener's
 * isBackEnabled says so.
 */
public class BackPressHandler {
    public final Activity activity;
    public final BackPressListener listener;
    private boolean dragging;

    public BackPressHandler(Activity activity, BackPressListener listener) {
        this.activity = activity;
        this.listener = listener;
        // the swipe layer goes around the page's content once the page is built
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attachSwipeLayer();
            }
        });
    }

    /** True while a swipe is under way, so a back press is swallowed. */
    public boolean isBusy() {
        return dragging;
    }

    /** Starts the exit of the page. */
    public void handleBack() {
        listener.onBackStart();
        listener.onBackProgress(1f);
        listener.onBackFinish();
    }

    /** Closes the page. */
    public void finishBack() {
        activity.finish();
    }

    private void attachSwipeLayer() {
        if (activity.isFinishing() || activity.getWindow() == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // A missing child leaves nothing to wrap, and an existing SwipeLayer means the wrap
        // already happened, so repeated calls never nest layers.
        if (content == null || content instanceof SwipeLayer) {
            return;
        }
        SwipeLayer layer = new SwipeLayer(activity);
        // A view can have only one parent, so the content must leave the decor before it joins the
        // layer; the layer is then added to the decor in its place.
        decor.removeView(content);
        layer.addView(content);
        decor.addView(layer);
    }

    /** Moves the page with a drag that starts at the left edge. */
    private class SwipeLayer extends FrameLayout {
        private final float edge;
        private final int slop;
        private float downX;
        private boolean fromEdge;

        SwipeLayer(Context context) {
            super(context);
            // edge is 20 dp in pixels: at a density of 3, a down within 60 px of the left side can
            // start a swipe.
            edge = 20 * context.getResources().getDisplayMetrics().density;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                // isBackEnabled is asked once per gesture, at the down; a change mid-gesture takes
                // effect only with the next gesture.
                fromEdge = downX < edge && listener.isBackEnabled();
            }
            // Once dragging is true, returning true takes the rest of the gesture away from the
            // children, so later events come to onTouchEvent.
            return startsDrag(ev);
        }

        /** A move of more than the touch slop to the right, from a down at the edge, starts the swipe. */
        private boolean startsDrag(MotionEvent ev) {
            // With a slop of 24 px, a down at x 10 followed by a move to x 40 gives 30 > 24 and
            // starts the swipe; leftward moves, or rightward moves of 24 px or less, never do.
            if (!dragging && fromEdge && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() - downX > slop) {
                dragging = true;
                listener.onBackStart();
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // the down was seen by onInterceptTouchEvent
            if (!startsDrag(ev)) {
                // Before the swipe starts, returning fromEdge keeps an edge gesture coming here so
                // a later move can still start it; other gestures are left alone.
                return fromEdge;
            }
            View content = getChildAt(0);
            // dx is clamped at 0, so dragging back past the starting point leaves the page at its
            // origin instead of moving it left.
            float dx = Math.max(0, ev.getX() - downX);
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                content.setTranslationX(dx);
                // Progress is the share of the layer's width: 300 px on a 1080 px layer gives
                // about 0.28.
                listener.onBackProgress(dx / getWidth());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                fromEdge = false;
                // Only a lift past a third of the width finishes the exit: on 1080 px, dx must
                // exceed 360. A cancel or a shorter lift slides the content back and reports 0.
                if (action == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    listener.onBackProgress(1f);
                    listener.onBackFinish();
                } else {
                    content.setTranslationX(0);
                    listener.onBackProgress(0f);
                }
            }
            return true;
        }
    }

    public interface BackPressListener {
        /** The exit is done: the page closes itself (finishBack). */
        void onBackFinish();

        void onBackStart();

        /** Share of the exit done, 0 to 1. */
        void onBackProgress(float progress);

        /** Whether the page may be left by a swipe from the left edge. */
        boolean isBackEnabled();
    }
}
