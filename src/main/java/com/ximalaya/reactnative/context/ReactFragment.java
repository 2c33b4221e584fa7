/*
 * Fragment host for a React Native bundle. Its arguments must carry a non-empty "bundle" string,
 * and an optional "data" Bundle goes through transformData before it reaches the view. The
 * XMReactView is created on the first onCreateView and reused when the view hierarchy is
 * recreated, so it is detached from its old parent first. Lifecycle and activity-result events go
 * to the view along with the owning activity, and permission results are deferred to the next
 * onResume. onDestroy notifies the view, then drops the view, host, listener and pending callback.
 */
package com.ximalaya.reactnative.context;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactBackPressListener;

import javax.annotation.Nullable;

/**
 * RN 所在 Fragment，使用方需要指定 bundlename
 */
public class ReactFragment extends Fragment implements PermissionAwareActivity {
    private XMReactView reactView;
    private String bundleName;
    private Bundle extraData;
    private ReactBackPressListener host;
    private PermissionListener permissionListener;
    @Nullable
    private com.facebook.react.bridge.Callback pendingCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs on every attach, so arguments must be set before the fragment is attached; missing
        // arguments or an empty name throw.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundleName = bundle.getString("bundle", null);
            extraData = bundle.getBundle("data");
        }
        if (TextUtils.isEmpty(bundleName)) {
            throw new RuntimeException("bundleName cannot be null");
        }

        // The context becomes the back-press host only if it implements ReactBackPressListener;
        // otherwise host stays null and null is passed to load.
        if (context instanceof ReactBackPressListener) {
            host = (ReactBackPressListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The first call builds and loads the view and registers this fragment as the
        // permission-aware activity, so permission requests come back through this fragment's own
        // callbacks.
        if (reactView == null) {
            reactView = createReactView();
            reactView.setPermissionAwareActivity(this);
            reactView.load(getActivity(), bundleName, host, transformData(extraData));
        } else {
            // 因为会复用 rctView，需要将之前的 remove
            ViewParent parent = reactView.getParent();
            // Returning a view that still has a parent would make the new container's addView
            // fail, so the old parent gives it up first.
            if (parent != null) {
                //noinspection ConstantConditions
                ((ViewGroup) parent).removeView(reactView);
            }
        }
        return reactView;
    }

    @Override
    public void onDestroy() {
        // The view is told about the destroy before the references are cleared, so the destroyed
        // fragment no longer holds the view, listener or callback.
        reactView.onHostDestroy(getActivity());
        host = null;
        permissionListener = null;
        pendingCallback = null;
        reactView = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactView.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void requestPermissions(
            final String[] permissions,
            final int requestCode,
            final PermissionListener listener) {
        // This calls Fragment.requestPermissions, so the result returns to this fragment's
        // onRequestPermissionsResult.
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
                // The listener is cleared only when it returns true.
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
    public void onResume() {
        super.onResume();
        reactView.onHostResume(getActivity());
        // Runs after the view is resumed and is then cleared, so a result is delivered only once.
        if (pendingCallback != null) {
            pendingCallback.invoke();
            pendingCallback = null;
        }
    }

    @Override
    public void onPause() {
        reactView.onHostPause(getActivity());
        super.onPause();
    }

    /**
     * Hook for subclasses; the default view is built from the fragment's context.
     */
    protected XMReactView createReactView() {
        return new XMReactView(getContext());
    }

    /**
     * Default passes the extras through unchanged, which may be null.
     */
    protected Bundle transformData(Bundle extraData) {
        return extraData;
    }

}
