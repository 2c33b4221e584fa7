/*
 * Declares the view, presenter and model contracts of the audio player screen. Both the view and
 * the presenter listen to seek bar changes and player status events, so playback events reach the
 * presenter and can be passed on to the view. The model only declares getters for the current
 * track and the playlist.
 */
package com.ximalaya.ting.android.mountains.pages.player;

import android.view.View;
import android.widget.SeekBar;

import com.ximalaya.ting.android.mountains.base.IBaseModel;
import com.ximalaya.ting.android.mountains.base.IBasePresenter;
import com.ximalaya.ting.android.mountains.base.IBaseView;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;

import java.util.List;

public interface IAudioPlayTask {

    /**
     * The view handles clicks and seek bar changes, and receives the player status callbacks that
     * the presenter relays.
     */
    interface IPlayerView extends View.OnClickListener, SeekBar.OnSeekBarChangeListener,
            IBaseView<IPlayerPresenter>,IXmPlayerStatusListener
    {
        void updatePlayOrPauseBar(boolean isPlaying);

        void updateProgress(int progress, int total);
    }

    interface IPlayerPresenter extends  SeekBar.OnSeekBarChangeListener,
            IBasePresenter,IXmPlayerStatusListener
    {
        void playOrPause();

        void playNext();

        void playPrev();

        void updatePlayList(List<Track> playList);

        void playTrack(Track track);

        void release();
    }

    /**
     * Model side of the player: it reads playback state and changes nothing.
     */
    interface IPlayerModel extends IBaseModel<IPlayerPresenter>
    {
         /**
          * PlayerModel returns -1 here when no sound is loaded.
          */
         long getTrackId();

         Track getCurrentTrack();

         List<Track> getPlayList();

         Track getNextTrack();

         Track getPrevTrack();
    }
}
