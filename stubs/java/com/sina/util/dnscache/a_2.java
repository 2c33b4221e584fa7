/*
 * Stand-in for the Sina DNS-cache SDK (not served by any registry), under the name the platform's
 * HTTP service calls; its real public name could not be identified from the two calls. It keeps
 * the app name and key it is set up with; with no HTTP-DNS service here, hosts resolve normally.
 */
package com.sina.util.dnscache;

import android.content.Context;

public class a_2 {
    private static String appName;
    private static String key;
    private static boolean started;

    /** Sets the cache up for an app name and key. */
    public static void a(Context context, String appName, String key) {
        a_2.appName = appName;
        a_2.key = key;
    }

    /** Starts the cache. */
    public static void a() {
        started = true;
    }
}
