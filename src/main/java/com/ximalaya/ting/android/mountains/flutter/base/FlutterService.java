/*
 * IntentService whose handler, run on the service's worker thread for each queued intent, checks
 * whether the application's top activity is an XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.app.IntentService;
import android.content.Intent;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;

public class FlutterService extends IntentService {
    public FlutterService(String name) {
        super(name);
    }

    /**
     * The system instantiates services through a no-argument constructor; this one names the
     * worker thread.
     */
    public FlutterService() {
        this("FlutterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isFlutterOnTop = MainApplication.getTopActivity() instanceof XmFlutterActivity;
    }
}
