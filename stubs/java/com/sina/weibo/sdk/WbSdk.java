/*
 * Stand-in for the Weibo SDK 4.x entry WbSdk (com.sina.weibo.sdk). The served Weibo SDK (11.x)
 * has another API and needs native code, so this plain stand-in keeps the app's 4.x calls.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
