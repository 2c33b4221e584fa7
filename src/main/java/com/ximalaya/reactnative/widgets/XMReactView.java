/*
 * Hosts a React Native screen inside a FrameLayout and keeps a tip view (loading, error or
 * content) layered above it. The constructor adds the tip view. load then takes a root view from
 * RootViewCache, inserts it beneath the tip and starts loading with this view as the
 * BundleListener. Load callbacks and the public error and content methods post messages to a
 * MessageHandler; handleMessage switches the tip view, and loadState keeps one error from showing
 * twice. Host lifecycle calls are forwarded to the root view, and onHostDestroy drops the activity
 * and unregisters from ReactViewRegistry.
 */
package com.ximalaya.reactnative.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.ximalaya.reactnative.BundleListener;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.instance.RootViewCache;
import com.ximalaya.reactnative.utils.MessageHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * 使用此View即可加载和展示react-native
 */
public class XMReactView extends FrameLayout implements BundleListener, MessageHandler.MessageCallback, Reloadable {

    /**
     * Source-retained IntDef: lint checks values assigned to loadState against these constants,
     * and nothing is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LoadState.INITED, LoadState.LOADING, LoadState.FINISH, LoadState.ERROR})
    public @interface LoadState {
        int INITED = 0;
        int LOADING = 1;
        int FINISH = 2;
        int ERROR = -1;

    }

    /**
     * Message.what codes handled by handleMessage; MSG_ERROR messages carry their text under the
     * "msg" key of the data Bundle.
     */
    private static final int MSG_LOADING = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_ERROR = 3;
    protected TipView2 tipView;
    private String moduleName;
    private Activity activity;
    private ReactBackPressListener backPressListener;
    /**
     * PermissionAwareActivity 的弱引用
     */
    private WeakReference<PermissionAwareActivity> permissionAwareActivityRef;
    private Bundle launchOptions;
    private XMReactRootView rootView;
    /**
     * Routes queued messages back to handleMessage through the MessageCallback this view
     * implements.
     */
    private MessageHandler handler = new MessageHandler(this);
    @LoadState
    private int loadState = LoadState.INITED;
    /**
     * Set once in init and handed to each root view in load, so a reload reports the construction
     * time again, not the reload time.
     */
    private long startTime;


    public XMReactView(@NonNull Context context) {
        super(context);
        init();
    }

    public TipView2 getTipView() {
        return tipView;
    }

    /**
     * 生成默认{@link TipView2}，子类可以重写此方法来自定义{@link TipView2}
     *
     * @return TipView
     */
    protected TipView2 createTipView() {
        // Runs from init during construction, so an override executes before its own subclass
        // fields are initialized. A null result, or a tip with no view, leaves no overlay.
        return new DefaultTipView(getContext(), this);
    }

    /**
     * Must run before onContentReady or onLoadError, which use rootView without a null check.
     * Registering again here only replaces the registry placeholder.
     */
    public void load(@NonNull Activity activity, String moduleName, ReactBackPressListener backPressListener, Bundle launchOptions) {
        loadState = LoadState.LOADING;
        if (tipView != null) {
            tipView.showLoading();
        }
        this.activity = activity;
        this.moduleName = moduleName;
        this.backPressListener = backPressListener;
        this.launchOptions = launchOptions;
        ReactViewRegistry.getInstance().register(this);

        // Each call, including the one made by reload, takes a root view from RootViewCache for
        // this activity and module.
        rootView = RootViewCache.getInstance().getRootView(activity, moduleName);
        rootView.setStartTime(startTime);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 puts the root view under the tip view added in init, so the tip stays on top.
        addView(rootView, 0, lp);
        rootView.attachAndLoad(activity, moduleName, this, backPressListener, launchOptions);
    }

    @Override
    public void onProgress(int progress) {
        // Every progress tick resets the state to LOADING, whatever its value, so a later
        // MSG_ERROR can show an error again.
        loadState = LoadState.LOADING;
        showLoading();
    }

    @Override
    public void onLoadFinished() {
        // Only records FINISH; the tip switches to content when onContentReady posts MSG_FINISH.
        loadState = LoadState.FINISH;
    }

