/*
 * Tests the login screen's sign-in through the open SDK, with the test acting as the user. setUp
 * starts the SDK platform against the local server before each test. openLogin presses the login
 * button. openBrowser then expects XmlyBrowserComponent to be started, builds it and takes its
 * WebView. answerPage fills in the authorize page and passes the redirect to the WebView client.
 * Because results arrive through posted work and server calls, await polls the main looper until a
 * condition holds, and the tests assert afterwards. A separate test installs the platform's
 * sign-in app so sign-in goes through an activity result instead of the browser.
 */
package com.ximalaya.ting.android.mountains.pages.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;
import com.ximalaya.ting.android.opensdk.auth.component.XmlyBrowserComponent;
import com.ximalaya.ting.android.opensdk.auth.handler.XmlySsoHandler;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;

/**
 * The login screen's sign-in through the open SDK's web sign-in, the page played as the user.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    /**
     * Set by openLogin and openBrowser and shared by a test's later steps. browser and webView
     * stay null when only openLogin runs.
     */
    private LoginActivity login;
    private XmlyBrowserComponent browser;
    private WebView webView;

    @Before
    public void setUp() {
        OpenSdkTestSupport.startPlatform(serverRule.server);
    }

    private void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A click on to_login is what starts either the browser or the sign-in app, depending on
        // what is installed.
        login.findViewById(R.id.to_login).performClick();
    }

    private void openBrowser() {
        openLogin();
        // With no sign-in app installed, the next started activity must be the SDK's browser
        // component.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(XmlyBrowserComponent.class.getName(), next.getComponent().getClassName());
        browser = Robolectric.buildActivity(XmlyBrowserComponent.class, next).setup().get();
        // The WebView is taken as the first child of the browser's content view.
        webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theInstalledPlatformAppSignsInThroughItsActivityResult() throws Exception {
        // Registers a package with the SSO package name, version code 300, and an activity
        // answering ACTION_SSO in the default category, so the login press starts that action
        // instead of the browser.
        PackageInfo app = new PackageInfo();
        app.packageName = XmlySsoHandler.SSO_PACKAGE;
        app.versionCode = 300;
        shadowOf(MainApplication.getInstance().getPackageManager()).installPackage(app);
        IntentFilter filter = new IntentFilter(XmlySsoHandler.ACTION_SSO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName sso = new ComponentName(XmlySsoHandler.SSO_PACKAGE, XmlySsoHandler.SSO_PACKAGE + ".Sso");
        shadowOf(MainApplication.getInstance().getPackageManager()).addActivityIfNotPresent(sso);
        shadowOf(MainApplication.getInstance().getPackageManager()).addIntentFilterForActivity(sso, filter);

        openLogin();
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals(XmlySsoHandler.ACTION_SSO, asked.getAction());
        String[] tokens = AccountEndpoints.grant(serverRule.server, 52000L);
        // The reply mimics the app's result. expires_in and uid are strings, and the cookie ends
        // in &_token= followed by the granted access token.
        Intent answer = new Intent().putExtra("access_token", tokens[0]).putExtra("refresh_token", tokens[1])
                .putExtra("expires_in", "7200").putExtra("uid", "52000").putExtra("main_app_cookie", "a=1;1&_token=" + tokens[0]);
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, answer);
        // A successful result ends with the login screen finishing, and the uid and access token
        // are checked only after that.
        await(() -> login.isFinishing());
        assertEquals(52000L, accounts().getAccount().getUid());
        assertEquals(tokens[0], AccessTokenManager.getInstanse().getAccessToken());
        // the profile fetch ends before the next test starts
        await(() -> accounts().getAccount().getNickname() != null);
    }

    /** The user answers the page; the page's redirect goes to the browser as the WebView hands it on. */
    private void answerPage(boolean allow) throws Exception {
        ShadowWebView page = shadowOf(webView);
        // The answered page yields a redirect URL, and shouldOverrideUrlLoading must return true,
        // meaning the client takes the redirect itself.
        String redirect = OpenSdkTestSupport.answerAuthorizePage(page.getLastLoadedUrl(), allow);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
    }

    /**
     * Polls up to 300 times, idling the looper and sleeping 20 ms each round, so about six seconds
     * at most. It never fails on timeout and always idles once more at the end, so callers assert
     * the condition themselves.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Returns null when no toast has been shown, so it can be used inside await conditions.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private IAccountService<Account> accounts() {
        return ServiceManager.getInstance().getService("account");
    }

    @Test
    public void signInStoresTheAccountAndGoesToMain() throws Exception {
        openBrowser();
        answerPage(true);
        // Both screens must be finishing: the browser closes after the redirect and login moves on
        // to the main screen.
        await(() -> login.isFinishing() && browser.isFinishing());
        assertTrue(browser.isFinishing());
        assertEquals(login.getString(R.string.login_success), toast());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals("com.ximalaya.ting.android.mountains.pages.main.MainActivity", main.getComponent().getClassName());
        assertTrue(MainApplication.getInstance().isInit());
        assertEquals(52000L, accounts().getAccount().getUid());
        String token = AccessTokenManager.getInstanse().getAccessToken();
        // The saved main app cookie must end with the token that AccessTokenManager now holds.
        assertTrue(QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getMainAppCookie().endsWith("&_token=" + token));
        await(() -> accounts().getAccount().getNickname() != null);
        assertEquals("user52000", accounts().getAccount().getNickname());
    }

    @Test
    public void refusedOrCancelledSignInLeavesTheUserSignedOut() throws Exception {
        openBrowser();
        answerPage(false);
        // A refused page shows the failure toast and closes the browser.
        await(() -> toast() != null && browser.isFinishing());
        assertEquals(login.getString(R.string.login_fail), toast());
        assertTrue(browser.isFinishing());

        login.findViewById(R.id.to_login).performClick();
        // The second attempt reuses the same login screen and builds the browser from its newly
        // started intent.
        browser = Robolectric.buildActivity(XmlyBrowserComponent.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Backing out of the browser counts as a cancel, so login stays open and neither the
        // account nor the token is stored.
        browser.onBackPressed();
        await(() -> login.getString(R.string.login_cancel).equals(toast()) && browser.isFinishing());
        assertEquals(login.getString(R.string.login_cancel), toast());
        assertTrue(browser.isFinishing());
        assertFalse(login.isFinishing());
        assertNull(accounts().getAccount());
        assertNull(AccessTokenManager.getInstanse().getAccessToken());
    }
}
