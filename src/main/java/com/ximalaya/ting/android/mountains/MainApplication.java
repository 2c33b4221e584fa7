/*
 * Starts the app's libraries when the process starts and keeps the most recently resumed activity
 * in a static weak reference, which FireworkManager reads through getTopActivity. onCreate sets
 * the static instance first, then initialises images, routing, encryption, device grading,
 * tracing, the pop-up manager, the configuration center, the hybrid container and its JS SDK,
 * route interceptors and Flutter. initPlatform is synchronized and guarded by the volatile mInit,
 * so its body completes at most once even when threads race. isInit reads the flag without taking
 * the lock.
 */
package com.ximalaya.ting.android.mountains;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactPackage;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.ximalaya.android.platform.PlatformAPI;
import com.ximalaya.android.platform.PlatformConfig;
import com.ximalaya.android.router.Router;
import com.ximalaya.ting.android.configurecenter.ConfigureCenter;
import com.ximalaya.ting.android.configurecenter.exception.NoCreateSignatureException;
import com.ximalaya.ting.android.detect.PhoneGrade;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.firework.FireworkAgent;
import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.mountains.common.firework.FireworkManager;
import com.ximalaya.ting.android.mountains.common.firework.RequestPFactory;
import com.ximalaya.reactnative.ReactNativeConfig;
import com.ximalaya.ting.android.hybridview.HybridAPI;
import com.ximalaya.ting.android.hybridview.JsSdkCoreManager;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.common.configurecenter.CConstants;
import com.ximalaya.ting.android.mountains.common.configurecenter.CreateSignatureFactory;
import com.ximalaya.ting.android.mountains.common.trace.XmTrace;
import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;
import com.ximalaya.ting.android.mountains.flutter.interfaces.IPlatform;
import com.ximalaya.ting.android.mountains.pages.hybrid.MountainsInitProviderOrActionsHelper;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.JsSdkNetworkAdapter;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.XmInitSdkProviderOrActions;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordPlugin;
import com.ximalaya.ting.android.mountains.pages.player.FakePlayerActivity;
import com.ximalaya.ting.android.mountains.pages.router.OpenLinkInterceptor;
import com.ximalaya.ting.android.mountains.rn.QFReactPackage;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.widgets.floatView.FloatViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app: registers the router at start-up; initPlatform() starts the platform once the login
 * parameters are stored, after which the app counts as initialised.
 */
public class MainApplication extends Application implements IPlatform {

    /**
     * This is null until onCreate runs. Content providers, which Android creates before
     * Application.onCreate, see null here.
     */
    private static MainApplication sInstance;
    /**
     * The weak reference keeps this static from holding a finished activity alive. It starts out
     * empty, so getTopActivity returns null rather than throwing before the first resume.
     */
    private static WeakReference<Activity> sTopActivity = new WeakReference<>(null);

    /**
     * The flag is written under the initPlatform lock but read by isInit without it; volatile
     * makes the write visible to those readers.
     */
    private volatile boolean mInit;

    public static MainApplication getInstance() {
        return sInstance;
    }

    /**
     * The last resumed activity that is still alive, or null.
     */
    public static Activity getTopActivity() {
        // This is null before any resume, after the top activity is destroyed, or once it has been
        // garbage collected.
        return sTopActivity.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the initialisers below, so code they run can already call
        // getInstance.
        sInstance = this;
        AudioRecordPlugin.putUnExceptRecord(this);
        FloatViewManager.attachApplication(this);
        Fresco.initialize(this);
        Router.registerPackage(this);
        EncryptUtil.getInstance(this).init(this);
        PhoneGrade.getInstance().init(this, null);
        XmTrace.init(this);
        // The pop-up manager gets this app's policy (FireworkManager), its request parameters
        // (RequestPFactory) and app id 7.
        FireworkApi.getInstance().init(this, new FireworkManager(), new RequestPFactory(this), FireworkManager.APP_ID);
        FireworkApi.getInstance().syncNativeDialog();
        ConfigureCenter.getInstance().init(this, new CreateSignatureFactory(this));
        try {
            // update can declare NoCreateSignatureException; the factory was handed to init on the
            // line above.
            ConfigureCenter.getInstance().update(this, CConstants.ALL_GROUPS);
        } catch (NoCreateSignatureException ignored) {
            // not thrown: the signature factory was just handed in
        }
        HybridAPI.init(this, MountainsInitProviderOrActionsHelper.class);
        // This adapter supplies the asset path that JsSdkUtil.injectJavascript reads the SDK
        // script from.
        JsSdkCoreManager.getInstance().init(this, XmInitSdkProviderOrActions.class, new JsSdkNetworkAdapter());
        // OpenLinkInterceptor is the only interceptor registered here.
        Router.registerInterceptors(Collections.singletonList(new OpenLinkInterceptor()));
        FlutterProvider.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume replaces the reference, so the last resumed activity stays "top"
                // even after it pauses.
                sTopActivity = new WeakReference<>(activity);
                FireworkAgent.onActivityResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The reference is cleared only when the destroyed activity is the current top;
                // destroying an older activity leaves it.
                if (sTopActivity.get() == activity) {
                    sTopActivity = new WeakReference<>(null);
                }
            }
        });
    }

    @Override
    public boolean isDebug() {
        // The value is read from the installed manifest flags at runtime, so it is true for any
        // debuggable build.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public Application getApplication() {
        return this;
    }

    public boolean isInit() {
        return mInit;
    }

    /**
     * Starts the platform with the stored login parameters; called once they are stored, possibly
     * off the main thread. Later calls do nothing.
     */
    public synchronized void initPlatform() {
        // Repeat calls return here; synchronized stops two threads from both passing this check
        // before mInit is set.
        if (mInit) {
            return;
        }
        // This is null when the package carries no channel info, in which case an empty channel
        // string is passed below.
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(this);
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new QFReactPackage());
        PlatformAPI.init(new PlatformConfig.Builder(this)
                .appKey(LoginParamsHelper.getAppKey(this))
                .openSdkSecret(LoginParamsHelper.getAppSecret(this))
                .testEnv(Environment.isTest())
                .httpConfig(ServiceManager.httpConfig(this))
                .rnConfig(new ReactNativeConfig.Builder(this, channelInfo == null ? "" : channelInfo.getChannel(), "rn")
                        .setPackages(packages).build())
                .build());
        // The flag is set only after PlatformAPI.init returns, so if that throws, mInit stays
        // false and a later call tries again.
        mInit = true;
    }

    /**
     * Creates the player overlay, which follows the resumed activities from then on.
     */
    public void initPlayerView() {
        FakePlayerActivity.createFakePlayerViewAndAttach();
    }

    public void addActivityLifeCycleCallback(ActivityLifecycleCallbacks callback) {
        registerActivityLifecycleCallbacks(callback);
    }
}
