/*
 * A ReactRootView that loads a named bundle and reports progress, success or failure to a
 * BundleListener. loadBundle maps BundleLoader result codes to load states, and each setState
 * posts message 1 so that renderCurrentState reports the newest state. At state 4, startInstance
 * gives the bundle and a ReactContextCallback to the instance holder. That callback's
 * onBundleReady posts startReactApplication onto the main looper. Timeouts of 3000 ms then wait
 * for onApplicationRunning and after that for onBusinessFinished; a missed timeout or an error
 * releases the holder and calls onLoadFailed. Activity lifecycle calls are forwarded to the
 * holder's ReactInstanceManager until onHostDestroy clears the holder.
 */
package com.ximalaya.reactnative.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.MultiBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.ximalaya.reactnative.BundleListener;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.BundleLoader;
import com.ximalaya.reactnative.context.ReflectiveContextWrapper;
import com.ximalaya.reactnative.error.ReactExceptionHandler.ErrorListener;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.reactnative.stats.BundleLandedReporter;
import com.ximalaya.reactnative.stats.LoadTimer;
import com.ximalaya.reactnative.utils.ErrorReporter;
import com.ximalaya.reactnative.utils.Logger2;
import com.ximalaya.reactnative.utils.MessageHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * view for React App
 * <p>
 * Load states: 0 not loaded, 1-4 loading, 5 business finished, negative values are failures.
 * Handler messages: 1 state changed, 2 runApplication timeout, 3 error, 4 warm up, 5 renderApplication timeout.
 */
