/*
 * Maps five JS bridge action names to their handler classes, so a call such as "share" or
 * "saveTempData" is dispatched to the matching action type.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils;

import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;

public class JsSdkXmUtilProvider extends BaseJsSdkProvider {

    public JsSdkXmUtilProvider() {
        addAction("openLink", OpenLinkAction.class);
        addAction("uploadImage", UploadImageAction.class);
        addAction("openUrl", OpenUrlAction.class);
        addAction("share", JsSdkShareAction.class);
        addAction("saveTempData", DownloadBase64ImageAction.class);
    }

}
