/*
 * Supplies the developer-mode ReactNativeHost to DebugRNActivity, creating it lazily so each
 * delegate keeps a single host for its lifetime.
 */
package com.ximalaya.reactnative.debug;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactNativeHost;
import com.ximalaya.reactnative.ReactNativeEnvironment;

import javax.annotation.Nullable;

public class DebugRNActivityDelegate extends ReactActivityDelegate {

    private ReactNativeHost mReactNativeHost;

    public DebugRNActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        super(activity, mainComponentName);
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        // Built on the first call from the application rather than the activity; later calls
        // return the same host.
        if (mReactNativeHost == null) {
            mReactNativeHost = new DebugReactNativeHost(ReactNativeEnvironment.getApplication());
        }
        return mReactNativeHost;
    }
}
