/*
 * Static sizes and limits for PacketPool. Until they are set, every field is 0, so each buffer
 * gets exactly the requested length and released packets are not kept.
 */
package packet;

/**
 * Sizes of the pooled packet buffers and how many of each size the pool keeps; set once by
 * NioSocketConnection.
 */
public final class PacketConfig {
    public static int smallBufferSize;
    public static int mediumBufferSize;
    public static int largeBufferSize;
    public static int smallPoolLimit;
    public static int mediumPoolLimit;
    public static int largePoolLimit;
    public static int reserveCount;
}