    @Override
    public final void onLoadFailed() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_ERROR;
        Bundle bundle = new Bundle();
        bundle.putString("msg", getContext().getString(R.string.xm_rn_error_default));
        msg.setData(bundle);
        // Dropping any still-queued error first leaves only the newest one pending. For example,
        // two failures before the queue runs produce a single showError call.
        handler.removeMessages(MSG_ERROR);
        handler.sendMessage(msg);
    }

    @Override
    public void reload() {
        // Tears down the current root view using the stored activity, then repeats load with the
        // last arguments. onHostDestroy nulls the activity and listener, so this is valid only
        // between load and host destroy.
        detachRootView();
        loadState = LoadState.INITED;
        load(activity, moduleName, backPressListener, launchOptions);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOADING:
                if (tipView != null) {
                    tipView.showLoading();
                }
                break;
            case MSG_FINISH:
                if (tipView != null) {
                    tipView.showContent();
                }
                break;
            case MSG_ERROR:
                // Shows each error once. A second MSG_ERROR while still in ERROR is dropped until
                // load or onProgress moves the state back to LOADING.
                if (loadState != LoadState.ERROR) {
                    loadState = LoadState.ERROR;
                    String preErrorMsg = msg.getData().getString("msg");
                    showErrorTip(preErrorMsg);
                }

                break;
        }
    }

    public void showErrorTip(String msg) {
        if (tipView != null) {
            tipView.showError(msg);
        }
    }

    public void showLoading() {
        handler.sendEmptyMessage(MSG_LOADING);
    }

    /**
     * MSG_FINISH never touches loadState; only onLoadFinished records FINISH.
     */
    public void onContentReady() {
        handler.sendEmptyMessage(MSG_FINISH);
        rootView.onBusinessFinished();
    }

    public void onLoadError(String msg) {
        Message message = handler.obtainMessage();
        message.what = MSG_ERROR;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        handler.removeMessages(MSG_ERROR);
        handler.sendMessage(message);
        // Unlike onLoadFailed, this uses the caller's text and also reports it through the root
        // view.
        rootView.reportError(msg);
    }

    /**
     * Null before load, without an instance manager, or before that manager has created its
     * context. ReactViewRegistry.findByContext matches views on this value.
     */
    public ReactContext getReactApplicationContext() {
        if (rootView != null) {
            ReactInstanceManager reactInstanceManager = rootView.getReactInstanceManager();
            if (reactInstanceManager != null) {
                return reactInstanceManager.getCurrentReactContext();
            }
        }
        return null;
    }

    public boolean handleBackPressed() {
        if (rootView != null) {
            return this.rootView.handleBackPressed();
        }
        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (rootView != null) {
            this.rootView.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (this.rootView != null) {
            this.rootView.onNewIntent(activity, intent);
        }

    }

    public void onApplicationRunning() {
        if (rootView != null) {
            this.rootView.onApplicationRunning();
        }
    }

    public Bundle2 getLoadedBundle() {
        return rootView != null ? rootView.getRNBundle() : null;
    }

    public void onHostResume(Activity activity) {
        if (rootView != null) {
            this.rootView.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (rootView != null) {
            this.rootView.onHostPause(activity);
        }

    }

    public void onHostDestroy(Activity activity) {
        if (rootView != null) {
            this.rootView.onHostDestroy(activity);
        }

        // The root view itself is kept, so getters such as getLoadedBundle still answer after
        // this; only the registry entry and the activity and listener references go.
        ReactViewRegistry.getInstance().unregister(this);
        this.activity = null;
        this.backPressListener = null;
    }

    public PermissionAwareActivity getPermissionAwareActivity() {
        // Both an unset reference and a collected activity yield null. The weak reference keeps
        // this view from holding the activity alive.
        return this.permissionAwareActivityRef == null ? null : this.permissionAwareActivityRef.get();
    }

    public void setPermissionAwareActivity(PermissionAwareActivity permissionAwareActivity) {
        if (permissionAwareActivity == null) {
            this.permissionAwareActivityRef = null;
        } else {
            this.permissionAwareActivityRef = new WeakReference<>(permissionAwareActivity);
        }
    }

    /**
     * Null when no root view exists yet or it has no bundle; getLoadedBundleVersion follows the
     * same rule.
     */
    public String getLoadedBundleName() {
        Bundle2 bundle2 = getLoadedBundle();
        if (bundle2 != null) {
            return bundle2.getBundleName();
        }
        return null;
    }

    public String getLoadedBundleVersion() {
        Bundle2 bundle2 = getLoadedBundle();
        if (bundle2 != null) {
            return bundle2.getVersion();
        }
        return null;
    }

    private void init() {
        startTime = System.currentTimeMillis();
        tipView = createTipView();
        if (tipView != null && tipView.getTipView() != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(tipView.getTipView(), lp);
        }
        ReactViewRegistry.getInstance().register(this);
    }

    private void detachRootView() {
        if (rootView != null) {
            // The view leaves the hierarchy before the root view is paused and destroyed. rootView
            // keeps pointing at the old view until load replaces it.
            removeView(rootView);
            rootView.onHostPause(activity);
            rootView.onHostDestroy(activity);
        }
    }
}
