package com.ximalaya.ting.android.mountains.pages.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.hybridview.PageScript;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.container.ContainerActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    @Rule
    public LocalServerRule server = new LocalServerRule();
    @Rule
    public AppStateRule appState = new AppStateRule();

    /**
     * Set by open so a test can read the intents this container starts.
     */
    private ContainerActivity activity;

    private HybridFragment open(String link) {
        Intent routed = RouterCore.getInstance().route(MainApplication.getInstance(), new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        activity = Robolectric.buildActivity(ContainerActivity.class, routed).setup().get();
        // Drains posted setup work so the fragment is in place before it is looked up by the
        // content id.
        shadowOf(Looper.getMainLooper()).idle();
        return (HybridFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Stores an Account with only a uid through the account service. Tests call it before open so
     * the page sees that user.
     */
    @SuppressWarnings("unchecked")
    private void signIn(long uid) {
        ((IAccountService<Account>) ServiceManager.getInstance().getService("account")).updateAccount(new Account(uid));
    }

    @Test
    public void webLinkOpensThePageInTheContainer() throws Exception {
        HybridFragment page = open("qting://web?url=" + Uri.encode("http://audio-platform.example/page"));
        WebView webView = page.getWebView();
        assertEquals("http://audio-platform.example/page", shadowOf(webView).getLastLoadedUrl());
        // The user agent must end with this exact suffix, leading space included.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" kdtUnion_iting/2.1.6 qf_authentication"));
        // The cookie is checked for the page's host without a path, and must carry the impl value.
        assertTrue(CookieManager.getInstance().getCookie("http://audio-platform.example").contains("impl=com.ximalaya.qunfeng"));

        // The target URL holds an ampersand, and it must come back whole as the new container's
        // url query parameter, with a=1&b=2 intact.
        PageScript.call(webView, "page", "start", new JSONObject().put("url", "http://other.example/x?a=1&b=2"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://other.example/x?a=1&b=2", next.getData().getQueryParameter("url"));
    }

    @Test
    public void appReadyGivesDeviceAndAccount() throws Exception {
        signIn(42);
        HybridFragment page = open("qting://web?url=" + Uri.encode("http://audio-platform.example/page"));
        // jscall is the interface object the container adds to the WebView, so appReady is reached
        // by reflection and returns a JSON string.
        Object jscall = shadowOf(page.getWebView()).getJavascriptInterface("jscall");
        JSONObject ready = new JSONObject((String) jscall.getClass().getMethod("appReady").invoke(jscall));
        assertEquals("android", ready.getString("platform"));
        // The uid comes from the account stored by signIn(42) before the page opened.
        assertEquals(42, ready.getLong("uid"));
    }

    /**
     * This test has no assertion and passes when nothing throws. onShare is called while the page
     * is live, the container is then destroyed, and only after that is the looper drained, so any
     * posted callback runs against a closed page.
     */
    @Test
    public void aCallbackDueAsThePageClosesIsDropped() throws Exception {
        Intent routed = RouterCore.getInstance().route(MainApplication.getInstance(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("qting://web?url=" + Uri.encode("http://audio-platform.example/page"))));
        ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class, routed).setup();
        shadowOf(Looper.getMainLooper()).idle();
        HybridFragment page = (HybridFragment) container.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The looper was idled before this lookup, so the fragment and its WebView exist.
        Object jscall = shadowOf(page.getWebView()).getJavascriptInterface("jscall");
        jscall.getClass().getMethod("onShare", String.class).invoke(jscall, "shared");
        container.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() throws Exception {
        WebView webView = open("qting://web?url=" + Uri.encode("http://audio-platform.example/page")).getWebView();
        List<Boolean> answers = new ArrayList<>();
        // The callback only records the allow flag. The retain flag is ignored.
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://audio-platform.example/",
                (origin, allow, retain) -> answers.add(allow));
        // Nothing is answered until the user chooses in the dialog.
        assertTrue(answers.isEmpty());
        // Pressing the negative button must deny, so the single recorded answer is false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshTokenAnswersThePageAndKeepsTheUserSignedIn() throws Exception {
        // The local server grants a token pair for uid 42, and the access token is stored with an
        // expiry one hour (3 600 000 ms) ahead before the account is stored.
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        String[] pair = AccountEndpoints.grant(server.server, 42);
        account.toSetToken(new AccessTokenInfo(42, pair[0], System.currentTimeMillis() + 3600_000L, pair[1], "device"));
        signIn(42);
        WebView webView = open("qting://web?url=" + Uri.encode("http://audio-platform.example/page")).getWebView();
        // refreshToken waits up to 5000 ms for the server. A ret of 0 and a non-null account
        // afterwards show the refresh left the user signed in.
        assertEquals(0, PageScript.call(webView, "account", "refreshToken", null, 5000).response().getInt("ret"));
        assertNotNull(account.getAccount());
    }
}
