/*
 * Defines the callbacks a hybrid page container supplies to its JS bridge: messages, sync and
 * async native action calls, navigation, title and content views, and lifecycle listener
 * registration. It also offers a check of whether a fragment's activity is still usable.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

import java.util.Set;

import org.json.JSONObject;

/**
 * What a hybrid container asks of the page that hosts it, and the lifecycle check they share.
 */
public class HybridContainerHelper {

    /**
     * @return true while the fragment is added to a live activity
     */
    public static boolean checkLifecycle(Fragment fragment) {
        // Each test guards the next one: getActivity() is checked for null before isFinishing()
        // and isDestroyed() are called on it, so a detached fragment yields false instead of
        // throwing.
        if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null
                || fragment.getActivity().isFinishing()) {
            return false;
        }
        return !fragment.getActivity().isDestroyed();
    }

    /**
     * Receives the response handed back for a call made through onHybridActionAsyncCall.
     */
    public interface AsyncCallback {
        void callback(NativeResponse response);
    }

    public interface ContainerEventHandler {
        void postMessage(String msg);

        void jsReadyEvent(boolean first);

        void onHybridActionAsyncCall(String action, JSONObject params, AsyncCallback callback);

        NativeResponse onHybridActionCall(String action, JSONObject params);

        NativeResponse startPage(Intent intent);

        void startPageForResult(Intent intent, IhybridContainer.PageCallback callback);

        boolean back(boolean confirm);

        boolean backWithPageKey(boolean confirm, String pageKey);

        void close();

        TitleViewInterface getTitleView();

        View getContentView();

        void registerLifeCycleListener(IlifeCycleListener listener);

        void removeLifeCycleListener(IlifeCycleListener listener);

        Set<IlifeCycleListener> getLifeCycleListeners();
    }
}
