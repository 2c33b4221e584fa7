/*
 * Connects the player screen to the global player. User actions such as play/pause, next,
 * previous, playlist changes and seeking are forwarded to PlayTools. The presenter also registers
 * itself as a status listener on XmPlayerManager and passes each player callback to the view when
 * one is attached. The constructor registers the listener and only release() removes it, so
 * callers must call release() when the screen goes away; otherwise the manager keeps a reference
 * to the presenter. The model is handed to BasePresenter, but none of these methods use it.
 */
package com.ximalaya.ting.android.mountains.pages.player;

import android.widget.SeekBar;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BasePresenter;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.List;

public class PlayerPresenter extends BasePresenter<IAudioPlayTask.IPlayerView, IAudioPlayTask.IPlayerModel> implements IAudioPlayTask.IPlayerPresenter {

    public PlayerPresenter(IAudioPlayTask.IPlayerView view, IAudioPlayTask.IPlayerModel model) {
        // -1 stands for no activity id; the three-argument constructor never reads the id.
        this(view, model, -1);
    }

    public PlayerPresenter(IAudioPlayTask.IPlayerView view, IAudioPlayTask.IPlayerModel model, long activityId) {
        super(view, model);
        XmPlayerManager.getInstance(MainApplication.getInstance()).addPlayerStatusListener(this);
        // List play mode is set on the shared manager, so it applies to all playback, not only to
        // this screen.
        XmPlayerManager.getInstance(MainApplication.getInstance()).setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST);
    }

    @Override
    public void playOrPause() {
        PlayTools.playOrPause(MainApplication.getInstance());
    }

    @Override
    public void playNext() {
        PlayTools.playNext(MainApplication.getInstance());
    }

    @Override
    public void playPrev() {
        PlayTools.playPrev(MainApplication.getInstance());
    }

    @Override
    public void updatePlayList(List<Track> playList) {
        PlayTools.playList(MainApplication.getInstance(), playList);
    }

    @Override
    public void playTrack(Track track) {
        PlayTools.playTrack(MainApplication.getInstance(), track);
    }

    @Override
    public void release() {
        XmPlayerManager.getInstance(MainApplication.getInstance()).removePlayerStatusListener(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void onPlayStart() {
        // The view may already be detached when a player callback arrives, so every relay checks
        // for null first.
        if (getView() != null) {
            getView().onPlayStart();
        }
    }

    @Override
    public void onPlayPause() {
        if (getView() != null) {
            getView().onPlayPause();
        }
    }

    @Override
    public void onPlayStop() {
        if (getView() != null) {
            getView().onPlayStop();
        }
    }

    @Override
    public void onSoundPlayComplete() {
        // Sets the saved history position of the finished track to 0, so a later play starts from
        // the beginning instead of at the end. This runs even when no view is attached.
        XmPlayerManager.getInstance(MainApplication.getInstance()).setHistoryPos(PlayTools.getPlayingTask(MainApplication.getInstance()).getDataId(), 0);
        if (getView() != null) {
            getView().onSoundPlayComplete();
        }
    }

    @Override
    public void onSoundPrepared() {
        if (getView() != null) {
            getView().onSoundPrepared();
        }
    }

    @Override
    public void onSoundSwitch(PlayableModel oldModel, PlayableModel newModel) {
        // Exceptions thrown by the view are caught and printed here and in onPlayProgress, so a
        // failing UI update does not propagate into the player's callback.
        try {
            if (getView() != null) {
                getView().onSoundSwitch(oldModel, newModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBufferingStart() {
        if (getView() != null) {
            getView().onBufferingStart();
        }
    }

    @Override
    public void onBufferingStop() {
        if (getView() != null) {
            getView().onBufferingStop();
        }
    }

    @Override
    public void onBufferProgress(int progress) {
        if (getView() != null) {
            getView().onBufferProgress(progress);
        }
    }

    @Override
    public void onPlayProgress(int currentPosition, int duration) {
        try {
            if (getView() != null) {
                getView().onPlayProgress(currentPosition, duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(XmPlayerException exception) {
        if (getView() != null) {
            getView().onError(exception);
        }
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the thumb position as a fraction of the bar's range. For example, progress 30
        // on a max of 120 seeks to 0.25 of the track. The float casts prevent integer division,
        // which would give 0. Seeking happens only when the thumb is released, because
        // onProgressChanged does nothing.
        PlayTools.seekToByPercent(MainApplication.getInstance(), (float) seekBar.getProgress() / (float) seekBar.getMax());
    }
}
