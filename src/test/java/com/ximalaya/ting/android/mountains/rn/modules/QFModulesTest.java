/*
 * Drives the app's React Native modules through the bridge exactly as JS would, by calling
 * callNativeMethod on the app's instance and reading what FakeJs records. Setup runs in a fixed
 * order. It grants a token on the local server, stores it as the main-app cookie and signs the
 * account in as UID. Only then does it start the platform and attach the listener. Each test
 * passes callback ids as trailing arguments and reads the answer recorded under the first id, or
 * under the second id for rejections. Tests that reach the server wait for the callback, because
 * the answer arrives asynchronously.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.RnCommand;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's modules (QFReactPackage) and the platform's Http module, called as JS calls them in a
 * React instance of the app's pool, with the test user signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class QFModulesTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    /**
     * Shared by the server grant and the account, so the nickname the server returns for this user
     * is "user1001".
     */
    private static final long UID = 1001L;
    /**
     * Records every call the native side makes back into JS, keyed by callback id, so tests can
     * look answers up after the fact.
     */
    private final FakeJs js = new FakeJs();
    private CatalystInstance instance;

    @Before
    public void setUp() {
        // pair[0] is the granted access token; only it is used here, to build the cookie.
        String[] pair = AccountEndpoints.grant(serverRule.server, UID);
        // The cookie has the form env code + "&_token=" + token, which is the shape the Http test
        // later checks for with "_token=".
        QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveMainAppCookie(Environment.getEnvCode() + "&_token=" + pair[0]);
        // Signs the account in locally so modules that read the current account see UID, matching
        // the server's grant.
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(UID));
        // The platform is started against the local server before the instance is taken, so the
        // Http module's requests reach that server.
        OpenSdkTestSupport.startPlatform(serverRule.server);
        instance = RnCommand.appInstance("any");
        // Every later callback reaches js only after this registration.
        instance.addJSCallListener(js);
    }

    @After
    public void tearDown() {
        // Detaches the recorder so this test's listener stops receiving calls from the shared
        // instance.
        instance.removeJSCallListener(js);
    }

    @Test
    public void cacheManagerMeasuresTheImageAndHttpCaches() {
        // Ids 1 and 2 are the success and failure callbacks; the assertion expects a total cache
        // size of exactly 0 in this test's state.
        instance.callNativeMethod("CacheManager", "getCacheSize", JavaOnlyArray.of(1, 2));
        assertEquals(0.0, js.callback(1).args.getDouble(0), 0.0);
    }

    @Test
    public void envAnswersTheAppEnvironment() {
        instance.callNativeMethod("Env", "getEnv", JavaOnlyArray.of(1, 2));
        assertEquals(Environment.getEnvString(), js.callback(1).args.getMap(0).getString("envType"));
    }

    @Test
    public void deviceInfoDescribesTheScreenAndApp() {
        instance.callNativeMethod("RNDeviceInfo", "getDeviceInfo", JavaOnlyArray.of(1, 2));
        ReadableMap info = js.callback(1).args.getMap(0);
        assertEquals(MainApplication.getInstance().getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertEquals("android", info.getString("deviceType"));
        assertEquals("2.1.6", info.getString("appVersion"));
        // Both identifiers must carry the same non-empty value, so JS can use either.
        assertEquals(info.getString("uuid"), info.getString("idfa"));
        assertTrue(info.getString("uuid").length() > 0);
    }

    @Test
    public void toastShowsTheText() {
        // This call passes only the text and no callback ids, so the only observable effect is the
        // toast itself.
        instance.callNativeMethod("XMToast", "showFailToast", JavaOnlyArray.of("failed"));
        assertEquals("failed", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void accountFetchesTheSignedInUserFromTheServer() {
        instance.callNativeMethod("Account", "getUserInfo", JavaOnlyArray.of(1, 2));
        // The profile needs a server round trip, so the test polls until any callback has arrived
        // before it reads the first one.
        FakeJs.waitUntil(() -> !js.callbacks.isEmpty());
        // The recorded method is the callback id as a string, so "1" means the success callback
        // was called.
        assertEquals("1", js.callbacks.get(0).method);
        assertEquals("user" + UID, js.callbacks.get(0).args.getMap(0).getString("nickname"));
    }

    @Test
    public void httpSendsWithTheAppsCookieAndRejectsARequestWithoutData() throws Exception {
        // The echo endpoint returns what it received, so the query parameter q=a and the request's
        // cookie come back inside "data" of the JSON string answered on callback 1.
        instance.callNativeMethod("Http", "get", JavaOnlyArray.of(JavaOnlyMap.from(java.util.Map.of(
                "url", "http://qf.example/echo/get", "data", java.util.Map.of("q", "a")
        )), 1, 2));
        FakeJs.waitUntil(() -> js.callback(1) != null);
        JSONObject get = new JSONObject(js.callback(1).args.getString(0)).getJSONObject("data");
        assertEquals("a", get.getJSONObject("params").getString("q"));
        assertTrue(get.getString("cookie").contains("_token="));

        // With a JSON Content-Type header, the body is echoed back under "json", so n arrives as
        // "1".
        instance.callNativeMethod("Http", "post", JavaOnlyArray.of(JavaOnlyMap.from(java.util.Map.of(
                "url", "http://qf.example/echo/post", "data", java.util.Map.of("n", "1"),
                "header", java.util.Map.of("Content-Type", "application/json")
        )), 3, 4));
        FakeJs.waitUntil(() -> js.callback(3) != null);
        JSONObject post = new JSONObject(js.callback(3).args.getString(0)).getJSONObject("data");
        assertEquals("POST", post.getString("method"));
        assertEquals("1", post.getJSONObject("json").getString("n"));

        // A request with no "data" key is refused before it is sent. There is no wait here,
        // because the test expects the rejection on callback 6 before callNativeMethod returns.
        instance.callNativeMethod("Http", "post", JavaOnlyArray.of(JavaOnlyMap.from(java.util.Map.of("url", "http://qf.example/echo/post")), 5, 6));
        assertEquals("param error", js.callback(6).args.getMap(0).getString("code"));

        // the same request again within the cache's time is answered from the cache
        for (int id : new int[]{7, 9}) {
            // The arguments are url, no parameters, then a success and failure id: 7/8 on the
            // first pass and 9/10 on the second. Each pass waits for its own answer.
            instance.callNativeMethod("Http", "getWithoutCommonParams", JavaOnlyArray.of("http://qf.example/echo/cached", null, id, id + 1));
            FakeJs.waitUntil(() -> js.callback(id) != null);
        }
        assertEquals(js.callback(7).args.getString(0), js.callback(9).args.getString(0));
    }

    @Test
    public void eventTrackingAnswersEachCall() {
        // metaId is an int and currPage a string, so the call is tested with mixed value types.
        JavaOnlyMap params = JavaOnlyMap.from(java.util.Collections.singletonMap("metaId", 12));
        params.putString("currPage", "home");
        instance.callNativeMethod("QFEventTracking", "pageView", JavaOnlyArray.of(params, 1, 2));
        // pageView answers its success callback with an empty string rather than data.
        assertEquals("", js.callback(1).args.getString(0));
    }
}
