package com.ximalaya.ting.android.mountains.utils;

import java.util.Locale;

/**
 * Time formatting for the player.
 */
public class TimeUtils {

    /** Seconds as "mm:ss", or "h:mm:ss" from an hour on; 65.4 gives "01:05". */
    public static String toTime(float seconds) {
        int total = Math.max(0, (int) seconds);
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
