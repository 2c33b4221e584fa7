/*
 * Holds auth info and a listener for an auth browser component, and carries both across a state
 * save and restore. The auth info goes into the saved Bundle as a nested bundle. The listener is
 * not put in the Bundle; it is registered in AuthListenerRegistry under a key made from the
 * current time in milliseconds, and only that key is saved. restoreState rebuilds the info and
 * looks the listener up by that key. onBrowserClosed cancels the listener and closes the browser
 * with the same key.
 */
package com.ximalaya.ting.android.opensdk.auth.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

public final class AuthComponent extends BaseAuthComponent {
    public static final String KEY_AUTH_INFO = "key_auth_info";
    public static final String KEY_LISTENER = "key_listener";
    private XmlyAuthInfo authInfo;
    private IXmlyAuthListener listener;
    private String listenerKey;

    public AuthComponent(Context context) {
        super(context);
    }

    public final XmlyAuthInfo getAuthInfo() {
        return this.authInfo;
    }

    public final void setAuthInfo(XmlyAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public final IXmlyAuthListener getListener() {
        return this.listener;
    }

    public final void setListener(IXmlyAuthListener listener) {
        this.listener = listener;
    }

    public final String getListenerKey() {
        return this.listenerKey;
    }

    @Override
    protected final void restoreState(Bundle savedInstanceState) {
        // These literal keys are the same strings as KEY_AUTH_INFO and KEY_LISTENER.
        Bundle authBundle = savedInstanceState.getBundle("key_auth_info");
        if (authBundle != null) {
            this.authInfo = XmlyAuthInfo.parseBundleData(this.context, authBundle);
        }

        String savedKey = savedInstanceState.getString("key_listener");
        // The key is overwritten even when absent, so a state saved without a listener restores a
        // null key.
        this.listenerKey = savedKey;
        if (!TextUtils.isEmpty(savedKey)) {
            AuthListenerRegistry registry = AuthListenerRegistry.getInstance(this.context);
            this.listener = registry.getListener(this.listenerKey);
        }

    }

    @Override
    protected final void saveState(Bundle outState) {
        XmlyAuthInfo info = this.authInfo;
        if (info != null) {
            outState.putBundle("key_auth_info", info.getAuthBundle());
        }

        if (this.listener != null) {
            AuthListenerRegistry registry = AuthListenerRegistry.getInstance(this.context);
            StringBuilder builder = new StringBuilder();
            // Each save registers the listener under a new key, the millisecond clock written as
            // decimal text.
            long now = System.currentTimeMillis();
            builder.append(now);
            this.listenerKey = builder.toString();
            registry.register(this.listenerKey, this.listener);
            outState.putString("key_listener", this.listenerKey);
        }

    }

    @Override
    public final void onBrowserClosed(Activity activity) {
        IXmlyAuthListener currentListener = this.listener;
        if (currentListener != null) {
            // Closing the browser is reported to the listener as a cancellation, before the
            // browser is closed.
            currentListener.onCancel();
        }

        // Runs even without a listener; the key is null unless a save or restore has set it.
        XmlyBrowserComponent.closeBrowser(activity, this.listenerKey);
    }
}
