/*
 * Keeps one app-wide lifecycle listener that counts live activities (creations minus destructions)
 * and forwards resume, pause and destroy events to the callback mapped to that activity. When a
 * creation finds the count at zero, server bundles are refreshed. When a destruction brings the
 * count back to zero, the bundle cache, React instances, pending statistics and Fresco memory
 * caches are cleared or flushed. The count is clamped at zero before creations and after
 * destructions, so a surplus destroy event cannot leave it negative.
 */
package com.ximalaya.reactnative.services;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.reactnative.services.statistics.StatisticsManager;

import java.util.WeakHashMap;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys mean an activity that is gone but never removed does not stay reachable through
     * this map.
     */
    private WeakHashMap<Activity, ActivityCallback> activityCallbacks = new WeakHashMap<>();
    private int activityCount;

    private ActivityLifecycleMonitor() {

    }

    private static class ActivityLifecycleMonitorHolder {

        private static final ActivityLifecycleMonitor INSTANCE = new ActivityLifecycleMonitor();
    }

    public static ActivityLifecycleMonitor getInstance() {

        return ActivityLifecycleMonitorHolder.INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


        // The clamp undoes any negative drift; with 0 live activities this creation is the first
        // one, so the server bundle refresh runs.
        activityCount = Math.max(0, activityCount);

        if (activityCount == 0) {

            BundleManager.getInstance().refreshServerBundles();
        }

        activityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {


    }

    @Override
    public void onActivityResumed(Activity activity) {


        ActivityCallback callback = activityCallbacks.get(activity);
        if (callback != null) callback.onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {


        ActivityCallback callback = activityCallbacks.get(activity);
        if (callback != null) callback.onPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {


    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {


    }

    @Override
    public void onActivityDestroyed(Activity activity) {


        // Uses remove rather than get, so the entry is dropped with the activity and its destroy
        // callback fires once.
        ActivityCallback callback = activityCallbacks.remove(activity);
        if (callback != null) callback.onDestroyed(activity);

        activityCount--;

        // The last live activity is gone (count 1 goes to 0), so shared caches are released and
        // statistics are flushed.
        if (activityCount == 0) {
            BundleManager.getInstance().clearCache();
            ReactInstanceHub.getInstance().trim();
            StatisticsManager.getInstance().flush();
            try {

                // The hasBeenInitialized check avoids asking for the image pipeline before Fresco
                // is set up, and the catch keeps a failure here out of the lifecycle callback.
                if (com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A destroy that arrives with the count already 0 takes it to -1, skips the cleanup above,
        // and is reset to 0 here.
        activityCount = Math.max(0, activityCount);
    }
}
