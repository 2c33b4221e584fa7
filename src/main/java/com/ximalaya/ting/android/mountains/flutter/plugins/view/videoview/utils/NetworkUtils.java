/*
 * Reports the device's connectivity through the application-wide Context from MainApplication.
 * getNetType reduces the active network to one of three codes: none, Wi-Fi, or anything else
 * counted as mobile. isNetworkAvaliable is built on getNetType, while isMobileNetwork queries
 * ConnectivityManager on its own.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.ting.android.mountains.MainApplication;

public final class NetworkUtils {
    public static boolean isAllowUse3G = false;
    public static final int OPERATOR_CMCC = 0;
    public static final int OPERATOR_UNICOME = 1;
    public static final int OPERATOR_TELECOM = 2;
    public static final int OPERATOR_OTHER = 3;
    /**
     * Return codes of getNetType.
     */
    public static final int NETWORK_TYPE_NONE = -1;

    public static final int NETWORK_TYPE_MOBILE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;

    public static String phoneIp = null;

    /**
     * Any failure to get the service or the active network maps to NETWORK_TYPE_NONE. An available
     * network that is not Wi-Fi, such as Ethernet, is reported as NETWORK_TYPE_MOBILE.
     */
    public static int getNetType() {
        ConnectivityManager connManger = null;
        try {
            connManger = (ConnectivityManager) MainApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == connManger) {
            return NETWORK_TYPE_NONE;
        }
        NetworkInfo netInfo = null;
        try {
            netInfo = connManger.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        if (netInfo != null && netInfo.isAvailable()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_TYPE_WIFI;
            } else {
                return NETWORK_TYPE_MOBILE;
            }
        } else {
            return NETWORK_TYPE_NONE;
        }
    }

    public static boolean isNetworkAvaliable() {
        return !(NETWORK_TYPE_NONE == getNetType());
    }

    /**
     * Unlike getNetType, this has no exception guard and does not check isAvailable. It is true
     * only when the active network's type is exactly TYPE_MOBILE.
     */
    public static boolean isMobileNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return (info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return false;
    }
}
