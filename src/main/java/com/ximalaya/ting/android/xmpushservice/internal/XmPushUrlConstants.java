/*
 * Builds push-server endpoint URLs by joining an environment host with a fixed path, and appends
 * encoded query strings to them.
 */
package com.ximalaya.ting.android.xmpushservice.internal;

import com.ximalaya.ting.android.xmpushservice.XmPushConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Addresses of the push server (placeholder hosts) for the online and test environments.
 */
public class XmPushUrlConstants {

    private static final String ONLINE = "http://push.example/";
    private static final String TEST = "http://push.test.example/";

    private static String host(int envType) {
        // Any envType other than ENV_TYPE_TEST, including unknown values, selects the online host.
        return envType == XmPushConstants.ENV_TYPE_TEST ? TEST : ONLINE;
    }

    public static String getBindUrl(int envType) {
        return host(envType) + "pns-portal/push/bind";
    }

    public static String pushReceive(int envType) {
        return host(envType) + "pns-portal/push/receive";
    }

    public static String pushClick(int envType) {
        return host(envType) + "pns-portal/push/click";
    }

    /**
     * Appends the params, URL-encoded, as the query; null values are left out.
     */
    public static String getUrlWithParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) return url;
        // Uses "&" when the url already has a query and "?" otherwise. Keys are appended as given;
        // only values are encoded.
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) continue;
            try {
                // Each entry ends with "&". Example: "a" with {x:"1 2"} builds "a?x=1+2&", because
                // URLEncoder turns a space into "+".
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch is not expected
                // to run.
                throw new IllegalStateException(e);
            }
        }
        // Drops the trailing separator: the last "&" after an entry, or the "?" or "&" itself when
        // every value was null. For example, "a" with {k:null} returns "a".
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
