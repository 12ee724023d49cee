/*
 * Hides a loading popup's title with an animated layout change. It starts a delayed
 * fade-and-bounds transition on the popup's centre container, timed to the popup's animation
 * duration, and then sets the title to GONE, so the container's resize is animated.
 */
package loadingpopup;

import android.view.View;
import android.widget.FrameLayout;

import com.lxj.xpopup.impl.LoadingPopupView;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

public class DismissRunnable implements Runnable {
    public final LoadingPopupView popup;

    public DismissRunnable(LoadingPopupView popupIn) {
        popup = popupIn;
    }

    @Override
    public void run() {
        // Animate the layout change of the popup container, then hide the view.
        FrameLayout container = popup.centerPopupContainer;
        TransitionSet group = new TransitionSet();
        group.setDuration(popup.getAnimationDuration());
        group.addTransition(new Fade());
        group.addTransition(new ChangeBounds());
        // This call must come before the visibility change so the transition records the starting
        // layout.
        TransitionManager.beginDelayedTransition(container, group);
        popup.tv_title.setVisibility(View.GONE);
    }
}
