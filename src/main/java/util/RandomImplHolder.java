/*
 * RandomSource whose public Storage supplies the Random that PlatformRandom.DefaultRandom uses.
 */
package util;

public final class RandomImplHolder extends RandomSource {
    public final Storage implStorage = new Storage();
}
