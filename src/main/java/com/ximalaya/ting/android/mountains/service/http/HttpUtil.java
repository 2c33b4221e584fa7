/*
 * Decides which requests get the app cookie and builds that cookie. shouldIntercept admits URLs on
 * the API host or any of its subdomains, except those under the two paths in BLACKLIST_PATH.
 * getDefaultCookie joins the stored main-app cookie with device, version, OS and channel entries.
 */
package com.ximalaya.ting.android.mountains.service.http;

import android.net.Uri;
import android.os.Build;

import com.ximalaya.ting.android.encryptservice.DeviceTokenUtil;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.xmutil.BaseDeviceUtil;

import java.util.Locale;

public class HttpUtil {

    /**
     * Matched as a plain string prefix after the full host, so longer paths or query strings under
     * these entries are skipped too, for example host + "/refresh/token?x=1".
     */
    private static final String[] BLACKLIST_PATH = new String[] {
            "/access_token/valid",
            "/refresh/token",
    };

    public static boolean shouldIntercept(String url) {
        String host = Environment.getHost();
        if (!isCookieHost(url)) {
            return false;
        }
        for (String path : BLACKLIST_PATH) {
            if (url.startsWith(host + path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive match of the API host's domain or any subdomain: with host "qf.example",
     * "api.qf.example" passes, "xqf.example" does not. A null URL, or one with no host, returns
     * false.
     */
    private static boolean isCookieHost(String url) {
        String domain = Uri.parse(Environment.getHost()).getHost();
        String urlHost = url == null ? null : Uri.parse(url).getHost();
        if (urlHost == null) {
            return false;
        }
        urlHost = urlHost.toLowerCase(Locale.ROOT);
        return urlHost.equals(domain) || urlHost.endsWith("." + domain);
    }

    /**
     * The result is the stored cookie, with the device entry prepended if it is missing, followed
     * by a suffix that starts with ';' and lists the qf_<env>_device, impl, osversion and channel
     * pairs. For example, a stored cookie "a=1" gives
     * "<env>&_device=android&<token>&<version>;a=1;qf_<env>_device=...;channel=<channel>;".
     */
    public static String getDefaultCookie() {
        StringBuilder sb = new StringBuilder();
        sb.append(";")
                .append("qf_")
                .append(Environment.getEnvCode())
                .append("_device=")
                .append("android&")
                .append(DeviceTokenUtil.getDeviceToken(MainApplication.getInstance()))
                .append("&")
                .append(DeviceUtil.getVersionName())
                .append(";")
                .append("impl=")
                .append("com.ximalaya.qunfeng;")
                .append("osversion=")
                .append(Build.VERSION.SDK_INT + ";")
                .append("channel=")
                .append(BaseDeviceUtil.getChannelInApk(MainApplication.getInstance()))
                .append(";");

        String originCookie = QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getMainAppCookie();
        String deviceKey = Environment.getEnvCode() + "&_device";
        StringBuilder deviceValue = new StringBuilder();
        deviceValue.append("android&")
                .append(DeviceUtil.getDeviceToken(MainApplication.getInstance()))
                .append("&")
                .append(DeviceUtil.getVersionName());
        String cookie = originCookie;
        // prepend the device entry when the stored cookie lacks it
        if (originCookie != null && !originCookie.contains(deviceKey)) {
            cookie = deviceKey + "=" + deviceValue.toString() + ";" + originCookie;
        }
        // With no stored cookie, the result is only the suffix, so it begins with ';'.
        cookie = (cookie == null ? "" : cookie) + sb.toString();
        return cookie;
    }
}
