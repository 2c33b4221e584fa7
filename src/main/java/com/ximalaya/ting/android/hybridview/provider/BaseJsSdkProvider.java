/*
 * Provider base that wraps every action call in authorization and result reporting. exec records a
 * start time and the real provider name. startAction then maps the page URL to its saved config
 * key and checks the API against that key; only if the API is allowed does it run the action with
 * a wrapping callback. The wrapper forwards responses to the page, except statistics-only ones,
 * and uploads the timing and the first response once per call. A denied call gets a 401 failure
 * response. The denial is reported either through the same static upload or as a config error log.
 */
package com.ximalaya.ting.android.hybridview.provider;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.JsSdkCoreManager;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.constant.JsSdkConstants;
import com.ximalaya.ting.android.hybridview.constant.JsSdkErrorCode;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction.AsyncCallback;
import com.ximalaya.ting.android.hybridview.provider.common.JsApiVerifier;

import org.json.JSONObject;

public abstract class BaseJsSdkProvider extends ActionProvider {

    @Override
    public void exec(IJsSdkContainer hybridContainer, final String actionName, JSONObject args, final String pageUrl, final AsyncCallback callback) {
        final long start = System.currentTimeMillis();
        final String providerName = getRealProviderName();
        // The page URL used for authorization and reporting is the WebView's current URL.
        startAction(hybridContainer, actionName, args, callback, start, providerName, hybridContainer.getWebView().getUrl());
    }

    /**
     * 上传静态信息
     */
    private void uploadStaticInfo(final NativeResponse nativeResponse, final IJsSdkContainer hybridContainer, final String appKey, final String providerName,
                                  final String actionName, long start,
                                  final String pageUrl, final String url) {
        String realAppKey = appKey;
        // Only a common.config call supplies an app key. Otherwise the verifier is asked for the
        // key it verified for this container and config URL.
        if (TextUtils.isEmpty(realAppKey)) {
            realAppKey = JsApiVerifier.getInstance().getVerifiedAppKey(hybridContainer, url);
        }
        final String actionNameFull = getFunctionName(providerName, actionName);
        // Cost is measured from exec to this upload; for example, a start of 5000 and an upload at
        // 5120 give 120 ms.
        long cost = System.currentTimeMillis() - start;
        JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().doStaticUpload(hybridContainer, realAppKey, pageUrl, actionNameFull, cost, nativeResponse);
    }

    @NonNull
    private String getFunctionName(String providerName, String actionName) {
        return providerName + "." + actionName;
    }

    private boolean verifyTheApi(IJsSdkContainer hybridContainer, String actionName, String url, AsyncCallback asyncCallback, long start, String providerName, String pageUrl) {
        // 鉴权
        boolean verify = JsApiVerifier.getInstance().verifyTheApi(hybridContainer, url, providerName, actionName);
        if (!verify) {
            // The message uses getRealProviderName, so provider "oxm_device" with action "info"
            // gives "jsApi device.info not authorized".
            NativeResponse response = NativeResponse.fail(JsSdkErrorCode.CODE_ERROR_NO_PERMISSION, "jsApi " + getRealProviderName() + "." + actionName + " not authorized");
            asyncCallback.callback(response);

            // 鉴权失败日志上报
            boolean hasConfigInWebView = JsApiVerifier.getInstance().hasConfigInWebView(hybridContainer);
            // Nothing is reported when the container has no config. With a config, a known config
            // URL goes through the normal static upload, and an unknown one posts a detailed
            // string under the config tag.
            if (hasConfigInWebView) {
                boolean containsConfigUrl = JsApiVerifier.getInstance().containsConfigUrl(hybridContainer, url);
                if (containsConfigUrl) {
                    uploadStaticInfo(response, hybridContainer, "", providerName, actionName, start, pageUrl, url);
                } else {
                    String strJsInfo = getVerifyFailUploadString(hybridContainer, pageUrl, url, providerName, actionName);
                    JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().postJsSdkActionError(JsSdkConstants.XDCS_JSSDK_TAG_CONFIG, strJsInfo);
                }
            }
            return false;
        }
        return true;
    }

    private void startAction(final IJsSdkContainer hybridContainer, final String actionName, JSONObject args, final AsyncCallback asyncCallback,
                             final long start, final String providerName, final String pageUrl) {
        // Authorization and reporting use this saved key instead of the raw page URL, while the
        // action itself still receives pageUrl.
        final String cfgUrl = JsSdkCoreManager.getInstance().getIJsVerifyConfig().getSavedKeyFromUrl(hybridContainer, pageUrl); // 鉴权配置中保存的url key

        boolean verify = verifyTheApi(hybridContainer, actionName, cfgUrl, asyncCallback, start, providerName, pageUrl); // 内部有上报
        if (!verify) return;

        String appKey = "";
        // For common.config the app key comes from the call's appId argument, so args must be
        // non-null for that call.
        if ("common".equals(providerName) && "config".equals(actionName)) {
            appKey = args.optString("appId");
        }

        final String finalAppKey = appKey;
        // An unknown action name ends the call without any callback or upload.
        BaseJsSdkAction action = getAction(actionName);

        if (action != null) {
            // 只上报首次回调的结果
            final NativeResponse[] backNativeResponse = new NativeResponse[1];

            try {
                action.doAction(hybridContainer, args, new AsyncCallback() {
                    @Override
                    protected void doCallback(NativeResponse nativeResponse) {
                        // StatisticsResponse values feed only the upload and are not passed to the
                        // page callback.
                        if (!StatisticsResponse.isStatisticsResponse(nativeResponse)) {
                            asyncCallback.callback(nativeResponse);
                        }

                        if (backNativeResponse[0] == null) {
                            backNativeResponse[0] = nativeResponse;
                            uploadStaticInfo(nativeResponse, hybridContainer, finalAppKey, providerName, actionName, start, pageUrl, cfgUrl); // 上报
                        }
                    }
                }, pageUrl);
            } catch (Throwable e) {
                e.printStackTrace();
                // A throw from doAction itself is logged as an action error, and the page callback
                // is not called for it.
                JsSdkCoreManager.getInstance().getIJsSdkNetworkAdapter().postJsSdkActionError(JsSdkConstants.XDCS_JSSDK_TAG,
                        ("action[" + providerName + "." + actionName + "]" + ", Error " + e.toString()));
            }
        }
    }

    private String getRealProviderName() {
        String providerName = getProviderName();
        // A name without the version prefix, or a null name, gives an empty string. For example,
        // "oxm_common" becomes "common", which is what the common.config check compares against.
        if (providerName != null && providerName.startsWith(JsSdkConstants.JS_API_VERSION))
            return providerName.substring(JsSdkConstants.JS_API_VERSION.length());
        return "";
    }

    /**
     * 获取鉴权失败时上报的数据字符串
     */
    private String getVerifyFailUploadString(IJsSdkContainer hybridContainer, String pageUrl, String url, String providerName, String actionName) {
        String keyUrlConfig = JsApiVerifier.getInstance().getConfigUrl(hybridContainer);
        String keyUrlChecked = pageUrl;
        String functionName = providerName + "." + actionName;
        return "url=" + keyUrlChecked + "," + "savedUrl=" + keyUrlConfig + "," + "checkUrl=" + url + "," + "api=" + functionName
                + "," + "optRecord=" + JsApiVerifier.getInstance().getOptRecordString(hybridContainer);
    }
}
