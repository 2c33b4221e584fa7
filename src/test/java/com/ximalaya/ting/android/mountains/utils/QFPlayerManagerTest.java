/*
 * Runs the app's player end to end on Robolectric. Album 7's track pages come from the local
 * server, and each track's audio URL is registered with ShadowMediaPlayer at
 * PlayerEndpoints.TRACK_SECONDS long. setUp clears the player singletons and puts the device on
 * wifi before it obtains the player, so each test binds the player to its own application. One
 * listener appends every status event to a list the tests assert on, and tearDown detaches it,
 * empties the play list and releases QFPlayerManager's timer. Time moves only through idle and
 * idleFor on the main looper. Where a server thread is involved, waitFor mixes real sleeps with
 * idling.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.player.FakePlayerActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.PlayerEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's player: album tracks from the local server played through QFPlayerManager, the
 * player overlay, the player's controls and play modes, study progress and the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class QFPlayerManagerTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule rule = new LocalServerRule();

    /**
     * Event names in arrival order, for example "switch 7002" when the sound changes to track
     * 7002.
     */
    private final List<String> events = new ArrayList<>();
    private final IXmPlayerStatusListener listener = new IXmPlayerStatusListener() {
        public void onPlayStart() { events.add("start"); }
        public void onPlayPause() { events.add("pause"); }
        public void onPlayStop() { events.add("stop"); }
        public void onSoundPlayComplete() { events.add("complete"); }
        public void onSoundPrepared() { events.add("prepared"); }
        // Records only the new sound's id, b, so each switch shows where playback went.
        public void onSoundSwitch(PlayableModel a, PlayableModel b) { events.add("switch " + b.getDataId()); }
        public void onBufferingStart() { }
        public void onBufferingStop() { }
        public void onBufferProgress(int percent) { }
        public void onPlayProgress(int pos, int duration) { events.add("progress"); }
        // Returning false leaves error handling to the player; the test only records the message.
        public boolean onError(XmPlayerException e) { events.add("error " + e.getMessage()); return false; }
    };
    private XmPlayerManager player;

    @Before
    public void setUp() throws Exception {
        // Must come before getInstance, otherwise a player built on an earlier test's application
        // would be reused.
        PlayerSingletons.reset();
        // On wifi the player does not stop to show the mobile-data notice, so playback starts
        // directly.
        PlayerSingletons.useWifi();
        player = XmPlayerManager.getInstance(MainApplication.getInstance());
        player.addPlayerStatusListener(listener);
    }

    @After
    public void tearDown() {
        // The listener is removed first, so emptying the play list does not add events after the
        // test.
        player.removePlayerStatusListener(listener);
        player.resetPlayList();
        QFPlayerManager.releaseTimer();
    }

    /** GETs a page of album 7 from the local server, registering each track's audio as the media stack would. */
    private String page(int pageNo) throws Exception {
        // pageSize 3 splits the album into pages, so page 1 holds tracks 7001–7003 and page 2
        // starts with 7004.
        HttpURLConnection c = (HttpURLConnection) new URL(Environment.getUrl(
                "/api/track/play/list?albumId=7&type=3&orderBy=1&pageNo=" + pageNo + "&pageSize=3")).openConnection();
        try (InputStream in = c.getInputStream()) {
            JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("result");
            for (int i = 0; i < list.length(); i++) {
                // Without this registration the shadow media player would not know the URL. Each
                // track gets a duration of TRACK_SECONDS × 1000 ms and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getJSONObject(i).getString("play_url_32")),
                        new ShadowMediaPlayer.MediaInfo(PlayerEndpoints.TRACK_SECONDS * 1000, 0));
            }
            // Returns the raw JSON array, which QFPlayerManager.playList takes as a string and the
            // tests also parse into Track objects with Gson.
            return list.toString();
        }
    }

    private static void idle() {
        // Runs the tasks that are due now without moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playListStartsTheTrackAndOpensTheOverlayWithItsTitle() throws Exception {
        MainApplication.getInstance().initPlayerView();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // "7002" picks the second track of page 1 to start, which is why the overlay shows "Track
        // 2 of album 7".
        QFPlayerManager.playList(activity, page(1), "7002", "7", "3", "1", "1", "3", "Album seven");
        idle();

        assertTrue(player.isPlaying());
        assertEquals(7002, player.getCurrSound().getDataId());
        assertTrue(events.contains("switch 7002"));
        assertTrue(events.contains("start"));
        FakePlayerActivity overlay = FakePlayerActivity.getInstance();
        assertTrue(overlay.isOpened());
        // The overlay is attached to the current activity's content view rather than opened as its
        // own activity.
        assertEquals(activity.findViewById(android.R.id.content), overlay.getParent());
        assertEquals("Track 2 of album 7", ((TextView) overlay.findViewById(R.id.tv_player_sound_title)).getText().toString());
        assertEquals("Album seven", ((TextView) overlay.findViewById(R.id.player_album)).getText().toString());

        // a swipe down (here, the close button) hides the overlay and the ball is asked for
        overlay.findViewById(R.id.player_back).performClick();
        idle();
        assertFalse(overlay.isOpened());
    }

    @Test
    public void trackPlayerShowsTheTrackAndTheBallReopensTheOverlay() throws Exception {
        // Overlay permission is granted before the views are initialised, since the ball has to
        // show as a window later.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        MainApplication.getInstance().initPlayerView();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        QFPlayerManager.playList(activity, page(1), "7003", "7", "3", "1", "1", "3", "Album seven");
        idle();

        activity.startActivity(com.ximalaya.android.router.Router.createIntent("trackPlayer"));
        // Robolectric only records the started intent, so the test builds PlayerActivity itself
        // from that intent.
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ximalaya.ting.android.mountains.pages.player.PlayerActivity.class.getName(),
                started.getComponent().getClassName());
        com.ximalaya.ting.android.mountains.pages.player.PlayerActivity page = Robolectric.buildActivity(
                com.ximalaya.ting.android.mountains.pages.player.PlayerActivity.class, started).setup().get();
        assertEquals("Track 3 of album 7", ((TextView) page.findViewById(R.id.tv_player_sound_title)).getText().toString());
        // Pausing is checked without idling, so the button stops playback synchronously.
        page.findViewById(R.id.ib_player_pause).performClick();
        assertFalse(player.isPlaying());
        page.finish();

        FakePlayerActivity overlay = FakePlayerActivity.getInstance();
        // Closing the overlay brings out the cached ball; tapping the ball is expected to open the
        // overlay again.
        overlay.fakeFinish();
        idle();
        com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView ball =
                com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView.getCachePlayBall();
        assertTrue(ball.isShowing());
        // A down and up 1 ms apart at (10, 10) count as a tap on the ball.
        ball.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(overlay.isOpened());
    }

    @Test
    public void controlsChangeTheStateAndTheListenersHearIt() throws Exception {
        // Gson reads the same JSON into Track objects, so the tests can hand PlayTools a typed
        // list.
        List<Track> tracks = new com.google.gson.Gson().fromJson(page(1),
                new com.google.gson.reflect.TypeToken<List<Track>>() { }.getType());
        PlayTools.playList(MainApplication.getInstance(), tracks, 0);
        idle();
        assertTrue(player.isPlaying());

        // Clearing here means the asserted sequence starts with the pause below.
        events.clear();
        PlayTools.pause(MainApplication.getInstance());
        assertEquals(XmPlayerManager.STATE_PAUSED, player.getPlayerStatus());
        PlayTools.playOrPause(MainApplication.getInstance());
        assertTrue(player.isPlaying());
        PlayTools.seekToByPercent(MainApplication.getInstance(), 0.5f);
        PlayTools.playNext(MainApplication.getInstance());
        idle();
        assertEquals(7002, player.getCurrSound().getDataId());
        PlayTools.playPrev(MainApplication.getInstance());
        idle();
        assertEquals(7001, player.getCurrSound().getDataId());
        // The seek produces a progress event between the restart and the switch, which fixes this
        // order.
        assertEquals("[pause, start, progress, switch 7002]", events.subList(0, 4).toString());
        assertTrue(events.contains("switch 7001"));
        // Back on 7001, the first of the list, there is no previous track but there is a next one.
        assertFalse(player.hasPreSound());
        assertTrue(player.hasNextSound());
    }

    @Test
    public void theEndOfASoundFollowsThePlayMode() throws Exception {
        List<Track> tracks = new com.google.gson.Gson().fromJson(page(1),
                new com.google.gson.reflect.TypeToken<List<Track>>() { }.getType());
        // Index 2 is 7003, the last of the list. After TRACK_SECONDS + 1 seconds of looper time it
        // has ended, and list mode stops on it.
        player.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST);
        player.playList(tracks, 2);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PlayerEndpoints.TRACK_SECONDS + 1));
        // the last track of the list ends the list
        assertTrue(events.contains("complete"));
        assertEquals(7003, player.getCurrSound().getDataId());
        assertFalse(player.isPlaying());

        events.clear();
        player.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
        // Replays 7003 in loop mode, so its end wraps to index 0, which is 7001.
        player.play(2);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PlayerEndpoints.TRACK_SECONDS + 1));
        // in a loop the list starts again
        assertTrue(events.contains("switch 7001"));

        events.clear();
        // The mode changes while 7001 plays; another full length later, the same track is still
        // current and playing.
        player.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PlayerEndpoints.TRACK_SECONDS + 1));
        assertEquals(7001, player.getCurrSound().getDataId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aTrackWithoutAudioReportsAnError() {
        // A track with only an id has no play URL, so playList fails at once with the error state
        // and the "no play url" event.
        Track track = new Track();
        track.setDataId(5);
        player.playList(java.util.Collections.singletonList(track), 0);
        assertEquals(XmPlayerManager.STATE_ERROR, player.getPlayerStatus());
        assertEquals("error no play url", events.get(events.size() - 1));
    }

    @Test
    public void courseProgressReachesTheServerAndTheNextPageJoinsTheList() throws Exception {
        // pageNo 1 and pageSize 3 tell QFPlayerManager which page it is on, so loading more
        // fetches page 2.
        android.content.Intent intent = courseIntent();
        intent.putExtra("pageNo", "1");
        intent.putExtra("pageSize", "3");
        playTheFirstPage(intent);

        List<Track> more = new ArrayList<>();
        QFPlayerManager.addPlayList(new QFPlayerManager.OnPlayListLoadMoreCallback() {
            public void loadMore(List<Track> list) { more.addAll(list); }
            public void failed(Exception e) { }
        });
        waitFor(() -> !more.isEmpty());
        // Page 2 begins after the three tracks of page 1, so its first track is 7004.
        assertEquals(7004, more.get(0).getDataId());
        // Releases the manager that parseIntent and init set up, so its work does not outlive the
        // test.
        QFPlayerManager.getInstance(MainApplication.getInstance()).release();
    }

    @Test
    public void afterASwitchTheProgressGoesUnderTheNewTrack() throws Exception {
        // Progress is keyed "album:track"; the first page has already put "7:7001" there.
        Map<String, Integer> progress = playTheFirstPage(courseIntent());

        // the next track starts without a pause or a stop
        PlayTools.playNext(MainApplication.getInstance());
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // The key for 7002 appearing shows that reports made after the switch go under the new
        // track.
        waitFor(() -> progress.containsKey("7:7002"));
        QFPlayerManager.getInstance(MainApplication.getInstance()).release();
    }

    /** The course player's intent for album 7, played by the signed-in user 42. */
    private static android.content.Intent courseIntent() {
        // Signs in user 42, so progress reports have a user to belong to.
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(42));
        android.content.Intent intent = new android.content.Intent();
        intent.putExtra("albumId", "7");
        intent.putExtra("type", "3");
        return intent;
    }

    /** Plays the album's first page from its first track until its progress reaches the server. */
    private Map<String, Integer> playTheFirstPage(android.content.Intent intent) throws Exception {
        // parseIntent must come before init so that init sees the album and type from the intent.
        QFPlayerManager.parseIntent(intent);
        QFPlayerManager.getInstance(MainApplication.getInstance()).init();
        List<Track> tracks = new com.google.gson.Gson().fromJson(page(1),
                new com.google.gson.reflect.TypeToken<List<Track>>() { }.getType());
        PlayTools.playList(MainApplication.getInstance(), tracks, 0);
        idle();
        // 1.5 s of looper time lets delayed progress reports fire before the server's map is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        Map<String, Integer> progress = PlayerEndpoints.progress(rule.server);
        waitFor(() -> progress.containsKey("7:7001"));
        return progress;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s of real time. The sleep lets server threads
        // answer and idle runs the main-looper callbacks they post, then the final assert fails if
        // the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
