/*
 * Bridges the XMPage channel to navigation on the registrar's current activity: it opens URLs
 * through ACTION_VIEW intents or the Router, finishes the activity, sets the status bar style and
 * captures screenshots. startForResult launches with request code 10000 and parks the pending
 * Result in callbackMap under the activity. onActivityResult later removes that entry and answers
 * with the returned "result" string extra. Each call is rejected up front when no activity is
 * attached.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ximalaya.android.router.Router;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.pages.rn.IScreenHandle;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;
import java.util.WeakHashMap;

public class PagePlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMPage";
    /**
     * Pending startForResult replies, one per activity; the weak keys let an entry disappear with
     * its activity, and a second startForResult from the same activity replaces the earlier Result
     * in the map.
     */
    protected WeakHashMap<Activity, MethodChannel.Result> callbackMap = new WeakHashMap<>();

    public PagePlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        // Checked once here so every branch below can use registrar.activity() without its own
        // null test.
        if (registrar.activity() == null) {
            result.error("error", "registrar.activity() == null", null);
            return;
        }
        Object arguments = call.arguments;
        switch (call.method) {
            case "start":
                start((String) arguments, result);
                break;
            case "startForResult":
                startForResult((String) arguments, result);
                break;
            case "finish":
                finish(arguments, result);
                break;
            case "startFlutter":
                startFlutter((String) arguments, result);
                break;
            case "startRoute":
                startRoute((String) arguments, result);
                break;
            case "fullScreen":
                fullScreen();
                result.success(null);
                break;
            case "setStatusBarStyle":
                // Type 0 passes true to setStatusBarColor and any other integer passes false; a
                // null argument fails on unboxing.
                int type = (Integer) arguments;
                StatusBarManager.setStatusBarColor(registrar.activity().getWindow(),
                    type == 0 ? true : false);
                result.success(null);
                break;
            case "activityForResult":
                result.notImplemented();
                break;
            case "screenshot":
                screenshot((Map<String, Object>) arguments, result);
                break;
            default:
                result.notImplemented();
        }

    }

    private void fullScreen() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 is the code startForResult uses. The lookup uses the activity registered now, so
        // it only finds the Result if the same activity is still current; other codes return false
        // for other handlers.
        if (requestCode == 10000) {
            MethodChannel.Result result = callbackMap.remove(registrar.activity());
            if (result == null) {
                return false;
            }
            // With no Intent the reply is null; otherwise it is the "result" string extra, which
            // is also null when absent.
            result.success(data != null ? data.getStringExtra("result") : null);
            return true;
        }
        return false;
    }

    /**
     * 跳转URL
     *
     * @param url    地址
     * @param result 回调结果
     */
    private void start(String url, MethodChannel.Result result) {
        // A null or empty URL is answered with an error instead of launching an intent with no
        // data.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            registrar.activity().startActivity(intent);
            result.success(null);
        } else {
            result.error("error", "url is empty", null);
        }
    }

    private void startRoute(String url, MethodChannel.Result result) {
        // Unlike start, no empty check is made; the string goes directly to Router.createIntent.
        Intent intent = Router.createIntent(url);
        registrar.activity().startActivity(intent);
        result.success(null);
    }

    private void startFlutter(String url, MethodChannel.Result result) {
        if (!url.startsWith("qting://")) {
            url = "qting://open?msg_type=14&bundle=" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        registrar.activity().startActivity(intent);
        result.success(null);
    }

    private void startForResult(String url, MethodChannel.Result result) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            registrar.activity().startActivityForResult(intent, 10000);
            // No reply is sent here; the stored Result is answered later by onActivityResult.
            callbackMap.put(registrar.activity(), result);
        } else {
            result.error("error", "url is empty", null);
        }
    }

    private void finish(Object arguments, MethodChannel.Result result) {
        try {
            boolean animated = false;
            boolean root = false;
            Object params = null;
            if (arguments instanceof Map) {
                if (((Map) arguments).get("animated") instanceof Boolean) {
                    animated = (boolean) ((Map) arguments).get("animated");
                }
                if (((Map) arguments).get("root") instanceof Boolean) {
                    root = (boolean) ((Map) arguments).get("root");
                }
                params = ((Map) arguments).get("params");
            }
            // An activity whose class name contains "MainActivity" is never finished, so a call
            // from it only answers success.
            if (!registrar.activity().getClass().getName().contains("MainActivity")) {
                registrar.activity().finish();
            }
            result.success(null);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    private void screenshot(Map<String, Object> arguments, MethodChannel.Result result) {
        if (arguments == null || arguments.isEmpty()) {
            result.error("error", "params is empty", null);
            return;
        }
        double x, y, width, height;
        int realX, realY, realWidth, realHeight;
        Activity activity;
        View rootView = null;
        try {
            // Each value must arrive as a Double; an Integer or a missing key throws and is
            // reported by the catch below.
            x = (double) arguments.get("x");
            y = (double) arguments.get("y");
            width = (double) arguments.get("width");
            height = (double) arguments.get("height");
            // A negative origin or a zero or negative size is rejected with a message from the
            // string resources.
            if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                result.error("error", registrar.activeContext().getString(R.string.promise_reject_params_error), null);
                return;
            }
            activity = registrar.activity();
            // Activities implementing IScreenHandle supply their own root view; others fall back
            // to the content frame.
            if (activity != null && activity instanceof IScreenHandle) {
                rootView = ((IScreenHandle) activity).getRootView();
            } else if (activity != null) {
                rootView = activity.findViewById(android.R.id.content);
            }
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
            return;
        }

        if (rootView != null) {
            try {
                // Coordinates are fractions of the root view: a 1080x1920 view with x 0.1, y 0.25,
                // width 0.5 and height 0.5 gives a region at (108, 480) of size 540x960, the int
                // casts truncating toward zero.
                realX = (int) (rootView.getWidth() * x);
                realY = (int) (rootView.getHeight() * y);
                realWidth = (int) (rootView.getWidth() * width);
                realHeight = (int) (rootView.getHeight() * height);
            } catch (Exception e) {
                result.error("error", e.getMessage(), null);
                return;
            }
        } else {
            // With no root view the region is all zeros and MediaUtils.screenshot receives a null
            // view.
            realX = 0;
            realY = 0;
            realWidth = 0;
            realHeight = 0;
        }
        try {
            // The millisecond timestamp gives each capture its own name unless two fall in the
            // same millisecond.
            String fileName = "screenshot-" + System.currentTimeMillis() + ".png";
            // Whatever MediaUtils.screenshot returns is sent to Dart as the success value; any
            // exception becomes an error reply.
            result.success(MediaUtils.screenshot(activity, rootView, fileName, realX, realY, realWidth, realHeight));
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
            return;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
