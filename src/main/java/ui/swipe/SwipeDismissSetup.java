package ui.swipe;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissSetup
{
    /**
     * Changes the passed behavior in place. This object keeps no state of its own.
     */
    public SwipeDismissSetup(SwipeDismissBehavior<?> behavior)
    {
        behavior.e = SwipeDismissBehavior.A(0.0F, 0.1F, 1.0F);
        behavior.f = SwipeDismissBehavior.A(0.0F, 0.6F, 1.0F);
        behavior.c = 0;
    }

}
