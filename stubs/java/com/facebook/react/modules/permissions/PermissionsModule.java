/* Stand-in for React Native's Java surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.modules.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.SparseArray;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;

/** "PermissionsAndroid": results are "granted", "denied" or "never_ask_again". */
public class PermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {
    private static final String GRANTED = "granted";
    private static final String DENIED = "denied";
    private static final String NEVER_ASK_AGAIN = "never_ask_again";

    private final SparseArray<Request> requests = new SparseArray<>();
    private int requestCode = 0;

    private interface Request {
        void onResult(String[] permissions, int[] grantResults, PermissionAwareActivity activity);
    }

    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PermissionsAndroid";
    }

    private boolean isGranted(String permission) {
        Context context = getReactApplicationContext().getBaseContext();
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        promise.resolve(isGranted(permission));
    }

    @ReactMethod
    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        // This stub has no case for Android before 6.0, where React Native resolves false without
        // asking the activity.
        try {
            promise.resolve(getPermissionAwareActivity().shouldShowRequestPermissionRationale(permission));
        } catch (IllegalStateException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void requestPermission(final String permission, final Promise promise) {
        if (isGranted(permission)) {
            promise.resolve(GRANTED);
            return;
        }
        // Before Android 6.0 React Native resolves granted or denied here without a prompt; this
        // stub always prompts.
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            requests.put(requestCode, new Request() {
                @Override
                public void onResult(String[] permissions, int[] grantResults, PermissionAwareActivity activity) {
                    promise.resolve(resultOf(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED,
                            permission, activity));
                }
            });
            activity.requestPermissions(new String[]{permission}, requestCode++, this);
        } catch (IllegalStateException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void requestMultiplePermissions(ReadableArray permissions, final Promise promise) {
        final WritableMap result = Arguments.createMap();
        final ArrayList<String> toRequest = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.getString(i);
            if (isGranted(permission)) {
                result.putString(permission, GRANTED);
            } else {
                toRequest.add(permission);
            }
        }
        if (toRequest.isEmpty()) {
            promise.resolve(result);
            return;
        }
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            requests.put(requestCode, new Request() {
                @Override
                public void onResult(String[] asked, int[] grantResults, PermissionAwareActivity activity) {
                    for (int j = 0; j < toRequest.size(); j++) {
                        int grant = j < grantResults.length ? grantResults[j] : PackageManager.PERMISSION_DENIED;
                        result.putString(toRequest.get(j), resultOf(grant, toRequest.get(j), activity));
                    }
                    promise.resolve(result);
                }
            });
            activity.requestPermissions(toRequest.toArray(new String[0]), requestCode++, this);
        } catch (IllegalStateException e) {
            promise.reject(e);
        }
    }

    private static String resultOf(int grant, String permission, PermissionAwareActivity activity) {
        if (grant == PackageManager.PERMISSION_GRANTED) {
            return GRANTED;
        }
        return activity.shouldShowRequestPermissionRationale(permission) ? DENIED : NEVER_ASK_AGAIN;
    }

    @Override
    public boolean onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        Request request = requests.get(code);
        // Unlike React Native, which fails on a code it has no callback for, an unknown code
        // returns false here.
        if (request == null) {
            return false;
        }
        requests.remove(code);
        request.onResult(permissions, grantResults, getPermissionAwareActivity());
        return requests.size() == 0;
    }

    protected PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't"
                    + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }
}
