/*
 * Hosts one React Native bundle in an AppCompat activity, reading the bundle name from the
 * launching intent's "bundle" extra and finishing at once when it is missing. The XMReactView
 * built in onCreate receives the lifecycle, back-press, activity-result and new-intent events. A
 * permission request stores its listener. The result is wrapped in a callback that runs on the
 * next onResume, not immediately. Subclasses can change how launch parameters are read and which
 * view is created.
 */
package com.ximalaya.reactnative.context;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactBackPressListener;

import javax.annotation.Nullable;

/**
 * react基础Activity
 */
public class ReactActivity extends AppCompatActivity implements PermissionAwareActivity, ReactBackPressListener {
    protected XMReactView reactView;
    private PermissionListener permissionListener;
    @Nullable
    private com.facebook.react.bridge.Callback pendingCallback;

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result means there is no bundle to show, so the view is never created; this is
        // why onDestroy checks reactView for null.
        LaunchParams params = parseLaunchParams();
        if (params == null) {
            finish();
            return;
        }
        reactView = createReactView();
        setContentView(reactView);
        //启动
        reactView.load(this, params.bundleName, this, params.extras);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactView.onHostResume(this);
        // Delivers a permission result captured in onRequestPermissionsResult now that the
        // activity and view are resumed; clearing it makes each result run once.
        if (pendingCallback != null) {
            pendingCallback.invoke();
            pendingCallback = null;
        }
    }

    @Override
    protected void onPause() {
        reactView.onHostPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (reactView != null) {
            reactView.onHostDestroy(this);
        }
        super.onDestroy();
    }

    /**
     * Called when the React side does not consume a back press; it goes straight to the framework
     * handler, so it does not pass through handleBackPressed again.
     */
    @Override
    public void onReactBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The view gets the first chance at a back press; default back navigation happens only
        // when there is no view or the view reports it did not handle it.
        if (reactView == null || !reactView.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (reactView != null) {
            reactView.onActivityResult(this, requestCode, resultCode, intent);
        }
    }

    @Override
    @TargetApi(23)
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // Keeps the listener so the later result can be routed to it; a new request replaces any
        // earlier listener.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 权限结果在下一次 onResume 时再回调
        pendingCallback = new com.facebook.react.bridge.Callback() {
            @Override
            public void invoke(Object... args) {
                // The listener is released only when it returns true; otherwise it stays set for
                // later results.
                if (permissionListener != null && permissionListener.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults)) {
                    permissionListener = null;
                }
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (reactView != null) {
            reactView.onNewIntent(this, intent);
        }
    }

    /**
     * Returns null when there is no intent or its "bundle" extra is null or empty; otherwise it
     * pairs the name with all intent extras, the "bundle" entry included.
     */
    protected LaunchParams parseLaunchParams() {
        Intent intent = getIntent();
        if (intent != null) {
            String bundleName = intent.getStringExtra("bundle");
            if (!TextUtils.isEmpty(bundleName)) {
                return new LaunchParams(bundleName, intent.getExtras());
            }
        }
        return null;
    }

    /**
     * Overridable factory so a subclass can supply a customized view.
     */
    protected XMReactView createReactView() {
        return new XMReactView(this);
    }

}
