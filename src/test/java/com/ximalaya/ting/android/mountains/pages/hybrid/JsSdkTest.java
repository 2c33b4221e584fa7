package com.ximalaya.ting.android.mountains.pages.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.hybridview.PageScript;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.container.ContainerActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import localserver.AppStateRule;
import localserver.LocalServerRule;

/** The JS SDK (_xmJsBridge) actions as a page in the web container calls them. */
@RunWith(RobolectricTestRunner.class)
public class JsSdkTest {
    @Rule
    public LocalServerRule server = new LocalServerRule();
    @Rule
    public AppStateRule appState = new AppStateRule();

    /**
     * Set by open and read by the later steps of the same test.
     */
    private ContainerActivity activity;
    private HybridFragment page;
    private WebView webView;

    /**
     * Builds the container for one fixed page URL. When apis is empty no config call is made, so
     * only actions that need no API list entry can succeed; unknownOrUnauthorisedApisAreRefused
     * relies on that.
     */
    private void open(String... apis) throws Exception {
        Intent routed = RouterCore.getInstance().route(MainApplication.getInstance(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("qting://web?url=" + Uri.encode("http://audio-platform.example/page"))));
        activity = Robolectric.buildActivity(ContainerActivity.class, routed).setup().get();
        // Drains the paused main looper so work posted during setup runs before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        page = (HybridFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = page.getWebView();
        if (apis.length > 0) {
            JSONObject config = new JSONObject().put("appId", "page").put("apiList", new JSONArray(apis));
            // The config reply must have ret 0, or the test stops before reaching the actions
            // under test.
            assertEquals(0, PageScript.call(webView, "oxm_common", "config", config).response().getInt("ret"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountAndUiActionsAnswerThePage() throws Exception {
        ((IAccountService<Account>) ServiceManager.getInstance().getService("account")).updateAccount(new Account(42));
        open("account.getUserInfo", "ui.toast", "ui.confirm");

        JSONObject user = PageScript.call(webView, "oxm_account", "getUserInfo", null).response();
        assertEquals(42, user.getJSONObject("data").getLong("uid"));

        assertEquals(0, PageScript.call(webView, "oxm_ui", "toast", new JSONObject("{text:'saved'}")).response().getInt("ret"));
        assertEquals("saved", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // No reply exists right after the call, so callH5 is null; the answer comes only once the
        // user presses a dialog button.
        PageScript.Reply confirm = PageScript.call(webView, "oxm_ui", "confirm", new JSONObject("{message:'sure?',buttonLabels:['yes','no']}"));
        assertNull(confirm.callH5);
        // The cancel button answers buttonIndex 1, the second label ('no'), and the looper is
        // idled so that answer is evaluated into the WebView.
        ShadowDialog.getLatestDialog().findViewById(com.ximalaya.qunfeng.R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"buttonIndex\":1"));
    }

    @Test
    public void navAndUtilActionsLeaveThePage() throws Exception {
        open("nav.back", "util.openUrl");
        // Two history updates with canGoBack set between them give the page a step to go back to,
        // so nav.back calls goBack on the WebView instead of leaving the page.
        webView.getWebViewClient().doUpdateVisitedHistory(webView, "http://audio-platform.example/page", false);
        shadowOf(webView).setCanGoBack(true);
        webView.getWebViewClient().doUpdateVisitedHistory(webView, "http://audio-platform.example/next", false);
        assertEquals(0, PageScript.call(webView, "oxm_nav", "back", null).response().getInt("ret"));
        // idleFor advances the paused clock by 400 ms so work the back action schedules with a
        // delay also runs before goBackInvocations is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // A URL on another host is handed out as a plain ACTION_VIEW intent carrying that exact
        // URL.
        assertEquals(0, PageScript.call(webView, "oxm_util", "openUrl", new JSONObject("{url:'http://other.example/x'}")).response().getInt("ret"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/x", browser.getDataString());
    }

    @Test
    public void httpActionsAnswerWithTheServersReply() throws Exception {
        // Platform init runs before the page opens. open is called with no API list, and the http
        // actions still answer.
        MainApplication.getInstance().initPlatform();
        open();
        // The 5000 ms wait is for the local server round trip. The echo endpoint returns the
        // request it saw, and the reply's data is a JSON string that must be parsed again. Here
        // data {a:'b c'} is merged into the query next to x=1, so both params come back and the
        // space survives encoding.
        JSONObject get = PageScript.call(webView, "http", "get", new JSONObject("{url:'http://audio-platform.example/echo/h?x=1',data:{a:'b c'}}"), 5000).response();
        JSONObject got = new JSONObject(get.getString("data")).getJSONObject("data");
        assertEquals("GET", got.getString("method"));
        assertEquals("b c", got.getJSONObject("params").getString("a"));
        assertEquals("1", got.getJSONObject("params").getString("x"));

        // The body is sent as a JSON string with a JSON content type, so the echo reports it
        // parsed under json, giving n = 1.
        JSONObject post = PageScript.call(webView, "http", "post", new JSONObject("{url:'http://audio-platform.example/echo/p',header:{'Content-Type':'application/json'}}")
                .put("data", "{\"n\":1}"), 5000).response();
        assertEquals(1, new JSONObject(post.getString("data")).getJSONObject("data").getJSONObject("json").getInt("n"));
    }

    @Test
    public void unknownOrUnauthorisedApisAreRefused() throws Exception {
        open();
        // An action name no handler knows is answered with ret 2. The test reads it from the raw
        // prompt instead of a response.
        assertEquals(2, new JSONObject(PageScript.call(webView, "oxm_ui", "nothing", null).prompt).getInt("ret"));
        // toast exists but was not put in an API list, so it is refused with ret 401.
        assertEquals(401, PageScript.call(webView, "oxm_ui", "toast", new JSONObject("{text:'x'}")).response().getInt("ret"));
    }

    @Test
    public void saveTempDataFromTheXmJsBridgeInterfaceReachesTheUtilProvider() throws Exception {
        open("util.saveTempData");
        // The xmJsBridge interface object is fetched from the shadow and its saveTempData is
        // called by reflection. The arguments are URL-encoded JSON and the callback id is k1.
        Object bridge = shadowOf(webView).getJavascriptInterface("xmJsBridge");
        // Three bytes are wrapped as a base64 data URL, so the saved file should be exactly three
        // bytes long.
        String data = "data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        String args = URLEncoder.encode(new JSONObject().put("data", data).put("name", "a.png").toString(), "utf-8");
        bridge.getClass().getMethod("saveTempData", String.class, String.class).invoke(bridge, args, "k1");
        shadowOf(Looper.getMainLooper()).idle();

        String callH5 = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(callH5, callH5.startsWith("_xmJsBridge.callH5('k1'"));
        // The reply has the form _xmJsBridge.callH5('k1', {...}). The JSON lies between the first
        // ", " and the final character, a closing parenthesis, and its data.filePath names the
        // written file.
        String path = new JSONObject(callH5.substring(callH5.indexOf(", ") + 2, callH5.length() - 1)).getJSONObject("data").getString("filePath");
        assertEquals(3, new File(path).length());
    }
}
