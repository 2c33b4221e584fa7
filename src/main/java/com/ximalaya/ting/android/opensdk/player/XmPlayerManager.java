/*
 * Keeps one process-wide player whose play list holds tracks, a single radio or a day's schedules,
 * and plays one entry at a time through a MediaPlayer built afresh for each switch. play(int)
 * releases the old player, reports the switch, picks a URL and prepares asynchronously. onPrepared
 * then seeks to any remembered position and starts, and onCompletion picks the next index by the
 * play mode and plays it. The instance lock guards the list, index, status and player, and every
 * listener call runs on the main thread.
 */
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl.PlayMode;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The open SDK's player: a play list of tracks, a radio or schedules, played one at a time
 * through Android's MediaPlayer. Listeners hear every change on the main thread; while a sound
 * plays they hear its progress every second. Positions are in milliseconds.
 */
public class XmPlayerManager {
    /** Player states, as MediaPlayer's own. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_END = 8;
    /**
     * Set while prepareAsync runs. In this state play() only sets startWhenPrepared instead of
     * preparing a second time.
     */
    public static final int STATE_PREPARING = 9;

    /** What the list holds. */
    public static final int PLAY_TYPE_NONE = 0;
    /**
     * PLAY_TYPE_TRACK marks a list of tracks. PLAY_TYPE_RADIO covers both a single Radio and a
     * schedule list, so code must check the entry's class to tell them apart.
     */
    public static final int PLAY_TYPE_TRACK = 2;
    public static final int PLAY_TYPE_RADIO = 3;

    /**
     * Milliseconds between progress callbacks; progressTask reposts itself with this delay.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile XmPlayerManager sInstance;
    /**
     * Static and assigned by the constructor. getPlayCacheSize and clearPlayCache see null until
     * getInstance has run once, and sizeOf and delete treat null as an empty cache.
     */
    private static File sCacheDir;

    private final Context context;
    /**
     * Bound to the main looper, so posted listener calls and progress ticks all run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can be added or removed while a notification loop iterates
     * without a ConcurrentModificationException.
     */
    private final List<IXmPlayerStatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds Track, Radio or Schedule entries, never a mix. Every method that switches kind clears
     * the list first, and addTracksToPlayList appends only to a track list.
     */
    private final List<PlayableModel> playList = new ArrayList<>();
    /**
     * Start positions in milliseconds, keyed by the sound's data id. onPrepared consumes the entry
     * for the sound it prepares, and onCompletion drops it so a finished sound starts from 0.
     */
    private final Map<Long, Integer> historyPos = new HashMap<>();
    private final Random random = new Random();

    /**
     * The MediaPlayer of the current sound only. Each callback compares its player with this field
     * and ignores callbacks from a released player.
     */
    private MediaPlayer player;
    private int status = STATE_IDLE;
    /**
     * Position of the current sound in playList, or -1 when none is chosen. playRadio and
     * playSchedule set it to -1 first, so play(i) reports the switch as coming from no sound.
     */
    private int index = -1;
    private int playType = PLAY_TYPE_NONE;
    private PlayMode playMode = PlayMode.PLAY_MODEL_LIST;
    /**
     * Applied on every start, so a tempo set while paused or preparing takes effect once playback
     * begins.
     */
    private float tempo = 1f;
    /**
     * Kept so onPrepared can apply the volume to each new player, including one built after
     * setVolume was called.
     */
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    /**
     * When true, onPrepared starts playback. pause and stop clear it, so a sound paused during
     * preparation stays prepared instead of starting.
     */
    private boolean startWhenPrepared;
    /**
     * Only init sets this flag, and nothing in this class clears it.
     */
    private boolean connected;

