/*
 * Drives QFTckPlayer and RN_XMSDKPlayer by calling them through a pooled React instance's catalyst
 * instance, as JS would. The events they emit are then read back from the FakeJs listener. setUp
 * resets the player singletons, starts the platform on the local server, takes a React instance
 * from ReactInstanceHub, attaches the listener, initialises the player view and resumes the
 * context with an activity. tearDown detaches the listener and clears the playlist.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import localserver.AppStateRule;
import localserver.LocalServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The RN player modules, QFTckPlayer and RN_XMSDKPlayer, called as JS calls them in a React
 * instance of the app's pool (the app's and the platform's packages): they play, and the player's
 * events come back to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerModulesTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final FakeJs js = new FakeJs();
    private CatalystInstance instance;
    private XmPlayerManager player;

    @Before
    public void setUp() throws Exception {
        // The player singletons are reset so that no player state carries over between tests.
        com.ximalaya.ting.android.mountains.utils.PlayerSingletons.reset();
        com.ximalaya.ting.android.mountains.utils.PlayerSingletons.useWifi();
        MainApplication app = MainApplication.getInstance();
        OpenSdkTestSupport.startPlatform(serverRule.server);
        player = XmPlayerManager.getInstance(app);
        // acquireBundle("any") gives an instance from the pool, and its current React context
        // supplies the catalyst instance used for all calls.
        ReactApplicationContext context = (ReactApplicationContext) ReactInstanceHub.getInstance().acquireBundle("any")
                .getReactInstanceManager().getCurrentReactContext();
        instance = context.getCatalystInstance();
        // The listener is attached to this instance only, not globally.
        instance.addJSCallListener(js);
        app.initPlayerView();
        // the RN screen is in front
        context.onHostResume(org.robolectric.Robolectric.buildActivity(
                com.ximalaya.ting.android.mountains.base.BaseActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        instance.removeJSCallListener(js);
        player.resetPlayList();
    }

    private static JSONObject track(long id) throws Exception {
        String url = "http://qf.example/audio/" + id + ".wav";
        // Registers a 3000 ms duration with no preparation delay for the URL, so ShadowMediaPlayer
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return new JSONObject().put("id", id).put("track_title", "T" + id).put("play_url_32", url);
    }

    @Test
    public void qfTckPlayerPlaysTheListAndTellsJs() throws Exception {
        // The trailing integers fill the callback arguments as ids, the way the bridge passes
        // callbacks.
        instance.callNativeMethod("QFTckPlayer", "registerPlayerCallBack", JavaOnlyArray.of(1, 2));
        String list = new JSONArray().put(track(11)).put(track(12)).toString();
        // Every map value is a string, and the list is a JSON string. trackId "12" picks the
        // second track.
        instance.callNativeMethod("QFTckPlayer", "setPlayerList", JavaOnlyArray.of(JavaOnlyMap.from(java.util.Map.of(
                "list", list, "trackId", "12", "albumId", "9", "type", "1", "pageNo", "1", "pageSize", "20",
                "orderBy", "1")), 3, 4));
        FakeJs.waitUntil(() -> findEvent("QFTckPlayerEvent") != null);
        FakeJs.Call event = findEvent("QFTckPlayerEvent");
        // The emitted event's payload is the second argument of emit; it must report play for
        // track 12.
        assertEquals("play", event.args.getMap(1).getString("event"));
        assertEquals("12", event.args.getMap(1).getString("trackId"));
        instance.callNativeMethod("QFTckPlayer", "unRegisterPlayerCallBack", JavaOnlyArray.of(5, 6));
    }

    @Test
    public void xmSdkPlayerPlaysTheTrackOfTheListAndSendsItsEvents() throws Exception {
        JavaOnlyArray list = new JavaOnlyArray();
        // Ids are doubles because numbers from JS arrive as doubles.
        list.pushMap(JavaOnlyMap.from(java.util.Map.of("id", 21.0, "track_title", "T21", "play_url_32", track(21).getString("play_url_32"))));
        list.pushMap(JavaOnlyMap.from(java.util.Map.of("id", 22.0, "track_title", "T22", "play_url_32", track(22).getString("play_url_32"))));
        // The first argument is the track to play (the second map, id 22), and the second is the
        // whole list.
        instance.callNativeMethod("RN_XMSDKPlayer", "playWithTrack", JavaOnlyArray.of(list.getMap(1), list));
        FakeJs.waitUntil(() -> js.find("RCTDeviceEventEmitter", "emit") != null && player.isPlaying());
        assertEquals(22, player.getCurrSound().getDataId());
        assertNotNull(findEvent("XMTrackPlayerDidPlaying"));

        instance.callNativeMethod("RN_XMSDKPlayer", "pauseTrackPlay", JavaOnlyArray.of());
        FakeJs.waitUntil(() -> findEvent("XMTrackPlayerDidPaused") != null);
        instance.callNativeMethod("RN_XMSDKPlayer", "getPlayerState", JavaOnlyArray.of(7, 8));
        // Callback id 7 receives the player state, which must be 1 after the pause.
        assertEquals(1, js.callback(7).args.getInt(0));
        instance.callNativeMethod("RN_XMSDKPlayer", "releasePlayer", JavaOnlyArray.of());
    }

    /**
     * Returns the first recorded emit call whose first argument is the event name, or null if
     * there is none.
     */
    private FakeJs.Call findEvent(String name) {
        for (FakeJs.Call call : js.calls) {
            if (call.method.equals("emit") && name.equals(call.args.getString(0))) {
                return call;
            }
        }
        return null;
    }
}
