/*
 * Per-activity hooks that ActivityLifecycleMonitor calls on resume, pause and destroy.
 */
package com.ximalaya.reactnative.services;

import android.app.Activity;

public interface ActivityCallback {

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onDestroyed(Activity activity);
}
