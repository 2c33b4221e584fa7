/*
 * Process-wide singleton that builds Flutter views and routing data for the app's Flutter
 * containers and tracks the current activity. init must run before viewProvider, funcProvider or
 * currentActivity, because they all read the static instance; it also registers the singleton for
 * activity lifecycle callbacks and starts Flutter initialization. ViewProvider keeps one view per
 * activity for fragments and ties that view to the first fragment's lifecycle so it is started,
 * resumed, paused, stopped, run and destroyed with it; it also builds fresh views for activities.
 * FuncProvider turns route names and parameter maps into bundles, intents and route URLs, and
 * parses an activity's intent data into a FlutterRouteHolder. SerializableMap carries the
 * parameter map inside a Bundle.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.ximalaya.android.router.Router;
import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.mountains.flutter.FlutterPluginRegistrant;
import com.ximalaya.ting.android.mountains.flutter.interfaces.IPlatform;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterRunArguments;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FlutterProvider implements Application.ActivityLifecycleCallbacks {
    /**
     * Bundle and intent keys: FLUTTER_PAGE holds the route name and PARAMS holds a SerializableMap
     * of route parameters.
     */
    public static final String PARAMS = "xm.params";
    public static final String FLUTTER_PAGE = "xm.route";
    public static final String MESSAGE = "xm.message";
    public static final String FLUTTER_PARENT = "flutterParent";

    private ViewProvider viewProvider;
    private FuncProvider funcProvider;
    /**
     * Set by the start and resume callbacks and cleared only when that same activity stops.
     */
    private Activity currentActivity;
    /**
     * Null until init, and every static accessor dereferences it.
     */
    private static FlutterProvider sInstance;

    private FlutterProvider(IPlatform iPlatform) {
        this.viewProvider = new ViewProvider(iPlatform);
        this.funcProvider = new FuncProvider(iPlatform);
    }

    public static ViewProvider viewProvider() {
        return sInstance.viewProvider;
    }

    public static FuncProvider funcProvider() {
        return sInstance.funcProvider;
    }

    /**
     * Later calls keep the first instance and its platform, but startInitialization runs again on
     * each call.
     */
    public static void init(IPlatform iPlatform) {
        if (sInstance == null) {
            sInstance = new FlutterProvider(iPlatform);
            iPlatform.getApplication().registerActivityLifecycleCallbacks(sInstance);
        }
        FlutterMain.startInitialization(iPlatform.getApplication());
    }

    public static Activity currentActivity() {
        return sInstance.currentActivity;
    }

    public static class ViewProvider {
        /**
         * Keyed by activity, so all fragments of one activity share one view; only the ON_DESTROY
         * observer removes an entry.
         */
        private Map<Activity, XMFlutterView> cacheFlutterView;
        private Map<Activity, Map<FlutterFragment, Bitmap>> cacheFlutterViewBitmaps;
        private final IPlatform iPlatform;

        private ViewProvider(IPlatform iPlatform) {
            this.cacheFlutterView = new HashMap<>();
            this.cacheFlutterViewBitmaps = new HashMap<>();
            this.iPlatform = iPlatform;
        }

        /**
         * Wraps the route name in an arguments bundle under ARG_ROUTE.
         */
        @NonNull
        public FlutterFragment createFragment(String routeName) {
            FlutterFragment flutterFragment = new FlutterFragment();
            Bundle bundle = new Bundle();
            bundle.putString(FlutterFragment.ARG_ROUTE, routeName);
            flutterFragment.setArguments(bundle);
            return flutterFragment;
        }

        public XMFlutterView getCacheFlutterView(Activity key) {
            return cacheFlutterView.get(key);
        }


        /**
         * Returns the activity's cached view, or builds one on the first call for that activity.
         * The first build reads FLUTTER_PAGE and PARAMS from the bundle, sets the initial route,
         * registers plugins and, if a lifecycle is given, attaches an observer that drives the
         * view. Later calls reuse the view and ignore the bundle and lifecycle, and both paths
         * reset alpha to 0.
         */
        public XMFlutterView createFragmentView(Activity key, Lifecycle lifecycle, Bundle bundle) {
            // Blocks until the Flutter startup begun in init has finished, before a native view is
            // created.
            FlutterMain.ensureInitializationComplete(iPlatform.getApplication(), null);
            XMFlutterView flutterView = getCacheFlutterView(key);
            boolean isFirstAdded = false;
            if (flutterView == null) {
                isFirstAdded = true;
            }
            if (isFirstAdded) {
                FlutterNativeView flutterNativeView = new FlutterNativeView(key);
                // Anonymous subclass: the first frame makes the view visible, and onPostResume
                // reports the resumed state over the flutter/lifecycle string channel.
                flutterView = new XMFlutterView(key, null, flutterNativeView) {
                    private final
                    BasicMessageChannel<String> lifecycleMessages = new BasicMessageChannel<>(
                            this, "flutter/lifecycle", StringCodec.INSTANCE);

                    @Override
                    public void onFirstFrame() {
                        super.onFirstFrame();
                        setAlpha(1.0f);
                    }


                    @Override
                    public void onPostResume() {
                        lifecycleMessages.send("AppLifecycleState.resumed");
                    }
                };
                cacheFlutterView.put(key, flutterView);

                String routeName = bundle.getString(FLUTTER_PAGE);
                // A bundle without a PARAMS entry makes this cast yield null and getMap throw a
                // NullPointerException.
                Map<String, Object> params = ((SerializableMap) bundle.getSerializable(PARAMS)).getMap();
                String routeWithParams = RouterCore.getInstance().buildUrl(routeName, params);
                // A null URL leaves Flutter's default initial route in place.
                if (routeWithParams != null) {
                    //容器(flutterView)初始化的默认route
                    flutterView.setInitialRoute(routeWithParams);
                }
                FlutterPluginRegistrant.registerPlugins(flutterView.getPluginRegistry());
                // Copied into an effectively final local so the observer can read it; it is always
                // true here, because this block runs only on a first build.
                boolean finalIsFirstAdded = isFirstAdded;
                if (lifecycle != null) {
                    lifecycle.addObserver(new LifecycleObserver() {
                        // Captured from the cache when the observer is created, so the observer
                        // keeps acting on this view even after the cache entry is removed.
                        XMFlutterView flutterView = cacheFlutterView.get(key);

                        @OnLifecycleEvent(Lifecycle.Event.ON_START)
                        public void onStart() {
                            flutterView.onStart();
                        }

                        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                        public void onResume() {
                            flutterView.onPostResume();
                        }

                        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                        public void onPause() {
                            flutterView.onPause();
                        }

                        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                        public void onStop() {
                            flutterView.onStop();
                        }

                        // Fires with the lifecycle passed in, which for FlutterFragment is the
                        // first fragment's own; the view is destroyed and evicted, so the
                        // activity's next fragment builds a new one.
                        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                        public void onDestroy() {
                            if (flutterView != null) {
                                flutterView.destroy();
                                cacheFlutterView.remove(key);
                            }
                        }

                        // A newly added androidx observer is replayed up to the owner's current
                        // state, so this still runs when it is added in onCreateView. Dart starts
                        // at the main entrypoint of the app bundle, and any exception is printed
                        // and otherwise ignored.
                        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                        public void onCreate() {
                            if (finalIsFirstAdded) {
                                try {
                                    FlutterRunArguments arguments = new FlutterRunArguments();
                                    arguments.bundlePath = FlutterMain.findAppBundlePath(key.getApplicationContext());
                                    arguments.entrypoint = "main";
                                    flutterView.runFromBundle(arguments);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            }
            // Hidden until the overridden onFirstFrame sets alpha back to 1.
            flutterView.setAlpha(0.0f);
            return flutterView;
        }

        /**
         * Builds a new, uncached view on each call; the context must be an Activity, because its
         * intent is parsed for the initial route. No lifecycle observer is attached and
         * runFromBundle is not called here.
         */
        public XMFlutterView createActivityView(@NonNull Context context) {
            FlutterMain.ensureInitializationComplete(iPlatform.getApplication(), null);
            XMFlutterView flutterView = null;

            FlutterNativeView flutterNativeView = new FlutterNativeView(context);
            flutterView = new XMFlutterView(context, null, flutterNativeView) {
                private final
                BasicMessageChannel<String> lifecycleMessages = new BasicMessageChannel<>(
                        this, "flutter/lifecycle", StringCodec.INSTANCE);

                @Override
                public void onFirstFrame() {
                    super.onFirstFrame();
                    setAlpha(1.0f);
                }

            };
            FuncProvider funcProvider = FlutterProvider.funcProvider();
            Activity activity = (Activity) context;
            FlutterRouteHolder holder = funcProvider.parseIntent(activity.getIntent());
            Uri data = activity.getIntent().getData();
            if (holder != null) {
                //setInitialRoute判空
                flutterView.setInitialRoute(holder.originRoute);
            }
            FlutterPluginRegistrant.registerPlugins(flutterView.getPluginRegistry());

            flutterView.setAlpha(0.0f);
            return flutterView;
        }

    }

    public static class FuncProvider {
        private static final String STREAM = "com.ximalaya.qunfeng/stream";
        private final IPlatform iPlatform;
        private WeakReference<Activity> sRef;
        private Handler sHandler = new Handler(Looper.getMainLooper());

        public FuncProvider(IPlatform iPlatform) {
            this.iPlatform = iPlatform;
        }

        /**
         * Held weakly so the provider does not keep the activity alive; firstActivity returns null
         * once it is collected and throws if this was never called.
         */
        public void initFirstActivity(Activity activity) {
            sRef = new WeakReference<>(activity);
        }

        public Activity firstActivity() {
            return sRef.get();
        }

        /**
         * 将Bundle中的参数转换为uri 以flutterFragment funcProvider().resolveBundleToUri(bundle) {...} 调用
         *
         * @param bundle
         * @return
         */
        public String resolveBundleToUri(Bundle bundle) {
            // Inverse of resolveFlutterFragmentBundle; a bundle without PARAMS fails with a
            // NullPointerException at getMap.
            String routeName = bundle.getString(FlutterProvider.FLUTTER_PAGE);
            Map<String, Object> params = ((SerializableMap) bundle.getSerializable(FlutterProvider.PARAMS)).getMap();
            String routeWithParams = RouterCore.getInstance().buildUrl(routeName, params);
            return routeWithParams;
        }

        /**
         * 将flutterFragment 和params 转为Bundle 已flutterFragment funcProvider().resolveFlutterFragmentBundle(flutterPage.toUri(), params) {...} 调用
         *
         * @param flutterPage
         * @param params
         * @return
         */
        public Bundle resolveFlutterFragmentBundle(String flutterPage, Map<String, Object> params) {
            // The map is wrapped rather than copied, so later changes to params show through the
            // bundle until it is serialized.
            Bundle bundle = new Bundle();
            bundle.putString(FLUTTER_PAGE, flutterPage);
            bundle.putSerializable(PARAMS, new SerializableMap(params));
            return bundle;
        }

        @Deprecated
        public Uri parseUri(Uri uri) {
            // For the custom scheme the host is kept as authority and also appended as a
            // FLUTTER_PAGE query parameter; any other URI is returned unchanged.
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if ("qting".equals(scheme)) {
                return uri.buildUpon().authority(host).appendQueryParameter(FLUTTER_PAGE, host).build();
            }
            return uri;
        }

        /**
         * 跳转到flutter页面的native处
         *
         * @param flutterPage
         * @param params
         * @return
         */
        public Intent resolveFlutterPage(String flutterPage, Map<String, Object> params) {
            // The route name is put first, so an entry with the same key in params overrides it;
            // null params leave only the route name.
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put(FlutterProvider.FLUTTER_PAGE, flutterPage);
            if (params != null) {
                paramsMap.putAll(params);
            }
            return Router.createIntent(flutterPage, paramsMap);
        }

        /**
         * 跳转到flutter页面的native处
         *
         * @param flutterPage 带参数flutter的url
         * @return
         */
        public Intent resolveFlutterPage(String flutterPage) {
            return resolveFlutterPage(flutterPage, null);
        }

        /**
         * Returns the host of the activity's intent data, or null when there is no intent or no
         * data.
         */
        public String getRouteName(Activity activity) {
            Intent intent = activity.getIntent();
            String routeName = null;
            if (intent != null) {
                FlutterRouteHolder holder = parseIntent(intent);
                if (holder != null) {
                    routeName = holder.getRouteName();
                }
            }
            return routeName;
        }

        /**
         * Any intent with data yields a holder, but query parameters are collected only for the
         * custom scheme, so other schemes give an empty map. For example, a URI of that scheme
         * with host page and query a=1&b=2 gives route name page, params {a=1, b=2}, and the full
         * URI string as originRoute.
         */
        private FlutterRouteHolder parseIntent(Intent intent) {
            Map<String, Object> map = new HashMap<>();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    String routeName = data.getHost();
                    if ("qting".equals(scheme)) {
                        Set<String> names = data.getQueryParameterNames();
                        if (names != null && names.size() > 0) {
                            for (String s : names) {
                                // getQueryParameter returns the first value of a repeated key, so
                                // later duplicates are dropped.
                                map.put(s, data.getQueryParameter(s));
                            }
                        }
                    }
                    return new FlutterRouteHolder(routeName, map, data.toString());
                }

            }
            return null;
        }

    }

    /**
     * Parsed form of an intent URI: host as routeName, query map as params and the full string as
     * originRoute.
     */
    public static class FlutterRouteHolder {
        private String routeName;
        private Map<String, Object> params;
        private String originRoute;

        public FlutterRouteHolder(String routeName, Map<String, Object> params, String originRoute) {
            this.routeName = routeName;
            this.params = params;
            this.originRoute = originRoute;
        }

        public String getOriginRoute() {
            return originRoute;
        }

        public void setOriginRoute(String originRoute) {
            this.originRoute = originRoute;
        }

        public String getRouteName() {
            return routeName;
        }

        public void setRouteName(String routeName) {
            this.routeName = routeName;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }
    }

    /**
     * Lets a parameter map travel in a Bundle; serializing it needs the map and all its values to
     * be serializable.
     */
    public static class SerializableMap implements Serializable {

        private Map<String, Object> map;

        public SerializableMap(Map<String, Object> map) {
            this.map = map;
        }

        public Map<String, Object> getMap() {
            return map;
        }

        public void setMap(Map<String, Object> map) {
            this.map = map;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Both start and resume set the current activity, so it is recorded as soon as an activity
     * starts.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The previous activity stops after the next one has started; only clear our own entry.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }
}
