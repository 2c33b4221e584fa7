package com.ximalaya.ting.android.hybridview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintStream;
import java.util.Objects;

/**
 * Plays a web page's script against the bridge, as ya/ya.js and ya/ly.js do: sends the prompt
 * message, then reads the callH5 call that came back into the page.
 */
public final class PageScript {
    private static int seq;

    private PageScript() {
    }

    /** The prompt's answer and the script run in the page afterwards (the callH5 call, or null). */
    public static final class Reply {
        public final String prompt;
        public final String callH5;

        Reply(String prompt, String callH5) {
            this.prompt = prompt;
            this.callH5 = callH5;
        }

        /** The response object handed to callH5. */
        public JSONObject response() throws JSONException {
            return new JSONObject(callH5.substring(callH5.indexOf(", ") + 2, callH5.length() - 1));
        }
    }

    /**
     * @param service a YA service such as "localStorage", or "oxm_ui" for the JS SDK's ui service
     */
    public static Reply call(WebView webView, String service, String action, JSONObject args) throws JSONException {
        return call(webView, service, action, args, 0);
    }

    /** As call, waiting up to waitMillis for a callH5 that comes back from another thread (e.g. HTTP). */
    public static Reply call(WebView webView, String service, String action, JSONObject args, long waitMillis) throws JSONException {
        JSONObject cmd = new JSONObject().put("service", service).put("action", action);
        if (service.startsWith("oxm_")) {
            cmd.put("service", service.substring(4)).put("version", "oxm");
        }
        JSONObject message = new JSONObject().put("cmd", cmd).put("key", "k" + (++seq))
                .put("args", args == null ? new JSONObject() : args);
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        webView.getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "callNative", message.toString(), result);
        shadowOf(Looper.getMainLooper()).idle();
        String after = shadowOf(webView).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + waitMillis; Objects.equals(after, before) && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            after = shadowOf(webView).getLastEvaluatedJavascript();
        }
        return new Reply(answer[0], after != null && !after.equals(before) && after.contains("callH5") ? after : null);
    }

    /**
     * The start's "--js service action json": plays the page of the activity's web view calling
     * the bridge and prints the prompt's answer and the callH5 reply.
     */
    public static void run(Activity activity, String service, String action, String json, PrintStream out) throws JSONException {
        WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView == null) {
            out.println("no web page in " + activity.getClass().getName());
            return;
        }
        out.println("js " + service + "." + action + " " + json + " on " + webView.getUrl());
        Reply reply = call(webView, service, action, json == null || json.isEmpty() ? null : new JSONObject(json), 3000);
        out.println("prompt answer: " + reply.prompt);
        out.println("callH5: " + (reply.callH5 == null ? "(none)" : reply.callH5));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
