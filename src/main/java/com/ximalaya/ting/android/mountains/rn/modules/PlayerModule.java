/*
 * Bridges the audio player to React Native JavaScript under the module name QFTckPlayer.
 * JavaScript calls setPlayerList to hand a track list and paging data to QFPlayerManager, reads
 * the current track and play state with getCurrentTrackId, and reads or saves the mobile-data
 * playback setting through Use4gUtils. After registerPlayerCallBack adds this module as a status
 * listener on the XmPlayerManager instance, the start, pause and stop callbacks push
 * QFTckPlayerEvent events that carry an event name and a trackId, until unRegisterPlayerCallBack
 * removes it. The other player callbacks are left empty.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.QFPlayerManager;
import com.ximalaya.ting.android.mountains.utils.Use4gUtils;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

@ReactModule(name = PlayerModule.NAME)
public class PlayerModule extends ReactContextBaseJavaModule implements IXmPlayerStatusListener {

    public static final String NAME = "QFTckPlayer";

    /**
     * Same context handed to the superclass; used for player manager lookups, the current activity
     * and the event emitter.
     */
    private ReactApplicationContext context;

    public PlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.context = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 设置播放列表
     *
     * @param params 参数
     * @param response promise回调
     */
    @ReactMethod
    public void setPlayerList(ReadableMap params, Promise response) {
        try {
            // Every value, the paging numbers included, is read with getString, and any exception
            // from the map or from QFPlayerManager lands in the catch and rejects the promise.
            String list = params.getString("list");//播放的trackId列表
            String trackId = params.getString("trackId");//当前播放的trackId
            String albumId = params.getString("albumId");//专辑ID
            String type = params.getString("type");//专辑类型
            String pageNo = params.getString("pageNo");//当前专辑列表的页数
            String pageSize = params.getString("pageSize");//专辑列表每一页的条数
            String orderBy = params.getString("orderBy");//分页排序
            // The arguments pass orderBy before pageNo and pageSize, which is a different order
            // from the one the values are read in above.
            QFPlayerManager.playList(context.getCurrentActivity(), list, trackId, albumId, type, orderBy, pageNo, pageSize);

            // Resolves with an empty string once playList returns; it carries no result data.
            response.resolve("");
        } catch (Exception e) {
            response.reject(e);
        }
    }

    /**
     * 注册一个原生的播放监听
     * @param response
     */
    @ReactMethod
    public void registerPlayerCallBack(Promise response) {
        // Until this runs, onPlayStart, onPlayPause and onPlayStop are not called for this module,
        // so JavaScript receives no QFTckPlayerEvent events.
        XmPlayerManager.getInstance(context).addPlayerStatusListener(this);
        response.resolve("");
    }

    /**
     * 反注册一个原生的播放监听
     * @param response
     */
    @ReactMethod
    public void unRegisterPlayerCallBack(Promise response) {
        // Pairs with registerPlayerCallBack: it removes this same instance, after which the status
        // callbacks stop reaching JavaScript.
        XmPlayerManager.getInstance(context).removePlayerStatusListener(this);
        response.resolve("");
    }

    /**
     * 获取当前播放的唯一标识符trackId
     * @param response
     */
    @ReactMethod
    public void getCurrentTrackId(Promise response) {
        // Looks the track up through the application instance, while the event callbacks below
        // pass the module context.
        Track track = PlayTools.getPlayingTask(MainApplication.getInstance());
        WritableMap map = Arguments.createMap();
        // Example: a track with data id 42 that is playing resolves {event: play, trackId: "42"};
        // with no track it resolves {event: other, trackId: "0"}, so "0" means no current track.
        if(track != null){
            if (XmPlayerManager.getInstance(context).isPlaying()){
                map.putString("event", "play");
            } else {
                map.putString("event", "pause");
            }
            map.putString("trackId", String.valueOf(track.getDataId()));
        } else {
            map.putString("event", "other");
            map.putString("trackId", "0");
        }
        response.resolve(map);
    }

    /**
     * Event：用在播放开始和暂停的时候，用来通知页面切换样式
     */
    @Override
    public void onPlayStart() {
        WritableMap map = Arguments.createMap();
        Track track = PlayTools.getPlayingTask(context);
        // The event is sent only when a current track is found; with none, the start passes
        // without an event.
        if(track != null){
            map.putString("trackId", String.valueOf(track.getDataId()));
            map.putString("event", "play");
            // All three status events share the name QFTckPlayerEvent, so JavaScript tells them
            // apart by the event field: play, pause or stop.
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("QFTckPlayerEvent", map);
        }
    }

    /**
     * Same shape as onPlayStart with event pause; the order of keys in the map makes no difference
     * to JavaScript.
     */
    @Override
    public void onPlayPause() {
        WritableMap map = Arguments.createMap();
        Track track = PlayTools.getPlayingTask(context);
        if(track != null){
            map.putString("event", "pause");
            map.putString("trackId", String.valueOf(track.getDataId()));
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("QFTckPlayerEvent", map);
        }
    }

    /**
     * Reports stop with the track getPlayingTask still returns; when it returns null, nothing is
     * sent.
     */
    @Override
    public void onPlayStop() {
        WritableMap map = Arguments.createMap();
        Track track = PlayTools.getPlayingTask(context);
        if(track != null){
            map.putString("event", "stop");
            map.putString("trackId", String.valueOf(track.getDataId()));
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("QFTckPlayerEvent", map);
        }
    }

    /**
     * Completion, preparing, switching, buffering and progress callbacks do nothing, so only
     * start, pause and stop are forwarded to JavaScript.
     */
    @Override
    public void onSoundPlayComplete() {

    }

    @Override
    public void onSoundPrepared() {

    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingStop() {

    }

    @Override
    public void onBufferProgress(int percent) {

    }

    @Override
    public void onPlayProgress(int currPos, int duration) {

    }

    /**
     * Errors send no event to JavaScript; this method just returns false.
     */
    @Override
    public boolean onError(XmPlayerException e) {
        return false;
    }




    /**
     * 获取当前是否设置当前是否在4g网络下播放
     * @param response
     */
    @ReactMethod
    public void isUseWANPlayMusic(Promise response){
        // Resolves the setting as a number, 1 for on and 0 for off, not as a boolean.
        response.resolve(Use4gUtils.isUse4gPlayMusic() ? 1 : 0);
    }

    /**
     * 保存当前是否在4g网络下播放的设置
     * @param response
     */
    @ReactMethod
    public void saveUseWANPlayMusic(int value, Promise response){
        // Only the exact value 1 turns the setting on; 0, 2 or -1 all save false. The promise
        // resolves with null after saving.
        Use4gUtils.saveUse4gPlayMusic(value == 1);
        response.resolve(null);
    }
}
