/*
 * Builds the endpoint URLs for configuration sync and diff and for AB-test pickOff, diff and sync,
 * using a base address chosen from the singleton's current environment.
 */
package com.ximalaya.ting.android.configurecenter;

import java.util.Map;

class UrlConstants {
    private static final String BASE_URL = "https://mobile.configcenter.example/";
    private static final String BASE_URL_TEST = "https://mobile.test.configcenter.example/";

    static String createBatchSyncUrl() {
        return getBaseUrl() + "football-portal/sync2/batch";
    }

    /**
     * Query values are concatenated as given, with no URL encoding, in the map's iteration order;
     * for example {a=1, b=2} gives ".../diff2/batch?a=1&b=2".
     */
    static String createBatchDiffUrl(Map<String, String> params) {
        String url = getBaseUrl() + "football-portal/diff2/batch";
        if (params != null && params.size() > 0) {
            url += "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                url += param.getKey() + "=" + param.getValue() + "&";
            }
        }

        // Removes the trailing separator added after the last parameter; with null or empty params
        // no "?" is added.
        if (url.endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    static String getAbPickOffUrl() {
        return getBaseUrl() + "abtest-portal/pickOff";
    }

    static String getAbDiffUrl() {
        return getBaseUrl() + "abtest-portal/diff";
    }

    static String getAbSyncUrl(Map<String, String> params) {
        // The current time in milliseconds becomes a path segment, so each call yields a different
        // path.
        String url = getBaseUrl() + "abtest-portal/sync/" + System.currentTimeMillis();
        if (params != null && params.size() > 0) {
            url += "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                url += param.getKey() + "=" + param.getValue() + "&";
            }

            if (url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
        }

        return url;
    }

    private static String getBaseUrl() {
        // Environment 4 selects the test host and any other value selects the default host; the
        // choice is read on every call.
        return ConfigureCenter.getInstance().getEnvironment() == 4 ? BASE_URL_TEST : BASE_URL;
    }
}
