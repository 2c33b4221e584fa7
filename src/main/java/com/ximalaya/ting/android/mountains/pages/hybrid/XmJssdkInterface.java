/*
 * Exposes saveTempData to page JavaScript. It URL-decodes the argument string, parses it as JSON
 * and wraps it together with the key. It then calls the util/saveTempData bridge action on the UI
 * thread, along with the container's last loaded URL.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ximalaya.ting.android.hybridview.HybridView;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.JsSdkBridge;

import java.net.URLDecoder;

import org.json.JSONObject;

public class XmJssdkInterface
{

    private IhybridContainer mIhybridContainer;

    public XmJssdkInterface(IhybridContainer ihybridContainer) {
        this.mIhybridContainer = ihybridContainer;
    }

    @JavascriptInterface
    public void saveTempData(String data, final String key) {
        if (this.mIhybridContainer != null) {
            final JSONObject args = new JSONObject();
            final String url;
            // If decoding or parsing fails, the error is logged and args is still sent with only
            // the fields set before the failure; for example, data that is not JSON leaves args
            // empty.
            try {
                String params = URLDecoder.decode(data, "utf-8");
                args.put("args", new JSONObject(params));
                args.put("key", key);
            } catch (Exception e) {
                Log.w(HybridView.TAG, "read args fail, params: " + data, e);
            }

            url = this.mIhybridContainer.getWebViewLastLoadUrl();

            if (this.mIhybridContainer.getComp() != null && url != null && url.startsWith("file://")) {
            }

            if (this.mIhybridContainer.getActivityContext() != null) {
                // JavascriptInterface methods run on a WebView background thread, so the bridge
                // call is posted to the activity's UI thread; without an activity the call is
                // dropped.
                this.mIhybridContainer.getActivityContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The module name is built by removing underscores from the literal,
                            // and a failure in callNative is only logged.
                            JsSdkBridge.instance().callNative(XmJssdkInterface.this.mIhybridContainer, "oxm_".replace("_", ""), "util", "saveTempData", args, url, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }
    }
}
