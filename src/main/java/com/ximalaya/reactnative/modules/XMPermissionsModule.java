/*
 * Replaces the built-in PermissionsAndroid module so that permission requests go to the activity
 * behind the XMReactView bound to this React context, when there is one. Every bridged method and
 * the result callback pass straight through to PermissionsModule. Only getPermissionAwareActivity
 * differs: it tries the view's activity first and otherwise falls back to the default one.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactViewRegistry;

@ReactModule(name = "PermissionsAndroid", canOverrideExistingModule = true)
public class XMPermissionsModule extends PermissionsModule {

    public XMPermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // Keeps the built-in module's name, so JS calls to PermissionsAndroid reach this class.
        return super.getName();
    }

    @Override
    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        super.checkPermission(permission, promise);
    }

    @Override
    @ReactMethod
    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        super.shouldShowRequestPermissionRationale(permission, promise);
    }

    @Override
    @ReactMethod
    public void requestPermission(String permission, Promise promise) {
        super.requestPermission(permission, promise);
    }

    @Override
    @ReactMethod
    public void requestMultiplePermissions(ReadableArray permissions, Promise promise) {
        super.requestMultiplePermissions(permissions, promise);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns whatever the base class decides about the result.
        return super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected PermissionAwareActivity getPermissionAwareActivity() {
        // Example: a view embedded in a host activity supplies that activity, so the dialog and
        // its result go through it. Without a registered view, or when the view returns null, the
        // base lookup is used.
        XMReactView reactView = ReactViewRegistry.getInstance().findByContext(getReactApplicationContext());
        PermissionAwareActivity activity = reactView != null ? reactView.getPermissionAwareActivity() : null;
        return activity == null ? super.getPermissionAwareActivity() : activity;
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Required for this module to take over from the built-in module with the same name.
        return true;
    }
}
