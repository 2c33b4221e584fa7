/*
 * Handles the page's "get" action: after the base-class doAction step, it sends an HTTP GET built
 * from the request's url, header and data fields through the shared handling in BaseHttpAction.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.http;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import org.json.JSONObject;

public class GetAction extends BaseHttpAction {
    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        super.doAction(container, data, callback, component, webUrl);
        httpGet(container, data, callback, component, webUrl);
    }
}
