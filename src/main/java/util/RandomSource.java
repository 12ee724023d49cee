package util;

/**
 * Base of the platform random implementations; RandomImplHolder is the one in use.
 */
public abstract class RandomSource extends PlatformRandom {
}
