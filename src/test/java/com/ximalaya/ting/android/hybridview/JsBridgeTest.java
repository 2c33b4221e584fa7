/*
 * Checks the web view's JavaScript bridge by playing page messages through PageScript.call. That
 * call hands a prompt message to the web chrome client and returns the prompt's answer together
 * with the callH5 script evaluated back in the page. Each test opens a fresh TestContainer on an
 * http page. Services named oxm_ take the JS SDK path, where an API is refused with 401 until an
 * oxm_common config call has granted it. Plain services answer through YA.callH5.
 */
package com.ximalaya.ting.android.hybridview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;
import com.ximalaya.ting.android.hybridview.provider.ProviderManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private WebView webView;

    @Before
    public void setUp() {
        TestContainer container = TestContainer.open();
        // The loaded URL becomes webView.getUrl(), which is sent with each prompt.
        container.hybridView.loadUrl("http://page.example/a.html", null);
        webView = container.hybridView.getWebView();
    }

    @Test
    public void asyncCallAnswersThroughYaCallH5() throws Exception {
        PageScript.Reply set = PageScript.call(webView, "localStorage", "set", new JSONObject("{key:'k',value:'v1'}"));
        // ret 0 in the prompt answer means accepted; the result itself arrives in a YA.callH5
        // call.
        assertEquals(0, new JSONObject(set.prompt).getInt("ret"));
        assertTrue(set.callH5, set.callH5.startsWith("YA.callH5('"));

        PageScript.Reply get = PageScript.call(webView, "localStorage", "get", new JSONObject("{key:'k'}"));
        // The value set by the first call is read back by the second.
        assertEquals("v1", get.response().getJSONObject("data").getString("value"));
    }

    @Test
    public void unknownServiceOrActionIsAnsweredWithAnError() throws Exception {
        PageScript.Reply noService = PageScript.call(webView, "nothing", "x", null);
        // An unknown service or action gets ret 2 in the prompt answer, and no callH5 follows.
        assertEquals(2, new JSONObject(noService.prompt).getInt("ret"));
        assertNull(noService.callH5);

        PageScript.Reply noAction = PageScript.call(webView, "localStorage", "nothing", null);
        assertEquals(2, new JSONObject(noAction.prompt).getInt("ret"));
    }

    @Test
    public void aGrantedApiDoesNotGrantAnApiWithinItsName() throws Exception {
        webView.loadUrl("http://component.xm/a.html");
        // Grants only ui.toastLong.
        assertEquals(0, PageScript.call(webView, "oxm_common", "config",
                new JSONObject().put("appId", "app1").put("apiList", new JSONArray().put("ui.toastLong"))).response().getInt("ret"));
        // ui.toast is contained in the granted "ui.toastLong", yet it is refused with 401, so
        // grants are not matched by substring.
        assertEquals(401, PageScript.call(webView, "oxm_ui", "toast", new JSONObject("{text:'x'}")).response().getInt("ret"));
    }

    @Test
    public void jsSdkApiNeedsCommonConfig() throws Exception {
        BaseJsSdkProvider provider = new BaseJsSdkProvider() {
        };
        provider.addAction("hello", new BaseAction() {
            @Override
            protected boolean needStatRunloop() {
                return false;
            }

            @Override
            public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
                super.doAction(container, args, callback, comp, compPage);
                callback.callback(NativeResponse.success("hi"));
            }
        });
        // Registered as oxm_demo; PageScript sends it as service "demo" with version "oxm".
        provider.setProviderName("oxm_demo");
        ProviderManager.instance().setProvider("oxm_demo", provider);

        PageScript.Reply refused = PageScript.call(webView, "oxm_demo", "hello", null);
        // Before any grant, the refusal comes back through _xmJsBridge.callH5 with ret 401.
        assertTrue(refused.callH5, refused.callH5.startsWith("_xmJsBridge.callH5('"));
        assertEquals(401, refused.response().getInt("ret"));

        PageScript.Reply config = PageScript.call(webView, "oxm_common", "config",
                new JSONObject().put("appId", "app1").put("apiList", new JSONArray().put("demo.hello")));
        assertEquals(0, config.response().getInt("ret"));
        // Once granted, the action's success answer carries "hi" as data.
        assertEquals("hi", PageScript.call(webView, "oxm_demo", "hello", null).response().getString("data"));
    }
}
