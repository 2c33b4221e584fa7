package com.ximalaya.ting.android.hybridview;

import com.ximalaya.ting.android.hybridview.model.AuthorizedResult;

/**
 * The host's network side of the JS SDK: API authorisation, error and statistics reports.
 */
public interface IJsSdkNetworkAdapter {

    void requestCheckJsSdkApiList(String host, String appKey, String apiList, IJsSdkCallback<AuthorizedResult> callback);

    void postJsSdkActionError(String tag, String info);

    boolean isInternalUrl(IJsSdkContainer container, String url);

    String getAssetJsFilePath();

    void doStaticUpload(IJsSdkContainer container, String appKey, String pageUrl, String function, long cost, NativeResponse response);
}
