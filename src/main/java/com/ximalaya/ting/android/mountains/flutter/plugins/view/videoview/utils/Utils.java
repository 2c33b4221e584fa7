/*
 * Stateless helpers for the video view: tablet detection, entering or leaving fullscreen, working
 * out the screen orientation, pulling a number out of text, formatting durations as mm:ss,
 * stripping URL queries, and MD5 hex digests. getCacheDirName chains md5 and the hex helpers to
 * turn a download URL into a fixed-length name. isLandscape depends on getScreenOrientation, which
 * needs an Activity with a window.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * 判断是手机还是平板
     */
    public static boolean isPad(Context context) {
        // The size bits of screenLayout are compared, so both LARGE and XLARGE count as a pad; a
        // null context gives false.
        return (context != null && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * 设置是否全屏<br>
     */
    public static void setScreenOrientation(Activity activity, boolean isFullScreen) {
        if (activity == null) {
            return;
        }
        // Fullscreen sets FLAG_FULLSCREEN and lets the layout extend past the screen decorations;
        // leaving fullscreen clears both. The changed attrs must be passed back through
        // setAttributes to take effect.
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (isFullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * 是否横屏
     */
    public static boolean isLandscape(Activity activity) {
        // Only landscape and reverse landscape count; both portrait values give false.
        int orientation = getScreenOrientation(activity);
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * 返回竖屏 | 逆向竖屏 | 横屏 | 逆向横屏
     */
    public static int getScreenOrientation(Activity activity) {
        int orientation;
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The rotation is relative to the device's natural orientation. This branch covers a
        // naturally tall device, where rotation maps straight through. The else branch covers a
        // naturally wide device, or a square one since neither side is larger. On such a tablet,
        // rotation 0 at 1920x1200 gives LANDSCAPE and rotation 90 gives PORTRAIT.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * The decimal pattern is tried first so that "2.5" is not cut to "2" by the integer pattern.
     */
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("(\\d+\\.\\d+)");
    private static final Pattern DOUBLE_PATTERN_2 = Pattern.compile("(\\d+)");

    /**
     * Returns the first number found: "v2.5 beta" gives 2.5, "12mb" gives 12, and text with no
     * digits gives 0. Signs and exponents are not captured, so "-3.5" gives 3.5.
     */
    public static double extractDouble(String text) {
        Matcher matcher = DOUBLE_PATTERN.matcher(text);
        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }
        matcher = DOUBLE_PATTERN_2.matcher(text);
        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }
        return 0;
    }

    /**
     * 将毫秒形式的时间转换成分:秒的形式
     */
    public static String parseTimeToString(long timeMillis) {
        // Negative times are shown as 00:00.
        return parseTimeToString(timeMillis < 0 ? 0 : timeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 将秒或毫秒形式的时间转换成分:秒的形式
     */
    public static String parseTimeToString(long duration, TimeUnit unit) {
        // Only seconds and milliseconds are accepted; any other unit throws.
        if (unit != TimeUnit.SECONDS && unit != TimeUnit.MILLISECONDS) {
            throw new RuntimeException("time unit must be second or millisecond");
        }
        // Milliseconds are truncated to whole seconds, and minutes are not wrapped into hours:
        // 3725000 ms becomes 3725 s, which is 62:05.
        if (unit == TimeUnit.MILLISECONDS) duration = duration / 1000;
        long second = duration % 60;
        long minute = duration / 60;
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * 去除url中的参数
     */
    public static String trimParam(String rawUrl) {
        // Everything from the first '?' on is dropped; a URL without '?' comes back unchanged.
        int index = rawUrl.indexOf("?");
        if (index == -1) {
            return rawUrl;
        }
        return rawUrl.substring(0, index);
    }

    /**
     * 计算字节数组的MD5摘要
     */
    public static String md5(byte[] bytes) {
        try {
            // Produces 32 lowercase hex characters; any exception gives null instead.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            return byteArrayToHexString(messageDigest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将字节数组转换为16进制字符串
     */
    private static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHexString(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 将单个字节转成16进制的字符串形式
     */
    private static String byteToHexString(byte b) {
        String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        // Shifts the signed byte into 0..255, so -1 becomes 255 and then "ff".
        int n = b;
        if (n < 0) {
            n += 256;
        }
        // High and low nibble index the digit table, so every byte yields exactly two characters:
        // 10 becomes "0a".
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    public static String getCacheDirName(String downloadUrl) {
        // The same URL always maps to the same name. The query is part of the hashed text, so URLs
        // that differ only in parameters get different names.
        return md5(downloadUrl.getBytes());
    }

    /**
     * Fixed notice text held in a public mutable static field; none of the helpers in this class
     * use it.
     */
    public static String huaWeiPermissionStr = "示例主播版是一款为内容生产者提供服务的工具型APP。\r\n在使用本软件过程中，可能会产生数据流量，详细资费请查询本地运营商。为了正常使用相关功能，客户端蒋会获取您手机中的WLAN状态、手机号码、通话状态、设备IMEI、设备IMSI及MAC地址信息，以及蓝牙、存储、相机相册、麦克风等权限。\r\n示例主播版应用由示例网络科技有限公司及关联公司（简称“示例公司“）开发、运营，并向示例用户提供服务。示例主播版应用本身引发的法律责任由示例公司自行承担，与华为无关。";
}
