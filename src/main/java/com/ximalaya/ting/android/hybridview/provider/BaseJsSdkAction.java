/*
 * Base class for JS SDK actions; it keeps a record, per container, of every callback handed to
 * doAction and listens to that container's lifecycle. On reset, the container's callbacks are
 * removed and disabled, so later responses from pending work are dropped. On destroy, they are
 * only removed from the record. The record uses weak keys, so a container that is no longer
 * reachable elsewhere drops out without an explicit destroy.
 */
package com.ximalaya.ting.android.hybridview.provider;

import androidx.annotation.CallSuper;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.IlifeCycleListener;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.NoProguard;

import java.util.LinkedList;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class BaseJsSdkAction extends IlifeCycleListener.DefaultLifeCycleListener implements NoProguard {
    private WeakHashMap<IJsSdkContainer, LinkedList<AsyncCallback>> callbackRecord;

    public BaseJsSdkAction() {
        callbackRecord = new WeakHashMap<>();
    }

    @CallSuper
    public void doAction(IJsSdkContainer container, JSONObject args, AsyncCallback backCallback, String pageUrl) {
        // One action instance can serve many containers, each with its own callback list.
        container.registerLifeCycleListener(this);
        LinkedList<AsyncCallback> callbackList = callbackRecord.get(container);
        if (callbackList == null) {
            callbackList = new LinkedList<>();
            callbackRecord.put(container, callbackList);
        }

        callbackList.add(backCallback);
    }

    @Deprecated
    public NativeResponse doActionSync(IJsSdkContainer hybridContainer, JSONObject args, String pageUrl) {
        return null;
    }

    protected boolean isUploadLogWhenCallH5() {
        return true;
    }

    /**
     * 重置时
     */
    @Override
    @CallSuper
    public void reset(IJsSdkContainer container) {
        LinkedList<AsyncCallback> callbackList = callbackRecord.remove(container);

        if (callbackList != null && callbackList.size() > 0) {
            for (AsyncCallback callback : callbackList) {
                if (callback != null) {
                    callback.disable();
                }
            }
        }
    }

    /**
     * 销毁时
     */
    @CallSuper
    @Override
    public void onDestroy(IJsSdkContainer container) {
        callbackRecord.remove(container);
    }

    /**
     * Wraps the result path back to the page. Once disabled, callback() drops every response, and
     * nothing here turns it back on.
     */
    public static abstract class AsyncCallback {
        private boolean enable = true;

        protected boolean isEnable() {
            return enable;
        }

        protected void disable() {
            enable = false;
        }

        public final void callback(NativeResponse nativeResponse) {
            if (isEnable()) {
                doCallback(nativeResponse);
            }
        }

        protected abstract void doCallback(NativeResponse nativeResponse);
    }
}
