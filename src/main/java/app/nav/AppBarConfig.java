/*
 * Keeps the set of top-level destination ids that BaseNavListener checks to choose between the
 * drawer icon and the up arrow. The Builder collects ids from varargs into a HashSet, so
 * duplicates collapse.
 */
package app.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.customview.widget.Openable;

import java.util.HashSet;
import java.util.Set;

/**
 * 导航栏配置
 */

public final class AppBarConfig {
    /**
     * This is the same set instance passed in, so later changes to it are seen here.
     */
    public final Set<Integer> ids;

    public AppBarConfig(@NonNull Set<Integer> topLevelDestinationIds, @Nullable Openable drawerLayout, @Nullable Callback fallbackOnNavigateUpListener, @Nullable AppBarOptions options) {
        ids = topLevelDestinationIds;

    }

    public static final class Builder {
        public final Set<Integer> ids = new HashSet<>();

        public Builder(@NonNull int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) {
                this.ids.add(id);
            }
        }
    }

    public interface Callback {

    }
}
