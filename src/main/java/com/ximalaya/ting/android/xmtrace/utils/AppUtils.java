/*
 * Keeps a process-wide count of started activities and a weak reference to the activity most
 * recently created, started or resumed. Both are fed by lifecycle callbacks that init registers
 * once per Application. When the count goes from 0 to 1, every listener gets onForeground; when it
 * goes from 1 to 0, every listener gets onBackground. registerAppStatusChangedListener calls init
 * first, so listeners can be added with any Context.
 */
package com.ximalaya.ting.android.xmtrace.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tracks the started activities of the process and tells listeners when it enters fore/background. */
public class AppUtils {
    /**
     * Weak so a finished activity can be collected; onActivityDestroyed clears it only if it still
     * points at the activity being destroyed.
     */
    private static WeakReference<Activity> topActivity;
    private static int startedCount;
    private static Application registered;
    /**
     * Copy-on-write so a listener can be added while a callback loop is iterating, without a
     * ConcurrentModificationException.
     */
    private static final List<OnAppStatusChangedListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnAppStatusChangedListener {
        void onForeground();

        void onBackground();
    }

    public static synchronized void init(Context context) {
        // Returns early when the application context is not an Application or that Application is
        // already registered, so repeated calls add no second callback that would count each start
        // twice.
        if (!(context.getApplicationContext() instanceof Application) || registered == context.getApplicationContext()) return;
        registered = (Application) context.getApplicationContext();
        startedCount = 0;
        registered.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                topActivity = new WeakReference<>(activity);
                // Post-increment compares the old value, so only the first started activity (0 to
                // 1) signals foreground.
                if (startedCount++ == 0) {
                    for (OnAppStatusChangedListener l : listeners) l.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The >0 guard stops the count from going negative when an activity started before
                // registration stops. For example, init runs while one activity is visible and
                // then that activity stops: the count stays 0 and no background event fires.
                if (startedCount > 0 && --startedCount == 0) {
                    for (OnAppStatusChangedListener l : listeners) l.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (topActivity != null && topActivity.get() == activity) topActivity = null;
            }
        });
    }

    public static void registerAppStatusChangedListener(Context context, OnAppStatusChangedListener listener) {
        init(context);
        if (listener != null) listeners.add(listener);
    }

    public static Activity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }

    public static boolean isAppForeground() {
        return startedCount > 0;
    }
}
