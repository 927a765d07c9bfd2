/*
 * Reads client tuning values from JVM system properties once, at class load, into constants. These
 * cover log ID counts, ring buffer sizing, worker thread count, feature switches, topic names and
 * the JVM report interval.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.BooleanUtils;
import com.talrinor.org.apache.commons.lang3.math.NumberUtils;

public class SystemPropertyConfig {

    /**
     * Integer.parseInt throws on a non-numeric value, which fails class initialization; the
     * NumberUtils-based fields fall back to their defaults instead.
     */
    public static final int ID_INIT_COUNT = Integer.parseInt(System.getProperty("sgm.log.id.init", "100000"));

    public static final int ID_INTERVAL = Integer.parseInt(System.getProperty("sgm.log.id.interval", "3000"));

    // ----------------Disruptor----------------

    static final int MAXIMUM_BUFFER_CAPACITY = 1 << 13;

    static final int MINIMUM_BUFFER_CAPACITY = 1 << 5;

    /**
     * Non-numeric input becomes 8192, and tableSizeFor then keeps the size a power of two within
     * 32..8192.
     */
    public static final int BUFFER_SIZE = tableSizeFor(NumberUtils.toInt(System.getProperty("sgm.disruptor.buffer.size", "8192"), 8192));

    public static final int THREAD_NUMBER = NumberUtils.toInt(System.getProperty("sgm.disruptor.executor.num", String.valueOf(Math.min(4, Runtime.getRuntime().availableProcessors()))), 4);

    /**
     * The check is case-sensitive and accepts only "true" or "false"; any other value, such as
     * "TRUE", throws IllegalArgumentException during class load.
     */
    public static final boolean DISRUPTOR_PERFORMANCE =  BooleanUtils.toBoolean(System.getProperty("sgm.disruptor.performance", "true"), "true", "false");

    public static final boolean DISRUPTOR_KEY =  BooleanUtils.toBoolean(System.getProperty("sgm.disruptor.key", "true"), "true", "false");

    public static final String TOPIC = "sgm-log";

    public static final String TOPIC_IO = "sgm-io";

    public static final String TOPIC_JVM = "sgm-jvm";

    public static final String TOPIC_GC = "sgm-gc";

    public static final int JVM_SEND_INTERVAL = NumberUtils.toInt(System.getProperty("sgm.jvm.interval", "60"), 60);

    /**
     * Smears the high bit of cap-1 rightward to reach the next power of two, then clamps.
     * Examples: 5000 gives 4999, smeared to 8191, so 8192; 9000 smears to 16383, capped at 8192;
     * 10 becomes 16, raised to 32; 0 gives -1, so 32.
     */
    static final int tableSizeFor(int cap) {
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        int rtn = (n < 0) ? MINIMUM_BUFFER_CAPACITY : (n >= MAXIMUM_BUFFER_CAPACITY) ? MAXIMUM_BUFFER_CAPACITY : n + 1;
        return rtn < MINIMUM_BUFFER_CAPACITY ? MINIMUM_BUFFER_CAPACITY : rtn;
    }

}
