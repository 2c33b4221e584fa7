/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import android.app.Activity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public abstract class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {
    private ReactActivityDelegate delegate;
    private PermissionListener permissionListener;

    /** Made on first use, once the activity has its intent and subclass fields. */
    private ReactActivityDelegate delegate() {
        // React Native's ReactActivity calls createReactActivityDelegate from its constructor,
        // before any subclass field initialisers have run. Here the call waits until the delegate
        // is first needed.
        if (delegate == null) {
            delegate = createReactActivityDelegate();
        }
        return delegate;
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!delegate().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (!delegate().onNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is called at once here. React Native's delegate instead keeps the result
        // and calls the listener on the next onResume.
        if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }

    protected final ReactNativeHost getReactNativeHost() {
        return delegate().getReactNativeHost();
    }

    protected final ReactInstanceManager getReactInstanceManager() {
        return delegate().getReactInstanceManager();
    }
}
