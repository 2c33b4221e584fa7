package com.ximalaya.ting.android.hybridview;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Keys an authorisation by the page URL without query and fragment; a verification is trusted for
 * ten minutes.
 */
public class DefaultVerifyConfig implements IJsVerifyConfig {

    @Override
    public String getSavedKeyFromUrl(IJsSdkContainer container, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return url;
        }
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }

    @Override
    public void onConfigStart(IJsSdkContainer container) {
    }

    @Override
    public void onConfigReset(IJsSdkContainer container) {
    }

    @Override
    public long getUrlVerifyCacheTime() {
        return 10 * 60 * 1000L;
    }
}
