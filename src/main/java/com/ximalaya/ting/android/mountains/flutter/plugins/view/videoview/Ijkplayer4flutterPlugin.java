/*
 * Maps Flutter method calls onto IjkMediaPlayer instances, each one identified by an int handed
 * out by "play". Two SparseArrays hold the player and its MediaDataSource under the same id, and
 * "release" clears both together. Any later call must carry an id that a previous "play" returned.
 * Player callbacks are sent back over the same channel the plug-in was registered on, so Dart can
 * match each event to its player by id.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The video player plug-in: on the channel CHANNEL, "play" {url} starts a player that reads the
 * video through MediaDataSource (the range fetcher with its memory and disk caches) and answers its
 * id; "pause", "resume" and "release" take {id}. The player's events come back as "onPrepared"
 * {id, size}, "onCompletion" {id} and "onError" {id}.
 */
public class Ijkplayer4flutterPlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "flutter.io/XMViewView";

    /**
     * Kept so that player listeners can push events back to Dart; it is the same channel this
     * handler is registered on.
     */
    private final MethodChannel mChannel;
    private final SparseArray<IjkMediaPlayer> mPlayers = new SparseArray<>();
    private final SparseArray<MediaDataSource> mSources = new SparseArray<>();
    /**
     * Ids are never reused, so a released id stays unknown; after 2^31 - 1 plays, the increment
     * would wrap to negative values.
     */
    private int mNextId = 1;

    private Ijkplayer4flutterPlugin(MethodChannel channel) {
        mChannel = channel;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        VideoEnv.init(registrar.context(), null);
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        channel.setMethodCallHandler(new Ijkplayer4flutterPlugin(channel));
    }

    private Map<String, Object> event(int id) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        return args;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("play".equals(call.method)) {
            // The first "play" answers 1 and the next answers 2, and each listener captures its
            // own final id.
            final int id = mNextId++;
            final MediaDataSource source = new MediaDataSource((String) call.argument("url"));
            IjkMediaPlayer player = new IjkMediaPlayer();
            player.setDataSource(source);
            // Playback starts on its own once preparation finishes, so "play" does not need a
            // following "resume"; the size reported is whatever the source reports at that moment.
            player.setOnPreparedListener(mp -> {
                mp.start();
                Map<String, Object> args = event(id);
                args.put("size", source.getSize());
                mChannel.invokeMethod("onPrepared", args);
            });
            player.setOnCompletionListener(mp -> mChannel.invokeMethod("onCompletion", event(id)));
            player.setOnErrorListener((mp, what, extra) -> {
                mChannel.invokeMethod("onError", event(id));
                return true;
            });
            mPlayers.put(id, player);
            mSources.put(id, source);
            // prepareAsync returns at once, so Dart receives the id through result.success before
            // any onPrepared event that carries it.
            player.prepareAsync();
            result.success(id);
            return;
        }
        // A missing id, an id never issued, or an already released id all give "no_player"; an
        // unknown method name reaches notImplemented only if its id is valid.
        Integer id = call.argument("id");
        IjkMediaPlayer player = id == null ? null : mPlayers.get(id);
        if (player == null) {
            result.error("no_player", "no player " + id, null);
            return;
        }
        switch (call.method) {
            case "pause":
                player.pause();
                break;
            case "resume":
                player.start();
                break;
            case "release":
                player.release();
                // Never null here, because "play" always puts a source under the same id as its
                // player.
                mSources.get(id).release();
                mPlayers.remove(id);
                mSources.remove(id);
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }
}
