/*
 * Handles a page's config request on the JS SDK bridge. doAction first wipes the container's
 * earlier grants, then picks the URL to verify, and startConfig checks appId and apiList before
 * granting them. For an internal URL the grant goes straight into JsApiVerifier and the page gets
 * success at once; any other URL goes to JsSdkConfigManager, which answers from its cache or from
 * the server. reset and onDestroy clear or drop the container's state in JsApiVerifier, so later
 * API calls are checked against the new config.
 */
package com.ximalaya.ting.android.hybridview.provider.common;

import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.JsSdkCoreManager;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授权校验 API
 */
public class ConfigAction extends BaseJsSdkAction {
    @Override
    public void doAction(IJsSdkContainer ihybridContainer, JSONObject jsonObject, AsyncCallback callBack, String finalUrl) {
        super.doAction(ihybridContainer, jsonObject, callBack, finalUrl);

        if (ihybridContainer != null) {
            // Each config call starts from an empty grant set, so APIs granted by an earlier
            // config stop passing until this one succeeds; true logs the step as a repeat config.
            JsApiVerifier.getInstance().clearVerifiedApiList(ihybridContainer, true);
        }
        JsSdkCoreManager.getInstance().getIJsVerifyConfig().onConfigStart(ihybridContainer);

        String uri = jsonObject.optString("uri");
        // The page may name a uri to verify; an empty value or the literal string "null" falls
        // back to the current page URL.
        String verifyUrl = TextUtils.isEmpty(uri) || "null".equals(uri) ? finalUrl : uri;
        if (!TextUtils.equals(verifyUrl, finalUrl)
                && !JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().isInternalUrl(ihybridContainer, finalUrl)) {
            // A different uri is honoured only when the current page URL is itself internal;
            // otherwise the current page URL is verified.
            verifyUrl = finalUrl;
        }
        startConfig(ihybridContainer, jsonObject, callBack, verifyUrl);
    }

    private void startConfig(IJsSdkContainer ihybridContainer, JSONObject jsonObject, AsyncCallback callBack, String verifyUrl) {
        String jsAppId = jsonObject.optString("appId");
        if (TextUtils.isEmpty(jsAppId)) {
            callBack.callback(NativeResponse.fail(-1, "appId is required"));
            return;
        }
        JSONArray jsonArray = jsonObject.optJSONArray("apiList");
        if (jsonArray == null || jsonArray.length() == 0) {
            callBack.callback(NativeResponse.fail(-1, "apiList is required"));
            return;
        }
        // Example: ["a.play","b.login"] becomes "a.play,b.login", the comma list that
        // JsApiVerifier later searches.
        String jsAppList = jsonArrayToString(jsonArray);
        // The array is non-empty here, so this only trips when the joined elements give an empty
        // string, e.g. [""].
        if (TextUtils.isEmpty(jsAppList)) {
            callBack.callback(NativeResponse.fail(-1, "jsAppList is required"));
            return;
        }

        boolean isInternalUrl = JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().isInternalUrl(ihybridContainer, verifyUrl);
        if (isInternalUrl) {
            // Internal URLs skip the server check; the grant is stored under the key derived from
            // the URL, which later calls use to look it up.
            String verifyKey = JsSdkCoreManager.getInstance().getIJsVerifyConfig().getSavedKeyFromUrl(ihybridContainer, verifyUrl);

            JsSdkConfigManager.getInstance().setAppListToWebView(ihybridContainer, verifyKey,
                    jsAppId, jsAppList);
            callBack.callback(NativeResponse.success());
        } else {
            // 请求接口校验
            JsSdkConfigManager.getInstance().checkAuthorized(ihybridContainer, verifyUrl,
                    jsAppId, jsAppList, callBack);
        }
    }

    @Override
    public void reset(IJsSdkContainer ihybridContainer) {
        if (ihybridContainer != null) {
            // false logs this as a reset rather than a repeat config.
            JsApiVerifier.getInstance().clearVerifiedApiList(ihybridContainer, false);
        }
        JsSdkCoreManager.getInstance().getIJsVerifyConfig().onConfigReset(ihybridContainer);
        super.reset(ihybridContainer);
    }

    @Override
    public void onDestroy(IJsSdkContainer ihybridContainer) {
        if (ihybridContainer != null) {
            JsApiVerifier.getInstance().removeApiContainer(ihybridContainer);
        }

        super.onDestroy(ihybridContainer);
    }

    private String jsonArrayToString(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return "";
        }

        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String appKey = jsonArray.optString(i);
            list.add(appKey);
        }
        return TextUtils.join(",", list);
    }
}
