/*
 * Builds the pop-up server's URLs from an environment and, for three of the four, an app id. Every
 * path hangs off the one host that host(env) picks.
 */
package com.ximalaya.ting.android.firework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Hosts and paths of the pop-up server; environment 4 is the test host. */
public class UrlConstants {
    public static final int ENV_ONLINE = 1;
    public static final int ENV_TEST = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Environment {
    }

    private static String host(int env) {
        // Only ENV_TEST (4) selects the test host; ENV_ONLINE and any other value, such as 2, fall
        // to the release host.
        return env == ENV_TEST ? "http://firework.test.popup.example" : "http://firework.popup.example";
    }

    static String getUrl(@Environment int env, int appId) {
        // For app id 7 the path ends in /firework-portal/config/7, on whichever host the
        // environment selects.
        return host(env) + "/firework-portal/config/" + appId;
    }

    /**
     * The ad callback is the only URL that takes no app id.
     */
    static String getAdCallbackUrl(@Environment int env) {
        return host(env) + "/firework-portal/ad/callback";
    }

    static String getFireworkNativeUrl(@Environment int env, int appId) {
        return host(env) + "/firework-portal/native/" + appId;
    }

    static String getRegisterUrl(@Environment int env, int appId) {
        return host(env) + "/firework-portal/native/register/" + appId;
    }
}
