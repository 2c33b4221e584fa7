/*
 * Registers the "get" and "post" action names with the GetAction and PostAction classes.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.http;

import com.ximalaya.ting.android.hybridview.provider.ActionProvider;

public class HttpProvider extends ActionProvider {

    public HttpProvider() {
        addAction("get", GetAction.class);
        addAction("post", PostAction.class);
    }
}
