/*
 * Keeps two shared instances: DEFAULT, and PLATFORM, a RandomImplHolder whose storage
 * DefaultRandom.nextInt2 reads a Random from to produce an int.
 */
package util;

import java.util.Objects;
import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.internal.PlatformImplementationsKt;

public abstract class PlatformRandom {
    public static final DefaultRandom DEFAULT = new DefaultRandom(null);

    public static final PlatformRandom PLATFORM;
    static {
        // Class initialization fails with NullPointerException when PlatformImplementationsKt.IMPLEMENTATIONS is null.
        Objects.requireNonNull(PlatformImplementationsKt.IMPLEMENTATIONS);
        PLATFORM = new util.RandomImplHolder();
    }

    public static final class DefaultRandom extends PlatformRandom {
        public DefaultRandom(DefaultConstructorMarker marker) {}

        public int nextInt2() {
            // The cast holds because the static block assigns a RandomImplHolder; a null from the
            // storage makes the Intrinsics check throw NullPointerException.
            RandomImplHolder holder = (RandomImplHolder)PLATFORM;
            Object random = holder.implStorage.get();
            Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
            return ((Random)random).nextInt();
        }
    }
}
