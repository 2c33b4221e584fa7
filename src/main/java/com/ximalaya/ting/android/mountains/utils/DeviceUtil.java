package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;

import com.ximalaya.ting.android.encryptservice.DeviceTokenUtil;
import com.ximalaya.ting.android.mountains.MainApplication;
/** Device facts the app sends to its servers. */
public class DeviceUtil {
    /** The device id (XID) of the encrypt library. */
    public static String getDeviceToken(Context context) {
        return DeviceTokenUtil.getDeviceToken(context);
    }
    /** The app's version name, "" if it cannot be read. */
    public static String getVersionName() {
        Context context = MainApplication.getInstance();
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import java.util.UUID;
/**
 * Facts about the device and the installed app, read from the running application.
 */
    private static final String PREFS = "device";
    private static final String KEY_TOKEN = "device_token";
    private static DisplayMetrics metrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    public static int screenWidth() {
        return metrics().widthPixels;
    public static int screenHeight() {
        return metrics().heightPixels;
    /** The density as text, e.g. "2.75". */
    public static String dpi() {
        return String.valueOf(metrics().density);
    public static String deviceBrand() {
        return Build.BRAND;
    public static String deviceModel() {
        return Build.MODEL;
    public static String osVersion() {
        return Build.VERSION.RELEASE;
    public static String versionName() {
        return getVersionName(MainApplication.getInstance());
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Android id, or, where there is none, a random id kept in the app's preferences.
     */
    public static String getDeviceToken(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        return token;
    }
}
