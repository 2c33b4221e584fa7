/*
 * Closes the current hybrid page 400 ms after the page asks for it. The page is told it succeeded
 * at once. If it passes a from key, navigation goes back by that page key instead of one step.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.nav;

import android.os.Handler;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class BackAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);
        // The default of an empty string selects the plain back(false) path below.
        final String from = data.optString("from", "");
        if (container != null){
            // A weak reference lets the container be collected during the delay; the runnable then
            // finds null and does nothing.
            final WeakReference<IhybridContainer> reference = new WeakReference<>(container);
            // A no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IhybridContainer container = reference.get();
                    // Navigation happens only if the container still exists and passes
                    // checkLifecycle when the delay ends.
                    if (container != null && container.checkLifecycle()){
                        if (!TextUtils.isEmpty(from)){
                            container.backWithPageKey(false, from);
                        } else {
                            container.back(false);
                        }
                    }
                }
            }, 400);
        }
        // Success is sent right away, before navigation and even when the container was null.
        callback.callback(NativeResponse.success());
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
