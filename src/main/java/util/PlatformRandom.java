package util;

import java.util.Objects;
import java.util.Random;

import r.Intrinsics;

import z1.EmoteSpanFactory;

import z3.DefaultSeeds;

public abstract class PlatformRandom {
    public static final DefaultRandom DEFAULT = new DefaultRandom(null);

    public static final PlatformRandom PLATFORM;
    static {
        // Class initialization fails with NullPointerException when DefaultSeeds.seed is null.
        Objects.requireNonNull(DefaultSeeds.seed);
        PLATFORM = new util.RandomImplHolder();
    }

    public static final class DefaultRandom extends PlatformRandom {
        public DefaultRandom(EmoteSpanFactory marker) {}

        public int nextInt2() {
            // The cast holds because the static block always assigns a RandomImplHolder.
            RandomImplHolder holder = (RandomImplHolder)PLATFORM;
            Object obj = holder.implStorage.get();
            Intrinsics.d(obj, "implStorage.get()");
            return ((Random)obj).nextInt();
        }
    }
}
