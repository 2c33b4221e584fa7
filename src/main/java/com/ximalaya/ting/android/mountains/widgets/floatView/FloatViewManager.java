/*
 * Keeps one floating view on top of the content area of the app's activities, moving it into each
 * qualifying activity as that activity resumes. Callers first pass in the Application with
 * attachApplication, get a manager for a view through getInstance, and then call
 * registerToLifeCycle so that resume events reach attach. attach and detach take the view out of
 * any old parent before adding it to the activity's android.R.id.content frame, and they report
 * around the move through an optional FloatViewCallback. The static caches are shared by every
 * manager and are matched on the view's class name, so a second view of an already cached class
 * gets the first view's manager.
 */
package com.ximalaya.ting.android.mountains.widgets.floatView;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FloatViewManager implements Application.ActivityLifecycleCallbacks {
    private FloatViewCallback floatViewCallback;
    /**
     * Static so that Utils can reach it too. It must be set through attachApplication before
     * registerToLifeCycle or any Utils method is called; otherwise registration is skipped and the
     * Utils methods throw on the null.
     */
    public static Application application;
    private final View floatView;
    private static FloatViewManager instance;
    /**
     * Holds the last BaseActivity or XmFlutterActivity seen being created or resumed. Nothing in
     * this class clears it, so the no-argument attach targets that activity.
     */
    private Activity currentActivity;
    /**
     * Weak references to each view that led to a new manager. containsFloatView scans this list by
     * class name and skips cleared entries.
     */
    private static List<WeakReference<View>> cacheFloatView = new ArrayList<>();
    /**
     * Maps each such view to its manager. getInstance searches the keys by class name to find the
     * manager to reuse.
     */
    private static HashMap<View, FloatViewManager> cacheInstances = new HashMap<>();

    public void setFloatViewCallback(FloatViewCallback floatViewCallback) {
        this.floatViewCallback = floatViewCallback;
    }

    public interface IFloatView {
        View get(Context context);
    }

    /**
     * Implemented by the float view itself. After each add, attach calls isOpened and then
     * openAction or closeAction, so the view shows its open or closed state again in the new
     * activity.
     */
    public interface IFloatViewInterface {
        /**
         * to judge whether floatView is opened
         */
        boolean isOpened();

        void openAction();

        void closeAction();
    }

    /**
     * The before hooks fire on every attach or detach call, even when nothing then moves. The
     * after hooks fire only once the view was actually added or removed.
     */
    public interface FloatViewCallback {
        void beforeAttach(Activity activity);

        void afterAttach(Activity activity);

        void beforeDetach(Activity activity);

        void afterDetach(Activity activity);
    }


    private FloatViewManager(View floatView) {
        this.floatView = floatView;
    }


    public static void attachApplication(Application application) {
        FloatViewManager.application = application;
    }


    /**
     * Registers this manager for the lifecycle of every activity, and does nothing when
     * attachApplication has not been called yet.
     */
    public void registerToLifeCycle() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }


    /**
     * Matches on class name, not identity. If a view of the same class is already cached, the
     * manager bound to that earlier view is returned and floatView is ignored; for example, two
     * instances of one view class share one manager that moves only the first instance. Otherwise
     * a new manager is created and recorded in both caches and in instance.
     */
    public static FloatViewManager getInstance(View floatView) {
        if (containsFloatView(floatView)) {
            for (View cached : cacheInstances.keySet()) {
                if (cached.getClass().getName().equals(floatView.getClass().getName())) {
                    return cacheInstances.get(cached);
                }
            }
        }
        instance = new FloatViewManager(floatView);
        cacheFloatView.add(new WeakReference<>(floatView));
        cacheInstances.put(floatView, instance);
        return instance;
    }

    private static boolean containsFloatView(View floatView) {
        for (WeakReference<View> item : cacheFloatView) {
            if (item != null && item.get() != null && item.get().getClass().getName().equals(floatView.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * attach floatView to decorView
     */
    public void attach() {
        // Does nothing until a qualifying activity has been created or resumed.
        if (currentActivity != null) {
            attach(currentActivity);
        }
    }

    /**
     * attach floatView to decorView
     */
    public void attach(Activity activity) {
        // beforeAttach runs ahead of every check, so it also fires when the method then returns
        // without moving the view.
        if (floatViewCallback != null) {
            floatViewCallback.beforeAttach(activity);
        }
        FrameLayout decorView = findDecorViewByActivity(activity);
        if (floatView == null || decorView == null) {
            return;
        }
        // The view is already in this activity's content frame. Returning here keeps repeated
        // resumes of one activity from removing and re-adding it or rerunning the open-state
        // logic, and afterAttach is not called.
        if (floatView.getParent() == decorView) {
            return;
        }

        // A View can have only one parent, and addView throws IllegalStateException if it still
        // sits in a previous activity's frame, so it is removed first.
        if (floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        decorView.addView(floatView);
        if (floatView instanceof IFloatViewInterface) {
            boolean isOpen = ((IFloatViewInterface) floatView).isOpened();
            if (isOpen) {
                ((IFloatViewInterface) floatView).openAction();
            } else {
                ((IFloatViewInterface) floatView).closeAction();
            }

        }

        if (floatViewCallback != null) {
            floatViewCallback.afterAttach(activity);
        }

    }

    /**
     * detach floatView from decorView
     */

    public void detach(Activity activity) {
        // beforeDetach also fires when the checks below then stop the removal.
        if (floatViewCallback != null) {
            floatViewCallback.beforeDetach(activity);
        }
        FrameLayout decorView = findDecorViewByActivity(activity);
        if (decorView == null || floatView == null) return;
        // A view not attached to any window is left alone and afterDetach is skipped. Otherwise
        // the view is removed from whatever parent it has, whether or not that parent belongs to
        // the given activity.
        if (!ViewCompat.isAttachedToWindow(floatView)) {
            return;
        }
        ViewGroup parent = (ViewGroup) floatView.getParent();
        if (parent != null) {
            parent.removeView(floatView);
        }
        if (floatViewCallback != null) {
            floatViewCallback.afterDetach(activity);
        }
    }

    /**
     * find the content layout inside the decor view of the activity
     */
    private FrameLayout findDecorViewByActivity(Activity activity) {
        // Returns the activity's android.R.id.content frame. It returns null for a null activity
        // or when the lookup throws, for example when there is no window, and callers then skip
        // the move.
        if (activity == null) return null;
        try {
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Only BaseActivity and XmFlutterActivity screens host the view; any other activity leaves
        // currentActivity unchanged.
        if (activity instanceof BaseActivity || activity instanceof XmFlutterActivity) {
            this.currentActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The view follows the user here: each qualifying activity that comes to the front takes
        // the view over from the previous one.
        if (activity instanceof BaseActivity || activity instanceof XmFlutterActivity) {
            this.currentActivity = activity;
            attach(activity);
        }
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
    }

}
