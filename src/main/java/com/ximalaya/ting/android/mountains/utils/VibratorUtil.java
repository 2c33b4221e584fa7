/*
 * Thin wrappers that fetch the system Vibrator from the given Activity to start a one-shot
 * vibration, start a pattern, or cancel. Each call looks the service up anew, so no state is kept.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * 振动
 */
public class VibratorUtil {

    /**
     * 震动milliseconds毫秒
     *
     * @param milliseconds 毫秒
     */
    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * 按照pattern震动
     *
     * @param pattern 震动模式
     * @param repeat  重复开始的下标，-1 表示不重复
     */
    public static void vibrate(Activity activity, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // The pattern alternates off and on durations in milliseconds, starting with a delay.
        // repeat is -1 or an index into pattern.
        vibrator.vibrate(pattern, repeat);
    }

    /**
     * 取消震动服务
     */
    public static void vibrateCancel(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
}
