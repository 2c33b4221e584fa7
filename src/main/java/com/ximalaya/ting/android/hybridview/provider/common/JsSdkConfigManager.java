/*
 * Decides whether a non-internal page may use the APIs it asked for. checkAuthorized reads the
 * host from the URL and answers from an in-memory cache when the same verify key, appId and API
 * list passed recently. Otherwise it asks the server through the network adapter. Every success
 * passes the grant to JsApiVerifier through setAppListToWebView, and a server success also
 * refreshes the cache. The cache holds at most CACHE_MAX_COUNT entries and evicts them in
 * insertion order.
 */
package com.ximalaya.ting.android.hybridview.provider.common;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.hybridview.IJsSdkCallback;
import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.JsSdkCoreManager;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.model.AuthorizedResult;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsSdkConfigManager {

    private static final String TAG = "JsSdkConfigManager";

    public static final int CACHE_MAX_COUNT = 30;

    /**
     * Maps the concatenated verify key, appKey and API list to the time of the last server success
     * in milliseconds; insertion order decides eviction.
     */
    private Map<String, Long> mCacheAuthorizedResult = new LinkedHashMap<>();

    private static class InnerHolder {
        private static JsSdkConfigManager sInstance = new JsSdkConfigManager();
    }

    private JsSdkConfigManager() {

    }

    public static JsSdkConfigManager getInstance() {
        return InnerHolder.sInstance;
    }

    public void checkAuthorized(IJsSdkContainer ihybridContainer, String url, String appId, String apiList, final BaseJsSdkAction.AsyncCallback callBack) {
        if (TextUtils.isEmpty(url)) {
            callBack.callback(NativeResponse.fail(-1, "get url error " + url));
            return;
        }
        Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        // A URL with no host, such as a relative path, fails here, because the server check takes
        // the host.
        if (TextUtils.isEmpty(host)) {
            callBack.callback(NativeResponse.fail(-1, "get domain error " + url));
            return;
        } else {
            String verifyKey = JsSdkCoreManager.getInstance().getIJsVerifyConfig().getSavedKeyFromUrl(ihybridContainer, url);
            // The cache key uses the same verify key that the server success path derives from the
            // URL, so hits line up with saved entries.
            if (isCacheValid(verifyKey, appId, apiList)) {
                callBack.callback(NativeResponse.success());
                setAppListToWebView(ihybridContainer, verifyKey, appId, apiList);
            } else {
                checkAuthorizedFromServer(ihybridContainer, url, host, appId, apiList, callBack);
            }
        }
    }

    private void checkAuthorizedFromServer(
            final IJsSdkContainer ihybridContainer,
            final String url,
            final String host,
            final String appKey,
            final String apiListString, final BaseJsSdkAction.AsyncCallback callBack) {
        JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().requestCheckJsSdkApiList(host, appKey, apiListString, new IJsSdkCallback<AuthorizedResult>() {
            @Override
            public void onSuccess(AuthorizedResult result) {
                if (result != null) {
                    // ret 0 means authorized; any other ret goes to the page as the fail code,
                    // together with the server's message.
                    if (result.ret == 0) {
                        String verifyKey = JsSdkCoreManager.getInstance().getIJsVerifyConfig().getSavedKeyFromUrl(ihybridContainer, url);
                        saveCache(verifyKey, appKey, apiListString);
                        setAppListToWebView(ihybridContainer, verifyKey, appKey, apiListString);
                        callBack.callback(NativeResponse.success());
                    } else {
                        callBackFail(callBack, result);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                Log.e(TAG, "getCheckJsApiHost onError " + code + " " + msg);
                JSONObject extra = new JSONObject();
                try {
                    extra.put("ret", code);
                    extra.put("msg", msg);
                    // Network failures are reported with code -1; the adapter's own code and
                    // message go into extra as ret and msg.
                    callBack.callback(NativeResponse.fail(-1, " verify failed code:" + code + " msg : " + msg, extra));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void callBackFail(BaseJsSdkAction.AsyncCallback callBack, AuthorizedResult result) {
        callBack.callback(NativeResponse.fail(result.ret, result.msg));
    }

    public void setAppListToWebView(IJsSdkContainer ihybridContainer, String verifyKey, String appKey, String appList) {
        if (ihybridContainer != null) {
            JsApiVerifier.getInstance().setVerifiedApiList(ihybridContainer, verifyKey, appKey, appList);
        }
    }

    private void saveCache(String verifyKey, String appKey, String appListString) {
        // The parts are joined with no separator, so different triples that concatenate to the
        // same text share one entry.
        String key = verifyKey + appKey + appListString;
        mCacheAuthorizedResult.put(key, System.currentTimeMillis());
        // Example: the 31st distinct key raises the size to 31, and the first-inserted key is
        // removed. Saving an existing key again updates its time but keeps its position, so it can
        // be evicted while still fresh.
        if (mCacheAuthorizedResult.size() > CACHE_MAX_COUNT) {
            Object oldestKey = mCacheAuthorizedResult.keySet().toArray()[0];
            mCacheAuthorizedResult.remove(oldestKey);
        }
    }

    private boolean isCacheValid(String verifyKey, String appKey, String appListString) {
        String key = verifyKey + appKey + appListString;
        Long time = mCacheAuthorizedResult.get(key);
        if (time == null) {
            return false;
        }
        // An entry stays valid while the milliseconds since it was saved are at most the
        // configured cache time; expired entries stay in the map until they are evicted.
        return System.currentTimeMillis() - time <= JsSdkCoreManager.getInstance().getIJsVerifyConfig().getUrlVerifyCacheTime();
    }
}
