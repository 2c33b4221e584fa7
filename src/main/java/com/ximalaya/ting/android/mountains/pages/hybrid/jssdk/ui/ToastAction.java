/*
 * Handles a toast request from a hybrid container. It reads icon, text, duration and delay from
 * the JSON params and rejects a request without text. The toast is shown at once, or after the
 * delay through a main-looper handler kept per container in a weak map. A container's first
 * delayed or immediate request also registers a lifecycle listener that clears that handler's
 * pending posts.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.IlifeCycleListener;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

public class ToastAction extends BaseAction {

    /**
     * Keys are held weakly, so an entry does not by itself keep its container reachable.
     */
    private final Map<IhybridContainer, Handler> handlers = new WeakHashMap<>();

    @Override
    public void doAction(IhybridContainer container, JSONObject params, BaseJsSdkAction.AsyncCallback callback, Component delegate, String webviewId) {
        super.doAction(container, params, callback, delegate, webviewId);

        // Missing keys give "" for strings and 0 for ints, so a request without delay shows at
        // once and one without icon gets the normal style.
        String icon = params.optString("icon");
        String text = params.optString("text");
        int duration = params.optInt("duration", 0);
        int delay = params.optInt("delay", 0);

        // An empty or missing text fails with code -1 before any handler is created or listener
        // registered.
        if (TextUtils.isEmpty(text)) {
            callback.callback(NativeResponse.fail(-1L, "text must not null"));
            return;
        }

        // Each container gets its own main-looper handler, so the lifecycle listener below removes
        // only that container's pending toasts.
        final Handler existing = handlers.get(container);
        final Handler handler = existing != null ? existing : new Handler(Looper.getMainLooper());
        // The delay is in milliseconds; zero or a negative value shows the toast synchronously on
        // the current thread instead of posting it.
        if (delay > 0) {
            Runnable message = new Runnable() {
                @Override
                public void run() {
                    showToast(icon, text, duration);
                }
            };
            handler.postDelayed(message, delay);
        } else {
            showToast(icon, text, duration);
        }


        // A toast still waiting when the container is destroyed or reset is dropped. The listener
        // is registered once per container.
        if (existing == null) {
        handlers.put(container, handler);
        container.registerLifeCycleListener(new IlifeCycleListener.DefaultLifeCycleListener() {

            @Override
            public void onDestroy(IJsSdkContainer container) {
                handler.removeCallbacksAndMessages(null);
                super.onDestroy(container);
            }

            @Override
            public void reset(IJsSdkContainer container) {
                handler.removeCallbacksAndMessages(null);
                super.reset(container);
            }
        });
        }

        // Success is reported as soon as the toast is shown or scheduled, so a delayed toast later
        // dropped by the listener still counted as success.
        callback.callback(NativeResponse.success());


    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }

    /**
     * Only "success" and "error" pick a styled toast; any other icon value, including "", falls to
     * the normal one. Duration is narrowed back to int for the toast calls.
     */
    private void showToast(String icon,String text,long duration){
        if ("success".equals(icon)) {
            CustomToast.showSuccToast(text, (int) duration);
        } else if ("error".equals(icon)) {
            CustomToast.showErrorToast(text, (int) duration);
        } else {
            CustomToast.showNormalToast(text, (int) duration);
        }
    }

}
