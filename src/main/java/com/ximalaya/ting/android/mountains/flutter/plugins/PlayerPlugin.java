/*
 * Bridges the SDK audio player and Flutter: incoming method calls start playback of a list, report
 * the current track id, or pause playback and hide the floating player ball. They also add or
 * remove this object as a player status listener. Outgoing events go through an EventChannel whose
 * sink is captured in onListen. The play, pause, stop and complete callbacks push a map with an
 * "event" key through that sink. Events reach Flutter only after registerPlayerCallBack has been
 * called and Flutter is listening on the event channel; otherwise they are dropped.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.QFPlayerManager;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PlayerPlugin extends XMMethodChannel.XMMethodCallHandler implements IXmPlayerStatusListener{
	private static final String NAME = "XMTrackPlayer";
	private final EventChannel eventChannel;
	/**
	 * Set each time Flutter starts listening and never cleared, so every sender must check both
	 * the reference and its target for null before using it.
	 */
	private WeakReference<EventChannel.EventSink> eventSinkWeakReference;

	public PlayerPlugin(PluginRegistry.Registrar registrar) {
		super(registrar);
		eventChannel = new EventChannel(registrar.messenger(),"XMFlutter." + NAME);
		eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
			@Override
			public void onListen(Object o, EventChannel.EventSink eventSink) {
				// A new listen replaces any earlier sink; onCancel leaves the old one in place.
				eventSinkWeakReference = new WeakReference<>(eventSink);
			}

			@Override
			public void onCancel(Object o) {

			}
		});


	}

	@Override
	public void realMethodCall(MethodCall call, MethodChannel.Result result) {
		switch (call.method){
			case "playTrackList":
				// Every argument is cast to String, so Flutter must send them as strings (pageNo
				// "1", not 1); a non-string value throws ClassCastException here.
				playList(result,(String)call.argument("list"),(String)call.argument("trackId"),(String)call.argument("albumId"),(String)call.argument("type"),(String)call.argument("orderBy"),(String)call.argument("pageNo"),(String)call.argument("pageSize"),(String)call.argument("albumTitle"));
				break;
			case "registerPlayerCallBack":
				// From here on the on* callbacks below fire and push events; they stop after
				// unRegisterPlayerCallBack removes this same instance.
				XmPlayerManager.getInstance(registrar.context()).addPlayerStatusListener(this);
				result.success(null);
				break;
			case "unRegisterPlayerCallBack":
				XmPlayerManager.getInstance(registrar.context()).removePlayerStatusListener(this);
				result.success(null);
				break;
			case "getCurrentTrackId":
				Track task = PlayTools.getPlayingTask(MainApplication.getInstance());
				if (task != null){
					Map<String, String> map = new HashMap<>();
					// The id is reported only while playing: a paused track still yields a map,
					// but with trackId "0", and having no current task at all yields an error with
					// an empty code and message "-1".
					if (XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying()){
						map.put("trackId",""+task.getDataId());
					}else {
						map.put("trackId","0");
					}
					result.success(map);
				}else {
					result.error("","-1",null);
				}
				break;
			case "clearPlayer":
				// Pauses only if something is playing, but dismisses the floating ball in either
				// case before replying.
				if (PlayTools.isPlaying()){
					PlayTools.pause(registrar.context());
				}
				PlayerBallView.getInstance(registrar.context()).dismiss();
				result.success(null);
				break;
		}
	}

	//播放新开列表
	private void playList(MethodChannel.Result result,String list, String trackId,String albumId,String type,String orderBy,String pageNo,String pageSize,String albumTitle){
		// Needs the registrar's activity rather than its context; the reply is sent at once,
		// without waiting for playback to begin.
		QFPlayerManager.playList(registrar.activity(),list,trackId,albumId,type,orderBy,pageNo,pageSize,albumTitle);
		result.success(null);
	}

	@Override
	public void onPlayStart() {
		Track task = PlayTools.getPlayingTask(registrar.context());
		Map<String,String> map = new HashMap<>();
		map.put("event","play");
		// With no current task the play event is not sent at all, whereas pause, stop and complete
		// are sent with only the "event" key.
		if (task != null && eventSinkWeakReference != null && eventSinkWeakReference.get() != null){
			map.put("trackId",""+task.getDataId());
			eventSinkWeakReference.get().success(map);
		}
	}

	@Override
	public void onPlayPause() {
		Map<String,String> map = new HashMap<>();
		map.put("event","pause");
		if (eventSinkWeakReference != null && eventSinkWeakReference.get() != null){
			eventSinkWeakReference.get().success(map);
		}
	}

	@Override
	public void onPlayStop() {
		Map<String,String> map = new HashMap<>();
		map.put("event","stop");
		if ( eventSinkWeakReference != null && eventSinkWeakReference.get() != null){
			eventSinkWeakReference.get().success(map);
		}
	}

	@Override
	public void onSoundPlayComplete() {
		Map<String,String> map = new HashMap<>();
		map.put("event","complete");
		if (eventSinkWeakReference != null && eventSinkWeakReference.get() != null){
			eventSinkWeakReference.get().success(map);
		}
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
	 * The remaining status callbacks do nothing, and onError returns false without forwarding
	 * anything to Flutter.
	 */
	@Override
	public boolean onError(XmPlayerException e) {
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}
}