public class XMReactRootView extends ReactRootView implements DefaultHardwareBackBtnHandler, ErrorListener,
        MessageHandler.MessageCallback {
    /**
     * One handler carries every state, timeout and warm-up message. Because of that,
     * cancelPendingMessages drops all of them in a single call.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * setState, onError and startReactApplication write this field, and attachAndLoad,
     * handleBackPressed, onBusinessFinished and the handler read it. volatile makes each write
     * visible to readers on other threads.
     */
    @LoadState
    private volatile int loadState = 0;

    private ReactInstanceHolder instanceHolder;
    private BundleListener loadCallback;

    private Bundle2 rnBundle;
    private Bundle launchOptions;

    private BundleLandedReporter errorReporter;
    private LoadTimer loadTimer;

    /**
     * Only onApplicationRunning sets this, and nothing resets it. The message 2 timeout checks it.
     */
    private boolean applicationRunning;
    private ReactBackPressListener backPressListener;

    /**
     * @param context host
     * @param instanceHolder holder of the React instance used by this view
     */
    public XMReactRootView(Context context, ReactInstanceHolder instanceHolder) {
        super(context);
        this.instanceHolder = instanceHolder;
        Logger2.log("---XMReactRootView---" + instanceHolder);
        // The holder is dereferenced here, so the constructor needs a non-null holder. It becomes
        // null later only through releaseHolder or onHostDestroy.
        instanceHolder.setErrorListener(this);
        // The reporter and timer must exist before attachAndLoad, which calls setBundleName
        // straight away.
        initManagers();
    }

    @Override
    public void onAttachedToReactInstance() {
        super.onAttachedToReactInstance();
    }

    /**
     * 关联React Activity
     * 加载并启动React应用
     *
     * @param activity ReactXM 界面
     * @param business Bundle Name
     * @param loadCallback 生命周期回调
     * @param backPressListener 返回按键监听
     * @param launchOptions Bundle数据
     */
    @MainThread
    public void attachAndLoad(@NonNull Activity activity, String business, BundleListener loadCallback, ReactBackPressListener backPressListener, Bundle launchOptions) {
        Context context = getContext();
        if (context instanceof ReflectiveContextWrapper) {
            ((ReflectiveContextWrapper) context).replaceBaseContext(activity);
        }
        this.loadCallback = loadCallback;
        this.backPressListener = backPressListener;
        errorReporter.setBundleName(business);
        // After a release or destroy, a fresh holder for this business is acquired and registered
        // for errors again.
        if (instanceHolder == null) {
            instanceHolder = ReactInstanceHub.getInstance().acquireBundle(business);
            instanceHolder.setErrorListener(this);
        } else {
            Bundle2 bundle = instanceHolder.getBundle();
            // A preloaded holder for a different bundle fails at once. For example, a holder
            // preloaded with "home" and asked for "live" calls onLoadFailed and returns before
            // onHostResume. A holder with no bundle yet passes.
            if (bundle != null && !business.equals(bundle.getBundleName())) {
                Logger2.log("the preloaded bundleName is: " + bundle.getBundleName() + ", but the load bundleName is: " + business);
                loadCallback.onLoadFailed();
                return;
            }
        }
        instanceHolder.getReactInstanceManager().onHostResume(activity, this);
        // Attaching again during a load only reports the current progress rather than starting a
        // second load. State 5 reports finished, and any negative state reports failed.
        switch (loadState) {
            case 0:
                loadBundle(business, launchOptions);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                loadCallback.onProgress(loadState);
                break;
            case 5:
                loadCallback.onLoadFinished();
                break;
            default:
                Logger2.log("loadState: " + loadState);
                loadCallback.onLoadFailed();
        }
    }

    /**
     * start app
     * @param reactInstanceManager React instance to run the app in
     * @param appKey entry point
     * @param appProperties initial properties of the app
     */
    @Override
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String appKey, @Nullable Bundle appProperties) {
        Logger2.log("---startReactApplication---");
        if (instanceHolder == null) {
            if (loadCallback != null) {
                Logger2.log("reactInstanceHolder is null");
                loadCallback.onLoadFailed();
            }
            return;
        }
        Bundle2 rnBundle = instanceHolder.getBundle();
        if (rnBundle != null) {
            errorReporter.setBundleVersion(rnBundle.getVersion());
        }

        // Pending timeouts are replaced by a fresh 3000 ms runApplication timeout. If
        // onApplicationRunning does not arrive in time, message 2 releases the holder and fails
        // the load.
        handler.removeMessages(2);
        handler.removeMessages(5);
        handler.sendEmptyMessageDelayed(2, 3000);
        try {
            // Properties that a React bundle cannot carry are filtered out of appProperties first.
            super.startReactApplication(reactInstanceManager, appKey, sanitizeBundle(appProperties));
        } catch (Exception e) {
            // The report gets bundle name and version only when the holder has a bundle; otherwise
            // params stays null.
            HashMap<String, Object> params = null;
            if (rnBundle != null) {
                params = new HashMap<>();
                params.put("bundle", rnBundle.getBundleName());
                params.put("version", rnBundle.getVersion());
            }
            ErrorReporter.report("loadBundleException", e, params);

            loadState = -7;
            errorReporter.setErrorFramework(true);
            errorReporter.reportError(e.getMessage());
            // The failure goes through onError, so it reaches the listener as message 3 like any
            // other error.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable cause) {
        loadState = -7;
        // The message is obtained before the queue is cleared, so it survives the clearing. Queued
        // timeouts or state renders are dropped, and the error is the one failure reported.
        Message message = handler.obtainMessage();
        // remove pending message manually
        cancelPendingMessages();
        message.what = 3;
        message.obj = cause;
        handler.sendMessage(message);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (instanceHolder == null) {
            return;
        }
        // The current ReactContext is null until the instance has built one. Until then the result
        // is dropped.
        ReactContext context = instanceHolder.getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            context.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (instanceHolder == null) {
            return;
        }
        ReactContext context = instanceHolder.getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            context.onNewIntent(activity, intent);
        }
    }

    public void onHostResume(Activity activity) {
        if (instanceHolder == null) {
            return;
        }
        instanceHolder.getReactInstanceManager().onHostResume(activity, this);
    }

    public void onHostPause(Activity activity) {
        if (instanceHolder == null) {
            return;
        }
        instanceHolder.getReactInstanceManager().onHostPause(activity);
    }

    public void onHostDestroy(Activity activity) {
        // Pending messages are cancelled first, so no timeout or render fires after destroy.
        cancelPendingMessages();
        if (instanceHolder != null) {
            instanceHolder.getReactInstanceManager().onHostDestroy(activity);
            // Here the holder is recycled back to the hub, whereas releaseHolder on failures asks
            // the hub to destroy it.
            ReactInstanceHub.getInstance().recycleInstance(instanceHolder);
            unmountReactApplication();
        }
        backPressListener = null;
        // With these fields cleared, the later lifecycle calls return early at their null checks,
        // and attachAndLoad acquires a new holder.
        instanceHolder = null;
        loadCallback = null;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        if (backPressListener != null) {
            backPressListener.onReactBackPressed();
        }
    }

    // 处理返回事件
    public boolean handleBackPressed() {
        // React handles back presses only once the business has finished (state 5). Returning
        // false leaves the press to the caller.
        if (instanceHolder == null || loadState != 5) {
            return false;
        }
        instanceHolder.getReactInstanceManager().onBackPressed();
        return true;
    }


    // 获取和加载Bundle，会同时创建并启动RN实例
    public final void loadBundle(String business, Bundle launchOptions) {
        // State 1 is set before the loader starts, so the first report is progress 1.
        setState(1);
        this.launchOptions = launchOptions;
        new BundleLoader().load(business, new BundleLoader.LoaderCallback() {
            @Override
            public void onResult(Bundle2 bundle, int code, int progress, long current, long totalBytes) {
                // Codes 1 and 32768 deliver a bundle and lead to state 4. Codes 2 and 16384 give
                // state 2, codes 4 and 512 give state 3, and failure codes map to -1 through -6.
                // Any other code gives -7, and codes other than 1 also mark the load timer as not
                // direct.
                switch (code) {
                    case 1:
                    case 32768:
                        // rnBundle is stored before setState(4) because renderCurrentState reads
                        // it to start the instance.
                        rnBundle = bundle;
                        if (code == 32768) {
                            loadTimer.setDirect(false);
                        }
                        loadTimer.setBundle(bundle);
                        setState(4);
                        break;
                    case 2:
                        setState(2);
                        loadTimer.setDirect(false);
                        break;
                    case 4:
                        setState(3);
                        loadTimer.setDirect(false);
                        break;
                    case 8:
                        setState(-6);
                        break;
                    case 32:
                        setState(-1);
                        break;
                    case 64:
                        setState(-2);
                        break;
                    case 128:
                        setState(-3);
                        break;
                    case 512:
                        setState(3);
                        loadTimer.setDirect(false);
                        break;
                    case 1024:
                        setState(-4);
                        break;
                    case 4096:
                        setState(-5);
                        break;
                    case 16384:
                        setState(2);
                        loadTimer.setDirect(false);
                        break;
                    default:
                        setState(-7);
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // load state changed
            case 1:
                renderCurrentState();
                break;
            // framework is running, warm up instances
            case 4:
                ReactInstanceHub.getInstance().warmUp();
                break;
            // business has not rendered in time
            case 5:
                // This runs 3000 ms after onApplicationRunning; reaching it means
                // onBusinessFinished has not set state 5 by then.
                cancelPendingMessages();
                if (loadState != 5) {
                    releaseHolder();
                    errorReporter.setErrorFramework(true);
                    errorReporter.reportError("renderApplication has not been called");
                    if (loadCallback != null) {
                        Logger2.log("renderApplication has not been called");
                        loadCallback.onLoadFailed();
                    }
                }
                break;
            // error reported
            case 3:
                cancelPendingMessages();
                releaseHolder();
                // A message 3 without a Throwable still cancels pending messages and releases the
                // holder, but it reports nothing and makes no callback.
                if (msg.obj != null && msg.obj instanceof Throwable) {
                    errorReporter.setErrorFramework(true);
                    Throwable throwable = (Throwable) msg.obj;
                    errorReporter.reportError(Log.getStackTraceString(throwable));
                    if (loadCallback != null) {
                        Logger2.log(Log.getStackTraceString(throwable));
                        loadCallback.onLoadFailed();
                    }
                }
                break;
            // application has not run in time
            case 2:
                cancelPendingMessages();

                // onApplicationRunning normally removes this message, so the flag guards against a
                // message that was already being handled.
                if (!applicationRunning) {
                    releaseHolder();
                    errorReporter.setErrorFramework(true);
                    errorReporter.reportError("runApplication has not been called");
                    if (loadCallback != null) {
                        Logger2.log("runApplication has not been called");
                        loadCallback.onLoadFailed();
                    }
                }
                break;
        }
    }

    public void setStartTime(long startTime) {
        loadTimer.setStartTime(startTime);
    }

    public void onBusinessFinished() {
        Logger2.log("---onBusinessFinished---");
        // A failed load stays failed; a late finish signal does not overwrite a negative state.
        if (loadState < 0) {
            return;
        }
        // The state and timing are recorded even without a holder, but the success report needs
        // one.
        setState(5);
        loadTimer.markRunLoop();
        if (instanceHolder == null) {
            return;
        }
        errorReporter.reportSuccess();
    }

    public void reportError(String errorMsg) {
        errorReporter.reportError(errorMsg);
    }


    public Bundle2 getRNBundle() {
        return rnBundle;
    }

    public void onApplicationRunning() {
        Logger2.log("---onApplicationRunning---");
        applicationRunning = true;
        handler.removeMessages(2);
        handler.removeMessages(5);
        //保存框架加载完成时间
        loadTimer.markFrameworkDone();
        // Message 4 warms up instances, and the 3000 ms message 5 timeout starts waiting for
        // onBusinessFinished.
        handler.sendEmptyMessage(4);
        handler.sendEmptyMessageDelayed(5, 3000);
    }

    private void setState(@LoadState int state) {
        this.loadState = state;
        // Removing the pending render merges rapid changes. For example, setState(2) followed by
        // setState(3) before the handler runs gives only onProgress(3), since renderCurrentState
        // reads loadState when it runs.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    private void renderCurrentState() {
        // Without a callback nothing is reported, but loadState keeps the value, so a later
        // attachAndLoad reports it.
        if (loadCallback != null) {
            switch (loadState) {
                case 1:
                case 2:
                case 3:
                case 4:
                    loadCallback.onProgress(loadState);
                    if (loadState == 4) {
                        // State 4 reports progress and also hands the bundle to the instance; this
                        // is the only place the instance starts.
                        startInstance(rnBundle, launchOptions);
                    }
                    break;
                case 5:
                    handler.removeMessages(2);
                    handler.removeMessages(5);
                    loadCallback.onLoadFinished();
                    break;
                default:
                    // A failure clears both timeouts, so only this onLoadFailed is reported.
                    handler.removeMessages(2);
                    handler.removeMessages(5);
                    errorReporter.setErrorFramework(true);
                    errorReporter.reportError(getErrorMessage(loadState));
                    Logger2.log(getErrorMessage(loadState));
                    loadCallback.onLoadFailed();
            }
        }
    }

    private void initManagers() {
        loadTimer = new LoadTimer();
        errorReporter = new BundleLandedReporter();
    }

    private void startInstance(Bundle2 rnBundle, Bundle launchOptions) {
        if (instanceHolder != null) {
            // The bundle is set before the listener because onBundleReady reads holder.getBundle()
            // for the app key. With no holder, nothing starts and nothing fails here.
            instanceHolder.setBundle(rnBundle);
            Logger2.log("---ReactInstanceManager---" + instanceHolder.getReactInstanceManager());
            instanceHolder.setBridgeListener(new ReactContextCallback(this, launchOptions));
        }
    }

    private void releaseHolder() {
        // The hub gets the holder back for destruction, and clearing the field makes later
        // lifecycle calls skip it.
        ReactInstanceHub.getInstance().destroyInstance(instanceHolder);
        instanceHolder = null;
    }

    private void cancelPendingMessages() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Bundle sanitizeBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Keys are removed from the copy while the original's key set is iterated, and the
        // caller's Bundle is left unchanged.
        Bundle copy = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            Object val = bundle.get(key);
            // Null values, arrays, Strings, Numbers, Booleans, Bundles and Lists are kept, and any
            // other type is dropped. For example, a Parcelable entry is removed while an int[] and
            // a "42" string stay.
            if (val != null && !val.getClass().isArray()
                    && !(val instanceof String)
                    && !(val instanceof Number)
                    && !(val instanceof Boolean)
                    && !(val instanceof Bundle)
                    && !(val instanceof List)
            ) {
                copy.remove(key);
            }
        }
        return copy;
    }

    private String getErrorMessage(@LoadState int code) {
        // Codes -1 through -6 have specific messages; -7 and any other code get the default text.
        switch (code) {
            case -1:
                return "server连接失败";
            case -2:
                return "bundle配置不存在";
            case -3:
                return "config接口获取失败";
            case -4:
                return "bundle下载失败";
            case -5:
                return "bundle安装失败";
            case -6:
                return "入口文件丢失";
            default:
                return "未知错误";
        }
    }

    /**
     * This is a source-only marker with no value check; the allowed values are listed in the class
     * comment.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadState {
    }

    private static class ReactContextCallback implements MultiBundleLoader.Listener {
        /**
         * The view is held weakly, so a listener the holder still keeps does not keep the view
         * reachable.
         */
        private WeakReference<XMReactRootView> viewRef;
        private Bundle bundle;

        public ReactContextCallback(XMReactRootView reactRootView, Bundle bundle) {
            this.viewRef = new WeakReference<>(reactRootView);
            this.bundle = bundle;
        }

        @Override
        public void onBundleReady() {
            // Posting to the main looper runs startReactApplication on the main thread, whatever
            // thread calls onBundleReady.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    XMReactRootView reactRootView = viewRef.get();
                    // If the view has been collected or its holder released, the start is dropped
                    // silently.
                    if (reactRootView == null) {
                        return;
                    }
                    ReactInstanceHolder holder = reactRootView.instanceHolder;
                    if (holder == null) {
                        return;
                    }
                    ReactInstanceManager instanceManager = holder.getReactInstanceManager();
                    Bundle2 rnBundle = holder.getBundle();

                    String appKey = null;
                    if (rnBundle != null) {
                        appKey = rnBundle.getBundleName();
                    }
                    if (instanceManager != null && appKey != null) {
                        // The bundle name serves as the app key, and the saved launch options
                        // become appProperties.
                        reactRootView.startReactApplication(instanceManager, appKey, bundle);
                    } else {
                        Logger2.log("instanceManager: " + instanceManager + ", bundleName: " + appKey);
                        reactRootView.loadCallback.onLoadFailed();
                    }
                }
            });
        }
    }
}
