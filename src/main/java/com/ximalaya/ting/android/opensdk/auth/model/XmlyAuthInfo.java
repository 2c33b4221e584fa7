/*
 * Holds an immutable sign-in request and moves it through a Bundle. getAuthBundle writes the five
 * fields under fixed keys, and the single-sign-on Intent carries that Bundle. parseBundleData
 * reads the same keys back into a new instance.
 */
package com.ximalaya.ting.android.opensdk.auth.model;

import android.content.Context;
import android.os.Bundle;

/**
 * What a sign-in asks for: the app key, the app secret or package, the redirect URI and the scope.
 */
public class XmlyAuthInfo {
    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_APP_SECRET = "appSecret";
    private static final String KEY_PACKAGE = "packageName";
    private static final String KEY_REDIRECT_URI = "redirectUri";
    private static final String KEY_SCOPE = "scope";

    private final String appKey;
    private final String appSecret;
    private final String packageName;
    private final String redirectUri;
    private final String scope;

    /**
     * In the secret form, the package name comes from the given context and the scope stays null.
     */
    public XmlyAuthInfo(Context context, String appKey, String appSecret, String redirectUri) {
        this(appKey, appSecret, context.getPackageName(), redirectUri, null);
    }

    /**
     * In the package form no app secret is kept, so getAppSecret returns null.
     */
    public XmlyAuthInfo(Context context, String appKey, String packageName, String redirectUri, String scope) {
        this(appKey, null, packageName, redirectUri, scope);
    }

    private XmlyAuthInfo(String appKey, String appSecret, String packageName, String redirectUri, String scope) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.packageName = packageName;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Null fields are stored as null entries, so a round trip through parseBundleData gives back
     * the same values.
     */
    public Bundle getAuthBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_APP_KEY, appKey);
        bundle.putString(KEY_APP_SECRET, appSecret);
        bundle.putString(KEY_PACKAGE, packageName);
        bundle.putString(KEY_REDIRECT_URI, redirectUri);
        bundle.putString(KEY_SCOPE, scope);
        return bundle;
    }

    /**
     * The bundle must not be null, or a NullPointerException is thrown. A missing key gives a null
     * field.
     */
    public static XmlyAuthInfo parseBundleData(Context context, Bundle bundle) {
        return new XmlyAuthInfo(bundle.getString(KEY_APP_KEY), bundle.getString(KEY_APP_SECRET),
                bundle.getString(KEY_PACKAGE), bundle.getString(KEY_REDIRECT_URI), bundle.getString(KEY_SCOPE));
    }
}
