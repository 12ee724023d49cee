/*
 * Configures a SwipeDismissBehavior: fading starts at 10% and ends at 60% of the swipe distance,
 * and only start-to-end swipes are allowed.
 */
package ui.swipe;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissSetup
{
    public SwipeDismissSetup(SwipeDismissBehavior<?> behavior)
    {
        behavior.setStartAlphaSwipeDistance(0.1F);
        behavior.setEndAlphaSwipeDistance(0.6F);
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    }

}