    /**
     * Runs on the main thread and holds the lock while reading the player, so it cannot race a
     * release. It reposts itself only while the status is STARTED, so the first tick in any other
     * state ends the loop. Example: at 12000 of 180000 ms it sends onPlayProgress(12000, 180000),
     * then sends again about a second later.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            synchronized (XmPlayerManager.this) {
                if (status == STATE_STARTED && player != null) {
                    int pos = player.getCurrentPosition();
                    int duration = player.getDuration();
                    for (IXmPlayerStatusListener l : listeners) {
                        l.onPlayProgress(pos, duration);
                    }
                    handler.postDelayed(this, PROGRESS_INTERVAL);
                }
            }
        }
    };

    private XmPlayerManager(Context context) {
        // Prefers the application context so the singleton does not hold an Activity. It falls
        // back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sCacheDir = new File(this.context.getCacheDir(), "xm_player_cache");
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static XmPlayerManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (XmPlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new XmPlayerManager(context);
                }
            }
        }
        return sInstance;
    }

    /** Starts the player service; until then isConnected() is false. */
    public void init() {
        // Only sets the flag read by isConnected; the playback methods do not check it.
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        // Ignores null and duplicates, so a listener added twice is still called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- the list

    public synchronized void playList(List<Track> tracks, int startIndex) {
        // setPlayList has already clamped index, so play(index) plays a valid entry. With an empty
        // or null list, index is -1 and play does nothing.
        setPlayList(tracks, startIndex);
        play(index);
    }

    public void playList(CommonTrackList trackList, int startIndex) {
        // A null wrapper is passed on as a null list, which empties the play list.
        playList(trackList != null ? trackList.getTracks() : null, startIndex);
    }

    public void playList(TrackList trackList, int startIndex) {
        playList(trackList != null ? trackList.getTracks() : null, startIndex);
    }

    /** Replaces the list and points at startIndex without playing. */
    public synchronized void setPlayList(List<Track> tracks, int startIndex) {
        // Releases the old player first, so no callback from the previous sound can act on the new
        // list.
        releasePlayer();
        playList.clear();
        if (tracks != null) {
            playList.addAll(tracks);
        }
        playType = playList.isEmpty() ? PLAY_TYPE_NONE : PLAY_TYPE_TRACK;
        // Clamps startIndex into range: with 5 tracks, 9 gives 4 and -2 gives 0.
        index = playList.isEmpty() ? -1 : Math.max(0, Math.min(startIndex, playList.size() - 1));
    }

    public synchronized void addTracksToPlayList(List<Track> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        // When the list holds a radio, schedules or nothing, these tracks replace it. Index then
        // points at 0, and nothing starts playing.
        if (playType != PLAY_TYPE_TRACK) {
            setPlayList(tracks, 0);
            return;
        }
        // Appends behind the current entries, leaving index and the running sound unchanged.
        playList.addAll(tracks);
    }

    public synchronized void resetPlayList() {
        // stop runs before release, so rememberPosition can still store where a started or paused
        // sound was left.
        stop();
        releasePlayer();
        playList.clear();
        index = -1;
        playType = PLAY_TYPE_NONE;
    }

    /** The tracks of the list; empty while a radio plays. */
    public synchronized List<Track> getPlayList() {
        // Builds a new list on each call, so changes to it do not reach the play list. Radio and
        // Schedule entries are filtered out, leaving it empty during radio play.
        List<Track> tracks = new ArrayList<>();
        for (PlayableModel model : playList) {
            if (model instanceof Track) {
                tracks.add((Track) model);
            }
        }
        return tracks;
    }

    public synchronized Track getTrack(int i) {
        // Returns null for an index out of range or for an entry that is not a Track.
        if (i >= 0 && i < playList.size() && playList.get(i) instanceof Track) {
            return (Track) playList.get(i);
        }
        return null;
    }

    public synchronized PlayableModel getCurrSound() {
        return index >= 0 && index < playList.size() ? playList.get(index) : null;
    }

    public PlayableModel getCurrSoundIgnoreKind(boolean ignoreKind) {
        return getCurrSound();
    }

    public synchronized int getCurrentIndex() {
        return index;
    }

    public int getCurrPlayType() {
        return playType;
    }

    public int getPlayerStatus() {
        return status;
    }

    public boolean isPlaying() {
        // True only in STATE_STARTED, so a sound that is still preparing or is paused reads false.
        return status == STATE_STARTED;
    }

    public void playRadio(Radio radio) {
        if (radio == null) {
            return;
        }
        // Only the list swap is locked here; play(0) takes the lock again on its own.
        synchronized (this) {
            releasePlayer();
            playList.clear();
            playList.add(radio);
            playType = PLAY_TYPE_RADIO;
            index = -1;
        }
        play(0);
    }

    /** Plays the schedules as a list; a negative index picks the programme on air now. */
    public void playSchedule(List<Schedule> schedules, int startIndex) {
        if (schedules == null || schedules.isEmpty()) {
            return;
        }
        // Picks the last schedule whose start-to-end window holds the current "HH:mm" time,
        // comparing them as strings; with no match, startIndex stays 0. At "10:15", a "10:00" to
        // "11:00" entry matches and an "11:00" to "12:00" entry does not. A null end counts as
        // open-ended.
        if (startIndex < 0) {
            startIndex = 0;
            // Locale.US keeps the digits ASCII, so the string comparison against the schedule
            // times works.
            String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            for (int i = 0; i < schedules.size(); i++) {
                Schedule s = schedules.get(i);
                if (s.getStartTime() != null && s.getStartTime().compareTo(now) <= 0
                        && (s.getEndTime() == null || now.compareTo(s.getEndTime()) < 0)) {
                    startIndex = i;
                }
            }
        }
        synchronized (this) {
            releasePlayer();
            playList.clear();
            playList.addAll(schedules);
            playType = PLAY_TYPE_RADIO;
            index = -1;
        }
        // Caps startIndex at the last schedule: 7 with 3 schedules plays index 2.
        play(Math.min(startIndex, schedules.size() - 1));
    }

    // ---------------------------------------------------------------- modes and navigation

    public void setPlayMode(PlayMode mode) {
        // A null mode is ignored and the current mode is kept.
        if (mode != null) {
            playMode = mode;
        }
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public synchronized boolean hasPreSound() {
        // True when a sound precedes the current one, or when LIST_LOOP can wrap to the end of a
        // list of two or more entries.
        return index > 0 || (playMode == PlayMode.PLAY_MODEL_LIST_LOOP && playList.size() > 1);
    }

    public synchronized boolean hasNextSound() {
        // At index 4 of 5, LIST mode gives false and LIST_LOOP gives true.
        return (index >= 0 && index < playList.size() - 1)
                || (playMode == PlayMode.PLAY_MODEL_LIST_LOOP && playList.size() > 1);
    }

    public synchronized void playNext() {
        // Passes completed=false, so a user skip moves to the next entry even in SINGLE_LOOP and
        // SINGLE.
        int next = nextIndex(false);
        if (next >= 0) {
            play(next);
        }
    }

    public synchronized void playPre() {
        if (playList.isEmpty()) {
            return;
        }
        // RANDOM may pick any index, the current one included. The other modes step back one and
        // wrap to the end only in LIST_LOOP.
        if (playMode == PlayMode.PLAY_MODEL_RANDOM) {
            play(random.nextInt(playList.size()));
        } else if (index > 0) {
            play(index - 1);
        } else if (playMode == PlayMode.PLAY_MODEL_LIST_LOOP) {
            play(playList.size() - 1);
        }
    }

    /** The sound after the current one, by the play mode; -1 for none. */
    private int nextIndex(boolean completed) {
        int size = playList.size();
        if (size == 0) {
            return -1;
        }
        switch (playMode) {
            // SINGLE_LOOP repeats the same index when the sound completes by itself; a manual skip
            // moves on as in LIST.
            case PLAY_MODEL_SINGLE_LOOP:
                return completed ? index : (index + 1 < size ? index + 1 : -1);
            // SINGLE stops once the sound completes, but still allows a manual step to the next
            // entry.
            case PLAY_MODEL_SINGLE:
                return completed ? -1 : (index + 1 < size ? index + 1 : -1);
            case PLAY_MODEL_RANDOM:
                // May return the current index again.
                return random.nextInt(size);
            case PLAY_MODEL_LIST_LOOP:
                // Wraps around: with 4 entries, index 3 gives 0, and index -1 also gives 0.
                return (index + 1) % size;
            case PLAY_MODEL_LIST:
            default:
                // LIST, and any mode not matched above, stops after the last entry.
                return index + 1 < size ? index + 1 : -1;
        }
    }

    // ---------------------------------------------------------------- playing

    /** Resumes a paused or prepared sound, or starts the current one again. */
    public synchronized void play() {
        // A paused or prepared player resumes without being rebuilt, so its position is kept.
        if (player != null && (status == STATE_PAUSED || status == STATE_PREPARED)) {
            start();
        } else if (status == STATE_PREPARING) {
            // Defers the start to onPrepared instead of preparing a second time.
            startWhenPrepared = true;
        } else if (index >= 0) {
            // From idle, stopped, completed or error, rebuilds the player for the current index;
            // onPrepared applies any remembered position.
            play(index);
        }
    }

    /** Switches to the sound at position i of the list and plays it. */
    public synchronized void play(int i) {
        if (i < 0 || i >= playList.size()) {
            return;
        }
        // Captured before index changes, so onSoundSwitch receives both the old and the new sound.
        PlayableModel last = getCurrSound();
        // Stores the old sound's position before its player is released, when breakpoint resume is
        // on.
        rememberPosition();
        releasePlayer();
        index = i;
        final PlayableModel current = playList.get(i);
        // The switch is reported before the URL is checked, so listeners hear it even when the
        // sound then fails.
        notifyListeners(l -> l.onSoundSwitch(last, current));
        String url = playUrl(current);
        if (TextUtils.isEmpty(url)) {
            // With no URL the status becomes ERROR and no player is made; player stays null after
            // releasePlayer.
            fail(0, 0, "no play url");
            return;
        }
        // A fresh MediaPlayer is made for each sound. Each listener set below checks p == player,
        // so late callbacks from a released player do nothing.
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(p -> onPrepared(p));
        mp.setOnCompletionListener(p -> onCompletion(p));
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == player) {
                fail(what, extra, "play error " + what + "/" + extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        mp.setOnBufferingUpdateListener((p, percent) -> {
            if (p == player) {
                notifyListeners(l -> l.onBufferProgress(percent));
            }
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (p == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                notifyListeners(IXmPlayerStatusListener::onBufferingStart);
            } else if (p == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                notifyListeners(IXmPlayerStatusListener::onBufferingStop);
            }
            // Returning false leaves any further handling of the info event to MediaPlayer.
            return false;
        });
        try {
            mp.setDataSource(url);
            // The status is set before prepareAsync, so a play() call during preparation only sets
            // the start flag.
            status = STATE_PREPARING;
            // A switch always starts playing on its own; a pause() before preparation ends clears
            // this flag.
            startWhenPrepared = true;
            notifyListeners(IXmPlayerStatusListener::onBufferingStart);
            mp.prepareAsync();
        } catch (Exception e) {
            // setDataSource failures, such as a bad path, are reported through onError with what
            // and extra both 0.
            fail(0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private synchronized void onPrepared(MediaPlayer mp) {
        // Ignores a prepare from a player that has since been replaced.
        if (mp != player) {
            return;
        }
        status = STATE_PREPARED;
        // Applies the volume kept from setVolume, which may have been set while no player existed.
        mp.setVolume(leftVolume, rightVolume);
        PlayableModel current = getCurrSound();
        // Consumes the remembered position, so it applies once, and uses it only when it lies
        // inside the sound. In a 180000 ms sound, 30000 seeks, while 0 or 200000 does not.
        Integer pos = current != null ? historyPos.remove(current.getDataId()) : null;
        if (pos != null && pos > 0 && pos < mp.getDuration()) {
            mp.seekTo(pos);
        }
        notifyListeners(IXmPlayerStatusListener::onBufferingStop);
        notifyListeners(IXmPlayerStatusListener::onSoundPrepared);
        // The status is checked again because a listener run during the notifications may have
        // called stop and changed it.
        if (startWhenPrepared && status == STATE_PREPARED) {
            start();
        }
    }

    /**
     * Callers hold the lock and have a non-null player in PAUSED or PREPARED.
     */
    private void start() {
        player.start();
        status = STATE_STARTED;
        // Tempo is applied after start because applyTempo acts only in STATE_STARTED.
        applyTempo();
        notifyListeners(IXmPlayerStatusListener::onPlayStart);
        // Removes any pending tick first, so only one progress loop runs even when start is called
        // twice.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /**
     * Holds the lock only while choosing the next index. Notifying and play(next) run afterwards,
     * and play takes the lock itself.
     */
    private void onCompletion(MediaPlayer mp) {
        int next;
        synchronized (this) {
            // Ignores completions from a replaced player and completions that follow an error.
            if (mp != player || status == STATE_ERROR) {
                return;
            }
            status = STATE_COMPLETED;
            handler.removeCallbacks(progressTask);
            PlayableModel current = getCurrSound();
            if (current != null) {
                // Drops any remembered position, so a finished sound starts from 0 next time.
                historyPos.remove(current.getDataId());
            }
            next = nextIndex(true);
        }
        // Listeners hear the completion before the next sound's onSoundSwitch.
        notifyListeners(IXmPlayerStatusListener::onSoundPlayComplete);
        if (next >= 0) {
            play(next);
        }
    }

    public synchronized void pause() {
        // Cleared even while preparing, so the sound stays prepared instead of starting.
        startWhenPrepared = false;
        if (player != null && status == STATE_STARTED) {
            player.pause();
            status = STATE_PAUSED;
            handler.removeCallbacks(progressTask);
            notifyListeners(IXmPlayerStatusListener::onPlayPause);
        }
    }

    public synchronized void stop() {
        startWhenPrepared = false;
        if (player != null && (status == STATE_STARTED || status == STATE_PAUSED
                || status == STATE_PREPARED || status == STATE_COMPLETED)) {
            // Stores a position only for a started or paused sound, as rememberPosition itself
            // checks.
            rememberPosition();
            // The player is kept; play() from STOPPED rebuilds it through play(index).
            player.stop();
            status = STATE_STOPPED;
            handler.removeCallbacks(progressTask);
            notifyListeners(IXmPlayerStatusListener::onPlayStop);
        }
    }

    public synchronized void seekTo(int ms) {
        if (player != null && (status == STATE_STARTED || status == STATE_PAUSED
                || status == STATE_PREPARED || status == STATE_COMPLETED)) {
            // A negative target becomes 0. The position read right after the seek is reported at
            // once instead of waiting for the next tick.
            player.seekTo(Math.max(0, ms));
            int pos = player.getCurrentPosition();
            int duration = player.getDuration();
            notifyListeners(l -> l.onPlayProgress(pos, duration));
        } else {
            // With no usable player, for example while preparing or after an error, the target is
            // stored as the sound's remembered position. onPrepared applies it when that sound is
            // prepared.
            PlayableModel current = getCurrSound();
            if (current != null) {
                historyPos.put(current.getDataId(), ms);
            }
        }
    }

    public synchronized void seekToByPercent(float percent) {
        if (player != null && status != STATE_PREPARING && status != STATE_ERROR) {
            // A percent of 0.25 in a 200000 ms sound seeks to 50000; the cast drops any fraction.
            seekTo((int) (player.getDuration() * percent));
        }
    }

    /** The position to start the sound with this id at, when it is played next. */
    public synchronized void setHistoryPos(long trackId, int pos) {
        // Applied and then dropped in onPrepared, when the sound with this data id is prepared.
        historyPos.put(trackId, pos);
    }

    public synchronized void setTempo(float tempo) {
        // Stored even when nothing is playing; start applies it later.
        this.tempo = tempo;
        applyTempo();
    }

    public float getTempo() {
        return tempo;
    }

    public synchronized void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        // The stored values are also applied in onPrepared, so a player made later gets them too.
        if (player != null && status != STATE_ERROR) {
            player.setVolume(left, right);
        }
    }

    /** Bytes held by the player's cache. */
    public static long getPlayCacheSize() {
        // Returns 0 when the cache directory is missing or getInstance has not run yet.
        return sizeOf(sCacheDir);
    }

    public void clearPlayCache() {
        // Removes the cache directory together with its contents.
        delete(sCacheDir);
    }

    // ---------------------------------------------------------------- helpers

    private String playUrl(PlayableModel model) {
        XmPlayerConfig config = XmPlayerConfig.getInstance(context);
        if (model instanceof Track) {
            Track track = (Track) model;
            String saved = track.getDownloadedSaveFilePath();
            // A downloaded copy wins only when its path is an existing regular file.
            if (!TextUtils.isEmpty(saved) && new File(saved).isFile()) {
                return saved;
            }
            if (config.isUseTrackHighBitrate() && !TextUtils.isEmpty(track.getPlayUrl64())) {
                return track.getPlayUrl64();
            }
            // Prefers the 32 URL and falls back to the 64 URL. If both are empty the result is
            // empty or null, which play reports as an error.
            return !TextUtils.isEmpty(track.getPlayUrl32()) ? track.getPlayUrl32() : track.getPlayUrl64();
        } else if (model instanceof Radio) {
            Radio radio = (Radio) model;
            // The high-bitrate order is 64 AAC, 64 TS, 24 AAC, 24 TS, and the low order swaps the
            // rates. The first non-empty URL wins; if all four are empty, the method returns null.
            String[] urls = config.isUseRadioHighBitrate()
                    ? new String[]{radio.getRate64AacUrl(), radio.getRate64TsUrl(), radio.getRate24AacUrl(), radio.getRate24TsUrl()}
                    : new String[]{radio.getRate24AacUrl(), radio.getRate24TsUrl(), radio.getRate64AacUrl(), radio.getRate64TsUrl()};
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
        } else if (model instanceof Schedule) {
            // A schedule plays its listen-back URL, which may be null.
            return ((Schedule) model).getListenBackUrl();
        }
        return null;
    }

    private void applyTempo() {
        if (player != null && status == STATE_STARTED) {
            try {
                // A RuntimeException, such as one for an unsupported speed, is only printed, so
                // playback continues at the old speed.
                player.setPlaybackParams(new PlaybackParams().setSpeed(tempo));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Keeps where the current sound was left, when sounds resume where they were left. */
    private void rememberPosition() {
        PlayableModel current = getCurrSound();
        // Stores a position only when the config turns on breakpoint resume and the player is
        // started or paused. A sound still preparing therefore keeps any position stored earlier.
        if (player != null && current != null && XmPlayerConfig.getInstance(context).isBreakpointResume()
                && (status == STATE_STARTED || status == STATE_PAUSED)) {
            historyPos.put(current.getDataId(), player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        // Stops the progress ticks before releasing. The status falls to IDLE even when no player
        // existed.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        status = STATE_IDLE;
    }

    private void fail(int what, int extra, String message) {
        // The player is kept; a later play() goes through play(index), which releases it.
        status = STATE_ERROR;
        handler.removeCallbacks(progressTask);
        XmPlayerException e = new XmPlayerException(what, extra, message);
        notifyListeners(l -> l.onError(e));
    }

    private interface Call {
        void on(IXmPlayerStatusListener listener);
    }

    /**
     * On the main thread the calls run at once, in listener order. From any other thread they are
     * posted, so they run later, in the order they were posted.
     */
    private void notifyListeners(Call call) {
        Runnable r = () -> {
            for (IXmPlayerStatusListener l : listeners) {
                call.on(l);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Sums file lengths recursively. A directory whose listFiles returns null counts as 0.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes the children before the directory, since File.delete fails on a non-empty directory;
     * failures are not reported.
     */
    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
