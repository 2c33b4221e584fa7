package com.ximalaya.ting.android.mountains.utils;

import java.util.Locale;

/**
 * Play positions as text.
 */
public class TimeUtils {

    /** Seconds as "mm:ss", e.g. 75.4 gives "01:15". */
    public static String toTime(float seconds) {
        int total = (int) seconds;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }
}
