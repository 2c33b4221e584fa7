package com.ximalaya.ting.android.timeutil;

/**
 * App clock used by the tracer and the pop-up manager. {@link #sync()} re-reads the offset between
 * the device clock and the trusted time; with no time server known to the app the offset is 0.
 */
public class TimeService {
    private static volatile long offset;

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    public static void sync() {
        offset = 0;
    }
}
