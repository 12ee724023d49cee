/*
 * Gives each thread its own Random, created the first time that thread asks for it.
 */
package util;

import java.util.Random;

/**
 * Per-thread Random of RandomImplHolder: each thread gets its own instance on first use.
 */
public final class Storage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
