/*
 * Static helpers that copy the app's default HTTP cookies into the WebView CookieManager for a URL
 * whose host lies in a given domain.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ximalaya.ting.android.mountains.service.http.HttpUtil;

import java.util.Locale;

public class CookieUtils {

    /**
     * Sets the default HTTP cookies for the url's host. It does so only when that host equals
     * domain or is a subdomain of it.
     */
    public static void setCookie(Context context, String url, String domain) {
        // An empty URL, an unparsable one, one without a host, or a host outside the domain
        // returns before any cookie is touched.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uri == null || TextUtils.isEmpty(uri.getHost()) || !isHostInDomain(uri.getHost(), domain)) {
            return;
        }
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {    //5.0一下的 系统需要移除过期cookie
            cookieManager.removeExpiredCookie();
        }
        // This clears every stored cookie, not just those of this host, before the defaults are
        // written.
        cookieManager.removeAllCookie();    //先移除所有 cookie 再设置

        cookieManager.setAcceptCookie(true);
        String[] kvs;
        try {
            // If fetching or setting the cookies fails, the error is printed and swallowed, and
            // the store stays cleared.
            String c = HttpUtil.getDefaultCookie();
            kvs = c.split(";");

            for (int cycle = 0; cycle < kvs.length; cycle++) {
                String kv = kvs[cycle];
                cookieManager.setCookie(uri.getScheme() + "://" + uri.getHost(), kv);
            }

            // flush persists the cookies on API 21 and later; older versions use
            // CookieSyncManager.sync instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCookie(Context context, String url) {
        setCookie(context, url, "app-host.example");
    }

    /**
     * The check ignores case and a leading dot in the domain. For example, host "m.Foo.com" with
     * domain ".foo.com" matches, while "xfoo.com" does not, because it lacks the "." before
     * "foo.com".
     */
    private static boolean isHostInDomain(String host, String domain) {
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        return h.equals(d) || h.endsWith("." + d);
    }

}
