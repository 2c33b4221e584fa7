/*
 * Reads playback state straight from the shared XmPlayerManager. The manager is looked up with the
 * application context on every call, and the model keeps no state of its own.
 */
package com.ximalaya.ting.android.mountains.pages.player;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.List;

public class PlayerModel implements IAudioPlayTask.IPlayerModel {
    /**
     * The presenter is ignored because this model never calls back.
     */
    @Override
    public void setPresenter(IAudioPlayTask.IPlayerPresenter presenter) {
    }

    private XmPlayerManager playerManager() {
        return XmPlayerManager.getInstance(MainApplication.getInstance());
    }

    @Override
    public long getTrackId() {
        PlayableModel currSound = playerManager().getCurrSound();
        if (currSound != null) {
            return currSound.getDataId();
        }
        // -1 means no current sound, for example before any track has been queued.
        return -1;
    }

    @Override
    public Track getCurrentTrack() {
        // The cast assumes the current sound is a Track; a null sound passes through as null.
        return (Track) playerManager().getCurrSound();
    }

    @Override
    public List<Track> getPlayList() {
        return playerManager().getPlayList();
    }

    @Override
    public Track getNextTrack() {
        // Always null here; neighbouring tracks are not resolved by this model.
        return null;
    }

    @Override
    public Track getPrevTrack() {
        return null;
    }
}
