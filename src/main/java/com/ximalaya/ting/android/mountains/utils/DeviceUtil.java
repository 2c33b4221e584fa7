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
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
