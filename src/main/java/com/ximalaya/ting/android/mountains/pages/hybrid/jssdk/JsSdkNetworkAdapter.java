/*
 * Adapts the hybrid web view's JS SDK to this app: it answers every API-list check with a failure,
 * decides which page URLs count as internal, and names the bundled JS asset file. The error-report
 * and upload hooks do nothing.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk;

import android.net.Uri;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IJsSdkCallback;
import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.IJsSdkNetworkAdapter;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.model.AuthorizedResult;
import com.ximalaya.ting.android.opensdk.constants.ConstantsOpenSdk;

/**
 * 网络接口适配
 */
public class JsSdkNetworkAdapter implements IJsSdkNetworkAdapter {

    /**
     * Every request gets onFail with code -1, whatever host, app key or API list is passed.
     */
    @Override
    public void requestCheckJsSdkApiList(final String host, final String appKey, final String apiList, final IJsSdkCallback<AuthorizedResult> callback) {
        // the app's pages are all trusted (isInternalUrl); no server verifies other hosts' API lists
        callback.onFail(-1, "no jsApi verification for host " + host);
    }

    @Override
    public void postJsSdkActionError(String url, String jsonParams) {
    }

    /**
     * Empty or null input returns false; otherwise a URL counts as internal through one of three
     * checks, taken in order.
     */
    @Override
    public boolean isInternalUrl(IJsSdkContainer container, String url) {
        if (!TextUtils.isEmpty(url)) {
            // 调试包允许本地页面
            if (ConstantsOpenSdk.isDebug && url.contains("localhost")) {
                // This is a plain substring test, so localhost anywhere in the URL, even in a
                // query string, passes in debug builds.
                return true;
            }
            Uri uri = Uri.parse(url);
            boolean shouldOverride = false;
            // A file-scheme URL counts only inside an IhybridContainer whose component is
            // non-null; the scheme check is also a substring match.
            if (container instanceof IhybridContainer) {
                Component comp = ((IhybridContainer)container).getComp();
                shouldOverride = uri != null && uri.getScheme() != null
                        && (uri.getScheme().contains("file")) && comp != null;
            }
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                final boolean isXmComponentUrl = "component.xm".equals(host);
                // Any non-empty host makes the result true, so component.xm needs no case of its
                // own; about:blank has no host and stays false unless the file rule matched.
                shouldOverride = shouldOverride || host != null || isXmComponentUrl;
            }
            return shouldOverride;
        }
        return false;
    }

    @Override
    public String getAssetJsFilePath() {
        // The path is relative to the app's assets.
        return ASSET_JS_FILE_PATH;
    }

    public static final String ASSET_JS_FILE_PATH = "ya/ly.js";

    @Override
    public void doStaticUpload(final IJsSdkContainer container, final String appKey,
                               final String pageUrl, final String function, final long cost, final NativeResponse
                                       nativeResponse) {
    }
}
