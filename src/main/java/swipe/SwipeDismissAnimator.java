/*
 * Accessibility command that dismisses a view without a drag: if the behavior allows it, the view
 * is shifted one width sideways, made transparent and reported to the behavior's listener.
 */
package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public class SwipeDismissAnimator implements AccessibilityViewCommand {
    public final SwipeDismissBehavior behavior;
    /** The behavior keeps its direction package-private: set this alongside behavior.setSwipeDirection. */
    public int swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;

    public SwipeDismissAnimator(com.google.android.material.behavior.SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments callback) {
        if (!behavior.canSwipeDismissView(view)) return false;
        boolean rtl = view.getLayoutDirection() == android.util.LayoutDirection.RTL;
        // Move the view off screen towards the side the behavior swipes to
        boolean movingLeft = (swipeDirection == 0 && rtl) || (swipeDirection == 1 && !rtl);
        int translation = movingLeft ? -view.getWidth() : view.getWidth();
        androidx.core.view.ViewCompat.offsetLeftAndRight(view, translation);
        view.setAlpha(0f);
        if (behavior.getListener() != null) behavior.getListener().onDismiss(view);
        return true;
    }
}
