/*
 * Hosts a React Native bundle inside a fragment. The bundle name and optional data come from the
 * fragment arguments. initView builds an XMReactView and loads it with that data plus the RN init
 * parameters, and the lifecycle callbacks forward host events to the view. The fragment acts as
 * the permission host for React code: requests go through the fragment, and results reach the
 * React listener on the next resume. The view is registered in ReactFragmentMapper when it is
 * created and removed on destroy, where every field is cleared.
 */
package com.ximalaya.ting.android.mountains.pages.rn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactBackPressListener;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.mountains.pages.rn.utils.ReactFragmentMapper;
import com.ximalaya.ting.android.mountains.utils.RNHelper;

import javax.annotation.Nullable;

public class ReactFragment extends BaseFragment implements PermissionAwareActivity, IScreenHandle {
    private String bundleName;
    private Bundle mBundle;
    private XMReactView mReactView;

    private PermissionListener mPermissionListener;

    @Nullable
    private Callback mPermissionsCallback;

    private ReactBackPressListener mBackPressedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The "bundle" argument names the RN bundle to load, and "data" holds extra values to
            // pass to it.
            this.bundleName = bundle.getString("bundle", null);
            this.mBundle = bundle.getBundle("data");
        }
        // Missing arguments or an empty "bundle" value fail at attach time, before any view is
        // built.
        if (TextUtils.isEmpty(this.bundleName)) {
            throw new RuntimeException("bundleName cannot be null");
        }
        // Back presses go to the host activity only if it implements the listener; otherwise null
        // is passed to load.
        if (context instanceof ReactBackPressListener) {
            this.mBackPressedListener = (ReactBackPressListener) context;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires initView to have run, since mReactView is null before the view is created and
        // after onDestroy.
        mReactView.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return activity.checkPermission(permission, pid, uid);
    }

    @TargetApi(23)
    @Override
    public int checkSelfPermission(String permission) {
        return activity.checkSelfPermission(permission);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        mPermissionListener = listener;
        // Keeps the listener and calls the fragment's own requestPermissions, so the answer
        // returns through onRequestPermissionsResult below.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is wrapped in a callback and held until onResume, so it reaches React after
        // the host has resumed. A newer result replaces one that has not been delivered yet.
        mPermissionsCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                if (mPermissionListener != null &&
                        mPermissionListener.onRequestPermissionsResult(
                                requestCode,
                                permissions,
                                grantResults)) {
                    // The listener is dropped only when it reports the result as handled;
                    // otherwise it stays for later results.
                    mPermissionListener = null;
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        mReactView.onHostResume(getActivity());
        if (mPermissionsCallback != null) {
            // Runs after onHostResume so React sees a resumed host first. Clearing the callback
            // stops the same result from being delivered twice.
            mPermissionsCallback.invoke();
            mPermissionsCallback = null;
        }
    }

    @Override
    public void onPause() {
        // Pause is forwarded to React before super.onPause, the reverse of resume, where super
        // runs first.
        mReactView.onHostPause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mReactView.onHostDestroy(getActivity());
        // Removes the mapping that initView added with addFragment.
        ReactFragmentMapper.getInstance().removeFragment(mReactView);
        mPermissionListener = null;
        mBackPressedListener = null;
        mPermissionsCallback = null;
        mReactView = null;
        super.onDestroy();
    }

    @Override
    protected View initView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        mReactView = new XMReactView(mContext);
        // Permission requests made by React code are routed to this fragment.
        mReactView.setPermissionAwareActivity(this);
        // The mapping is in place before load is called.
        ReactFragmentMapper.getInstance().addFragment(mReactView, this);
        mReactView.load(activity, bundleName, mBackPressedListener, dataSendToRN(mBundle));
        return mReactView;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back handling is delegated to the React view, and its answer is returned to the caller.
        return mReactView.handleBackPressed();
    }

    /**
     * 原生向rn传递数据
     */
    protected Bundle dataSendToRN(Bundle oriBundle) {
        // Works on a copy of the incoming Bundle so the stored arguments are not changed. For
        // example, data {id: 5} is sent as {id: 5, initData: {...}}, while mBundle stays {id: 5}.
        if (oriBundle == null) {
            oriBundle = new Bundle();
        } else {
            oriBundle = new Bundle(oriBundle);
        }
        oriBundle.putBundle("initData", RNHelper.getInitParams(getActivity()));
        return oriBundle;
    }

    @Override
    public View getRootView() {
        // Null before initView runs and after onDestroy.
        return mReactView;
    }
}
