// Stand-in for the Flutter engine's io.flutter.app.FlutterPluginRegistry (v1 embedding): the
// plug-in registry of a FlutterNativeView, which also hands activity and permission results and
// the view's destruction to the plug-ins' listeners.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike Flutter's registry, this stub takes no new-intent or user-leave-hint listeners.
 */
public class FlutterPluginRegistry implements PluginRegistry,
        PluginRegistry.RequestPermissionsResultListener,
        PluginRegistry.ActivityResultListener,
        PluginRegistry.ViewDestroyListener {

    private final Context mAppContext;
    private final FlutterNativeView mNativeView;
    private Activity mActivity;
    private FlutterView mFlutterView;

    /**
     * Only keys are kept, while Flutter's registry maps each key to the value its plug-in
     * publishes.
     */
    private final Set<String> mPluginKeys = new HashSet<>();
    private final List<RequestPermissionsResultListener> mRequestPermissionsResultListeners = new ArrayList<>();
    private final List<ActivityResultListener> mActivityResultListeners = new ArrayList<>();
    private final List<ViewDestroyListener> mViewDestroyListeners = new ArrayList<>();

    public FlutterPluginRegistry(FlutterNativeView nativeView, Context context) {
        mNativeView = nativeView;
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean hasPlugin(String key) {
        return mPluginKeys.contains(key);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (mPluginKeys.contains(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        mPluginKeys.add(pluginKey);
        return new FlutterRegistrar();
    }

    /**
     * No platform-views controller is attached here or detached below, unlike Flutter's registry.
     */
    public void attach(FlutterView flutterView, Activity activity) {
        mFlutterView = flutterView;
        mActivity = activity;
    }

    public void detach() {
        mFlutterView = null;
        mActivity = null;
    }

    public void destroy() {
        detach();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : new ArrayList<>(mRequestPermissionsResultListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(mActivityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onViewDestroy(FlutterNativeView view) {
        boolean handled = false;
        for (ViewDestroyListener listener : new ArrayList<>(mViewDestroyListeners)) {
            if (listener.onViewDestroy(view)) {
                handled = true;
            }
        }
        return handled;
    }

    private class FlutterRegistrar implements Registrar {

        @Override
        public Activity activity() {
            return mActivity;
        }

        @Override
        public Context context() {
            return mAppContext;
        }

        @Override
        public Context activeContext() {
            return mActivity != null ? mActivity : mAppContext;
        }

        @Override
        public BinaryMessenger messenger() {
            return mNativeView;
        }

        @Override
        public FlutterView view() {
            return mFlutterView;
        }

        @Override
        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            mRequestPermissionsResultListeners.add(listener);
            return this;
        }

        @Override
        public Registrar addActivityResultListener(ActivityResultListener listener) {
            mActivityResultListeners.add(listener);
            return this;
        }

        @Override
        public Registrar addViewDestroyListener(ViewDestroyListener listener) {
            mViewDestroyListeners.add(listener);
            return this;
        }
    }
}
