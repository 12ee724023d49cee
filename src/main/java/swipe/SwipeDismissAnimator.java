package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import g0.ViewCommand;

public class SwipeDismissAnimator implements ViewCommand {
    public final SwipeDismissBehavior behavior;

    public SwipeDismissAnimator(com.google.android.material.behavior.SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean dismiss(View view, ViewCommand.Callback callback) {
        // Returns false without moving or fading the view when the behavior refuses to dismiss it.
        if (!behavior.canSwipeDismissView(view)) return false;
        boolean rtl = view.getLayoutDirection() == android.util.LayoutDirection.RTL;
        // Move the view off screen towards the side the behavior swipes to
        boolean movingLeft = (behavior.swipeDirection == 0 && rtl) || (behavior.swipeDirection == 1 && !rtl);
        // A full view width puts the view entirely off screen; a zero-width view does not move.
        int translation = movingLeft ? -view.getWidth() : view.getWidth();
        f0.ViewTagRegistry.setTranslationX(view, translation);
        view.setAlpha(0f);
        return true;
    }
}
