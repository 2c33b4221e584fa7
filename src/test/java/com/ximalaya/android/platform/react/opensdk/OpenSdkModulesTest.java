/*
 * Tests the RN_Services, RN_Authorize and RN_XMSDKPlayer native modules by calling them through a
 * CatalystInstance, as JS would, against the local server started by the rule. Each native call
 * passes its success and error callback ids as its last two arguments. FakeJs records every
 * callback invocation, and answer(id) runs the main looper until the callback with that id
 * arrives. setUp clears the token-state listener, starts the platform on the local server, and
 * then attaches the recorder to the app instance. tearDown detaches it again.
 */
package com.ximalaya.android.platform.react.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.CatalystInstance;
import com.ximalaya.android.platform.opensdk.XMAuthorizeHelper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.RnCommand;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;
import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.AppStateRule;
import localserver.LocalServerRule;

/**
 * RN_Services and RN_Authorize called as JS calls them, in a React instance of the app's pool with
 * the modules of the platform's package.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSdkModulesTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final FakeJs js = new FakeJs();
    private CatalystInstance instance;

    @Before
    public void setUp() {
        // Clears any token-state listener left on the shared CommonRequest singleton before the
        // platform starts.
        CommonRequest.getInstanse().setITokenStateChange(null);
        OpenSdkTestSupport.startPlatform(serverRule.server);
        instance = RnCommand.appInstance("any");
        // Only calls made after this line are recorded, so every native call in a test must come
        // after setUp.
        instance.addJSCallListener(js);
    }

    @After
    public void tearDown() {
        instance.removeJSCallListener(js);
    }

    /**
     * Waits up to FakeJs.waitUntil's 15-second limit and returns the callback's arguments.
     * callback(id) returns the first recorded match, so reusing an id within one test would read
     * the older answer.
     */
    private ReadableArray answer(int id) {
        FakeJs.waitUntil(() -> js.callback(id) != null);
        return js.callback(id).args;
    }

    @Test
    public void servicesAnswerQueries() {
        JavaOnlyMap albums = new JavaOnlyMap();
        albums.putInt("category_id", 2);
        albums.putInt("calc_dimension", 1);
        // The arguments are the query map, success id 1 and error id 2, so answer(1) reads the
        // success result.
        instance.callNativeMethod("RN_Services", "getAlbumsList", JavaOnlyArray.of(albums, 1, 2));
        ReadableMap page = answer(1).getMap(0);
        assertEquals("Summer Songs", page.getArray("albums").getMap(0).getString("album_title"));

        JavaOnlyMap search = new JavaOnlyMap();
        search.putString("q", "news");
        instance.callNativeMethod("RN_Services", "searchAlbums", JavaOnlyArray.of(search, 3, 4));
        assertEquals(1004, answer(3).getMap(0).getArray("albums").getMap(0).getInt("id"));

        JavaOnlyMap missing = new JavaOnlyMap();
        missing.putInt("album_id", 999);
        // There is no album 999, so the answer comes on error callback 6, carrying code "404" from
        // the server.
        instance.callNativeMethod("RN_Services", "getAlbumsBrowse", JavaOnlyArray.of(missing, 5, 6));
        assertEquals("404", answer(6).getMap(0).getString("code"));

        // a long (30 days in ms) reaches JS with its value
        JavaOnlyMap batch = new JavaOnlyMap();
        batch.putString("ids", "1001");
        instance.callNativeMethod("RN_Services", "getAlbumsBatch", JavaOnlyArray.of(batch, 7, 8));
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647, so any narrowing to int would change the value. It is read as a double,
        // the bridge's number type, and the delta of 0 requires an exact match.
        assertEquals(2592000000d, answer(7).getArray(0).getMap(0).getDouble("updated_at"), 0);
    }

    @Test
    public void playerModuleLeavesThePlayerWhenItsInstanceIsDestroyed() throws Exception {
        Object module = instance.getNativeModule("RN_XMSDKPlayer");
        // Reads XmPlayerManager's private listener list by reflection, because the player module
        // joins it when created. The same list object is checked again after destroy().
        java.lang.reflect.Field field = XmPlayerManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        java.util.List<?> listeners = (java.util.List<?>) field.get(XmPlayerManager.getInstance(RuntimeEnvironment.getApplication()));
        assertTrue(listeners.contains(module));
        instance.destroy();
        assertFalse(listeners.contains(module));
    }

    @Test
    public void authorizeAnswersTokenStateAndUserInfo() throws Exception {
        // Before login there is no token, so callback 1 reports it expired and getUserInfo fails
        // on error callback 4 with code "206".
        instance.callNativeMethod("RN_Authorize", "isTokenExpired", JavaOnlyArray.of(1, 2));
        assertTrue(answer(1).getBoolean(0));
        instance.callNativeMethod("RN_Authorize", "getUserInfo", JavaOnlyArray.of(3, 4));
        assertEquals("206", answer(4).getMap(0).getString("code"));

        // Drives the local authorize page with approval and gets back the redirect URL that
        // carries the one-time code.
        String redirect = OpenSdkTestSupport.answerAuthorizePage(com.ximalaya.ting.android.opensdk.constants.DTransferConstants.BASE_OAUTH2_URL
                + "/authorize?client_id=" + CommonRequest.getInstanse().getAppKey() + "&redirect_uri=http%3A%2F%2Fqf.example%2Fcb&state=s", true);
        java.util.HashMap<String, String> exchange = new java.util.HashMap<>();
        exchange.put("sso_code", android.net.Uri.parse(redirect).getQueryParameter("code"));
        exchange.put("redirect_uri", "http://qf.example/cb");
        exchange.put("client_id", CommonRequest.getInstanse().getAppKey());
        OpenSdkTestSupport.Answer<String> token = new OpenSdkTestSupport.Answer<>();
        // Exchanges the code for tokens. token.get() yields the JSON response body.
        CommonRequest.simpleLogin(exchange, token);
        com.google.gson.JsonObject json = new com.google.gson.Gson().fromJson(token.get(), com.google.gson.JsonObject.class);
        // Stores the tokens with an expiry one hour (3,600,000 ms) ahead, so the next
        // isTokenExpired answers false.
        AccessTokenManager.getInstanse().setAccessTokenAndUid(json.get("access_token").getAsString(), json.get("refresh_token").getAsString(),
                System.currentTimeMillis() + 3600_000, json.get("uid").getAsString());

        instance.callNativeMethod("RN_Authorize", "isTokenExpired", JavaOnlyArray.of(5, 6));
        assertFalse(answer(5).getBoolean(0));
        instance.callNativeMethod("RN_Authorize", "getUserInfo", JavaOnlyArray.of(7, 8));
        assertEquals("test-listener", answer(7).getMap(0).getString("nickname"));
    }

    @Test
    public void theLoginOutcomeReachesACallbackThatNothingElseHolds() {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // The anonymous callback is referenced only by the listener. The failure still reaches it
        // after the forced collection only if the listener holds it strongly.
        XMAuthorizeHelper.CustomAuthListener listener = new XMAuthorizeHelper.CustomAuthListener(new XMAuthorizeHelper.ILoginCallback() {
            @Override public void onSuccess() { }
            @Override public void onCancel() { }
            @Override public void onFail() { outcomes.add("fail"); }
        });
        System.gc();
        listener.onXmlyException(new XmlyException());
        assertEquals(List.of("fail"), outcomes);
    }
}
