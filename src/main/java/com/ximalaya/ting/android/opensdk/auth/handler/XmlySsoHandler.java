package com.ximalaya.ting.android.opensdk.auth.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.component.XmlyBrowserComponent;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

/**
 * Starts a sign-in: single sign-on through the platform's app when it is installed (its answer
 * comes back in the Activity's result, request code {@link #REQUEST_CODE_SSO}), else the web
 * sign-in.
 */
public class XmlySsoHandler {
    public static final int REQUEST_CODE_SSO = 4096;
    /** The platform's app, which answers single sign-on. */
    public static final String SSO_PACKAGE = "com.ximalaya.ting.android";
    public static final String ACTION_SSO = "com.ximalaya.ting.android.opensdk.action.SSO_AUTHORIZE";

    private final Activity activity;
    private final XmlyAuthInfo authInfo;
    private IXmlyAuthListener listener;

    public XmlySsoHandler(Activity activity, XmlyAuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(IXmlyAuthListener listener) {
        this.listener = listener;
        Intent sso = new Intent(ACTION_SSO).setPackage(SSO_PACKAGE);
        if (activity.getPackageManager().resolveActivity(sso, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            authorizeWeb(listener);
            return;
        }
        sso.putExtras(authInfo.getAuthBundle());
        activity.startActivityForResult(sso, REQUEST_CODE_SSO);
    }

    public void authorizeWeb(IXmlyAuthListener listener) {
        this.listener = listener;
        XmlyBrowserComponent.startBrowser(activity, authInfo, listener);
    }

    /**
     * Sign-up and sign-in share the platform's authorize page.
     */
    public void registerAndAuthorize(IXmlyAuthListener listener) {
        authorizeWeb(listener);
    }

    /**
     * The single sign-on answer: the token's values, an {@code error}, or a cancel.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return;
        }
        Bundle values = data == null ? null : data.getExtras();
        if (values == null || values.getString("error") != null) {
            listener.onXmlyException(new XmlyException(values == null ? "no answer" : values.getString("error")));
            return;
        }
        listener.onComplete(values);
    }
}
