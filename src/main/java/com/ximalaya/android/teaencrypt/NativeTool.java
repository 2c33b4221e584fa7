/*
 * Bridges to a native library for string encryption and decryption, and picks a device identifier.
 * The static block loads the library when the class initializes, before either native method can
 * run. getDeviceId prefers the telephony ID on older releases and falls back to the Android ID.
 */
package com.ximalaya.android.teaencrypt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NativeTool {
    public native static String encrypt(Object context, String key, String string);
    public native static String decrypt(Object context, String key, String encryptString);

    static {
        System.loadLibrary("teaencrypt");
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        String did = "";
        // From API 27 on, the telephony ID is skipped and the Android ID is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            did = getAndroidId(context);
        } else {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                if (telephonyManager.getDeviceId() != null && !telephonyManager.getDeviceId().equals("")) {
                    did = telephonyManager.getDeviceId();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    did = telephonyManager.getDeviceId(0);
                }
            } catch (Exception e) {
                // A missing permission or any other failure while reading telephony drops to the
                // Android ID.
                did = getAndroidId(context);
            }
        }
        if (TextUtils.isEmpty(did)) {
            did = getAndroidId(context);
        }
        return did;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
    }

}
