/*
 * Exposes a JS module named Page that opens URLs as view intents, optionally waits for a result,
 * and lets a page finish itself with a result. Pending results are kept in callbackMap, keyed by
 * the activity that started the page. onActivityResult settles them, using CODE_REQUEST to pick
 * out this module's own requests. After initialize, the module also forwards host resume and pause
 * to JS as onResume and onPause device events.
 */
package com.ximalaya.reactnative.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

@ReactModule(name = StartPageModule.NAME, canOverrideExistingModule = true)
public class StartPageModule extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    protected static final String NAME = "Page";
    protected static final int CODE_REQUEST = 10000;
    protected static final String STATE_RESULT_OK = "OK";
    protected static final String STATE_RESULT_CANCEL = "CANCEL";

    /**
     * Weak keys let entries disappear once their activity is garbage-collected. Each activity
     * holds one pending promise, so a second startForResult from the same activity replaces the
     * first.
     */
    protected WeakHashMap<Activity, Promise> callbackMap = new WeakHashMap<>();

    public StartPageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        // Lets JS compare result codes without hard-coding them: OK maps to RESULT_OK (-1) and
        // CANCEL to RESULT_CANCELED (0).
        constants.put(STATE_RESULT_OK, Activity.RESULT_OK);
        constants.put(STATE_RESULT_CANCEL, Activity.RESULT_CANCELED);
        return constants;
    }

    @ReactMethod
    public void start(String url, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Resolves as soon as the intent is sent and carries no result from the opened page.
            // Any exception, such as no activity being able to handle the URL, rejects the promise
            // instead.
            promise.resolve("0");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void startForResult(String url, Promise promise) {
        // Registered here rather than in initialize, so results are delivered to this module only
        // once a page has been started for a result.
        getReactApplicationContext().addActivityEventListener(this);
        Activity activity = getReactApplicationContext().getCurrentActivity();
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), CODE_REQUEST);
            // Stored only after the launch succeeds, so a failed launch rejects the promise and
            // leaves no entry behind.
            callbackMap.put(activity, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void finish(int resultCode, String json) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // With no current activity the call does nothing.
        if (activity != null) {
            Intent intent = new Intent();
            // The JSON string goes under the result extra; a caller waiting in startForResult
            // receives it as a map with a result key holding that string.
            intent.putExtra("result", json);
            activity.setResult(resultCode, intent);
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_REQUEST) {
            // remove makes each promise settle at most once; a result for an activity with no
            // entry is dropped.
            Promise promise = callbackMap.remove(activity);
            if (promise == null) return;
            if (resultCode == Activity.RESULT_CANCELED) {
                promise.reject(new Exception("user cancelled"));
            } else {
                // Any code other than RESULT_CANCELED counts as success, so a custom code such as
                // 5 also resolves. The extras are converted into a JS map, or null when there are
                // none.
                promise.resolve(data != null && data.getExtras() != null ? Arguments.fromBundle(data.getExtras()) : null);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Required for onHostResume and onHostPause to be called at all.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // The payload is null, so JS listeners learn only that the host resumed.
        jsEventEmitter.emit("onResume", null);
    }

    @Override
    public void onHostPause() {
        DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        jsEventEmitter.emit("onPause", null);
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public boolean canOverrideExistingModule() {
        // Lets this module replace an existing module that is also named Page.
        return true;
    }
}
