/*
 * Decides whether to show a prompt asking the user to turn on system notifications, and keeps the
 * app start count and the last prompt time in shared preferences. shouldShowNotificationDialog
 * first checks the canShowNotificationDialog gate and whether notifications are already enabled. A
 * new version shows the prompt at once; otherwise both a day threshold and a start-count threshold
 * must be met. Showing stamps the time and resets the count to 0, while not showing adds one to
 * the count.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class NotificationUtil {

    /**
     * Minimum number of whole days since the last prompt, compared with the result of
     * getDayDuration(long).
     */
    private static final int DEFAULT_DAY_DURATION = 7;


    /**
     * Minimum number of counted app starts needed before an older version shows the prompt again.
     */
    private static final int DEFAULT_START_COUNT = 11;

    private static final String KEY_NOTIFICATION_DIALOG_LAST_SHOW = "KEY_notification_dialog_last_show";

    //key_app_start_count
    private static final String KEY_APP_START_COUNT = "key_app_start_count";

    public static boolean isSystemNotificationEnable(Context context) {
        // Starts as true so that below KitKat, where the check is skipped, notifications count as
        // enabled and no prompt is offered.
        boolean areNotificationsEnabled = true; // 来确定是否开启了通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return areNotificationsEnabled;
    }


    /**
     * 系统通知未开启时，判断是否需要弹出通知引导弹窗，并记录弹出时间与启动次数
     */
    public static boolean shouldShowNotificationDialog(Activity activity) {
        boolean shouldShow = false;
        if (activity == null) {
            return false;
        }
        Context applicationContext = activity.getApplicationContext();
        SharedPreferencesUtil instance = SharedPreferencesUtil.getInstance(applicationContext);

        if (canShowNotificationDialog()) {
            if (!isSystemNotificationEnable(applicationContext)) {
                long lastShowTime;
                boolean newVersion = VersionUtil.isNewVersion();
                int startCount = 0;
                if (newVersion) {
                    shouldShow = true;
                } else {
                    SharedPreferences settings = instance.getSettings();
                    if (settings != null) {
                        // With no stored timestamp the default is now, so the elapsed days come
                        // out as 0 and the day threshold is not met.
                        lastShowTime = settings.getLong(KEY_NOTIFICATION_DIALOG_LAST_SHOW, System.currentTimeMillis());
                    } else {
                        lastShowTime = System.currentTimeMillis();
                    }

                    int dayDuration = getDayDuration(lastShowTime);

                    startCount = instance.getInt(KEY_APP_START_COUNT, 0);
                    // Both thresholds must hold. For example, 8 days and 11 starts shows the
                    // prompt, while 8 days and 10 starts saves 11 instead.
                    if (dayDuration >= getDayDuration() && startCount >= getStartCount()) {
                        shouldShow = true;
                    }
                }

                if (shouldShow) {
                    instance.saveLong(KEY_NOTIFICATION_DIALOG_LAST_SHOW, System.currentTimeMillis());
                    instance.saveInt(KEY_APP_START_COUNT, 0);
                } else {
                    // startCount is 0 only on the new-version path, and that path always shows, so
                    // this line always increments the stored count.
                    instance.saveInt(KEY_APP_START_COUNT, startCount + 1);
                }
            }
        }
        return shouldShow;
    }

    private static int getDayDuration(long lastShowTime) {
        // Integer division truncates, so 47 hours gives 1 day. A stored time later than now gives
        // a negative value.
        return (int) ((System.currentTimeMillis() - lastShowTime) / 1000 / 60 / 60 / 24);
    }

    private static int getDayDuration() {
        return DEFAULT_DAY_DURATION;
    }

    private static int getStartCount() {
        return DEFAULT_START_COUNT;
    }

    /**
     * While this returns false, shouldShowNotificationDialog returns false without reading or
     * writing any preference.
     */
    private static boolean canShowNotificationDialog() {
        return false;
    }
}
