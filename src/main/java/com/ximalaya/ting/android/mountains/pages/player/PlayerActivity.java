/*
 * Shows the track that plays and lets the user control it. onCreate binds the views, routes clicks
 * and seek-bar events to this class, then builds the presenter. Buttons and seeks go to
 * mPresenter, while player events (start, switch, progress, buffering, errors) come back into the
 * view methods. Those mostly re-read the shared state from XmPlayerManager and PlayTools through
 * showTrack. The nested sheet lists the play list, plays a tapped row, and fetches more tracks
 * through QFPlayerManager when scrolled to the end.
 */
package com.ximalaya.ting.android.mountains.pages.player;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.QFPlayerManager;
import com.ximalaya.ting.android.mountains.utils.TimeUtils;
import com.ximalaya.ting.android.mountains.widgets.TextThumbSeekBar;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.List;

/**
 * The player page (route trackPlayer): the current track's title, intro and cover, its progress,
 * and play/pause, previous, next, seek and the play list, through PlayerPresenter.
 */
@Route(host = "trackPlayer")
public class PlayerActivity extends BaseActivity implements IAudioPlayTask.IPlayerView {

    /** True while this page is in front. */
    public static volatile boolean isFrontApp;

    /**
     * Assigned only in setPresenter. The click, seek and release paths all call it.
     */
    private IAudioPlayTask.IPlayerPresenter mPresenter;
    private ImageButton mBtnNext;
    private ImageButton mBtnPause;
    private ImageButton mBtnPrevious;
    private TextThumbSeekBar mSeekbar;
    private TextView mSoundTitle;
    private TextView mSoundDesc;
    private TextView mElapsed;
    private TextView mDuration;
    private TextView mAlbum;
    private View mLoading;
    private SimpleDraweeView mCover;
    /**
     * Built once in onCreate and reused, so each tap on the menu shows the same fragment again.
     */
    private PlayListBottomSheetFragment mPlayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mBtnNext = findViewById(R.id.ib_player_next);
        mBtnPause = findViewById(R.id.ib_player_pause);
        mBtnPrevious = findViewById(R.id.ib_player_prev);
        mSeekbar = findViewById(R.id.sb_player_bar);
        mSoundTitle = findViewById(R.id.tv_player_sound_title);
        mSoundDesc = findViewById(R.id.tv_player_sound_describe);
        mElapsed = findViewById(R.id.tv_player_sound_elapsed_time);
        mDuration = findViewById(R.id.tv_player_sound_duration);
        mAlbum = findViewById(R.id.player_album);
        mLoading = findViewById(R.id.pb_player_loading);
        mCover = findViewById(R.id.iv_sound_cover);
        mBtnNext.setOnClickListener(this);
        mBtnPause.setOnClickListener(this);
        mBtnPrevious.setOnClickListener(this);
        findViewById(R.id.player_back).setOnClickListener(this);
        findViewById(R.id.player_menu).setOnClickListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        // The new presenter is not kept here; mPresenter gets it only through setPresenter, which
        // must have run before the first click or seek.
        new PlayerPresenter(this, new PlayerModel());
        mPlayList = PlayListBottomSheetFragment.newInstance();
        // Fills the page from the player's current state at once rather than waiting for the first
        // player event.
        showTrack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on each start and cleared on each stop, so the flag follows visibility rather than
        // creation. Being volatile, a read on another thread sees the latest value.
        isFrontApp = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFrontApp = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPresenter stays null if setPresenter never ran, so release is skipped then.
        if (mPresenter != null) {
            mPresenter.release();
        }
    }

    /**
     * Takes no arguments and reads everything from shared player state, so any player event can
     * call it to refresh the page.
     */
    private void showTrack() {
        Track track = PlayTools.getPlayingTask(MainApplication.getInstance());
        updatePlayOrPauseBar(XmPlayerManager.getInstance(this).isPlaying());
        // Each skip button is enabled from hasPreSound or hasNextSound, and its icon is swapped to
        // match, so a disabled button also looks disabled.
        mBtnPrevious.setEnabled(XmPlayerManager.getInstance(this).hasPreSound());
        mBtnPrevious.setImageResource(mBtnPrevious.isEnabled() ? R.drawable.player_prev : R.drawable.player_no_prev);
        mBtnNext.setEnabled(XmPlayerManager.getInstance(this).hasNextSound());
        mBtnNext.setImageResource(mBtnNext.isEnabled() ? R.drawable.player_next : R.drawable.player_no_next);
        String album = QFPlayerManager.getInstance(MainApplication.getInstance()).getAlbumTitle();
        mAlbum.setText(TextUtils.isEmpty(album) ? "" : album);
        // With no playing track, the buttons and album above are still updated, but the title,
        // intro and cover keep what they showed before.
        if (track == null) {
            return;
        }
        mSoundTitle.setText(track.getTrackTitle());
        mSoundDesc.setText(track.getTrackIntro());
        // Picks the first non-empty cover among large, middle and small; an empty large URL with a
        // set middle one gives middle. If small is empty too, the default image is used below.
        String cover = !TextUtils.isEmpty(track.getCoverUrlLarge()) ? track.getCoverUrlLarge()
                : !TextUtils.isEmpty(track.getCoverUrlMiddle()) ? track.getCoverUrlMiddle() : track.getCoverUrlSmall();
        if (!TextUtils.isEmpty(cover)) {
            mCover.setImageURI(cover);
        } else {
            mCover.setActualImageResource(R.drawable.player_cover_default);
        }
    }

    @Override
    public void setPresenter(IAudioPlayTask.IPlayerPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // INVISIBLE keeps the spinner's space, so the layout does not shift as buffering starts
        // and stops.
        mLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showError(int errorId, int errorCode, String errorMsg, View.OnClickListener onClickListener) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideError() {
    }

    @Override
    public void updatePlayOrPauseBar(boolean isPlaying) {
        mBtnPause.setImageResource(isPlaying ? R.drawable.player_play : R.drawable.player_pause);
    }

    @Override
    public void updateProgress(int progress, int total) {
        // A max of zero would leave the bar no range, so 100 stands in until a duration arrives.
        // For example, 65000 of 180000 sets max 180000 and progress 65000, and the times are
        // formatted from 65.0 and 180.0.
        mSeekbar.setMax(total > 0 ? total : 100);
        mSeekbar.setProgress(progress);
        mElapsed.setText(TimeUtils.toTime(progress / 1000f));
        mDuration.setText(TimeUtils.toTime(total / 1000f));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ib_player_pause) {
            mPresenter.playOrPause();
        } else if (id == R.id.ib_player_prev) {
            mPresenter.playPrev();
        } else if (id == R.id.ib_player_next) {
            mPresenter.playNext();
        } else if (id == R.id.player_back) {
            finish();
        } else if (id == R.id.player_menu && !mPlayList.isAdded()) {
            mPlayList.show(getSupportFragmentManager(), "playList");
        }
    }

    /**
     * Dragging does not seek while the finger moves; the position goes to the presenter only on
     * release, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mPresenter.onStopTrackingTouch(seekBar);
    }

    @Override
    public void onPlayStart() {
        // A start may be of another track, so the whole page is refreshed and, if the sheet is
        // open, its mark is moved.
        hideLoading();
        showTrack();
        if (mPlayList.isAdded()) {
            mPlayList.notifyPlayingIndex();
        }
    }

    @Override
    public void onPlayPause() {
        updatePlayOrPauseBar(false);
    }

    @Override
    public void onPlayStop() {
        updatePlayOrPauseBar(false);
    }

    @Override
    public void onSoundPlayComplete() {
        // Fills the bar to its end even when no progress event reported the final position.
        mSeekbar.setProgress(mSeekbar.getMax());
    }

    @Override
    public void onSoundPrepared() {
    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
        // A switch re-reads the title, cover and skip buttons; the list mark moves only in
        // onPlayStart.
        showTrack();
    }

    @Override
    public void onBufferingStart() {
        showLoading();
    }

    @Override
    public void onBufferingStop() {
        hideLoading();
    }

    @Override
    public void onBufferProgress(int percent) {
    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
        updateProgress(currPos, duration);
    }

    @Override
    public boolean onError(XmPlayerException exception) {
        updatePlayOrPauseBar(false);
        showError(0, 0, exception.getMessage(), null);
        return false;
    }

    /**
     * The play list as a sheet at the bottom: the current track is marked, a tap plays a track,
     * and scrolling to the end loads the album's next page into the list.
     */
    public static class PlayListBottomSheetFragment extends DialogFragment {
        /**
         * Created in onCreateDialog, so it is null until the sheet is first shown;
         * notifyPlayingIndex checks for that.
         */
        private ArrayAdapter<String> mAdapter;
        private ListView mListView;
        /**
         * True while a page request is out. It stays true after an empty page, so scrolling then
         * asks for nothing more.
         */
        private boolean mLoadingMore;

        public static PlayListBottomSheetFragment newInstance() {
            return new PlayListBottomSheetFragment();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(requireContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mListView = new ListView(requireContext());
            mListView.setBackgroundColor(Color.WHITE);
            mAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<>());
            mListView.setAdapter(mAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The row position goes straight to the player as a play-list index. This matches
            // because notifyPlayingIndex adds one row per track in the play list's own order.
            mListView.setOnItemClickListener((parent, view, position, id) ->
                    PlayTools.playIndex(MainApplication.getInstance(), position));
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // Fires when the last visible row reaches the end: first 10 and visible 8 with
                    // total 18 gives 18 >= 18. The total > 0 test keeps an empty list, where 0 + 0
                    // >= 0, from asking.
                    if (total > 0 && first + visible >= total) {
                        loadMore();
                    }
                }
            });
            dialog.setContentView(mListView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Fills the rows, as mAdapter has just been created empty.
            notifyPlayingIndex();
            return dialog;
        }

        /** Asks for the album's next page once; the tracks that come join the play list. */
        void loadMore() {
            if (mLoadingMore) {
                return;
            }
            // Set before the request, so the many scroll events arriving meanwhile return at the
            // check above.
            mLoadingMore = true;
            QFPlayerManager.addPlayList(new QFPlayerManager.OnPlayListLoadMoreCallback() {
                @Override
                public void loadMore(List<Track> list) {
                    // The list and flag change on the main thread, whatever thread the callback
                    // arrives on, because the adapter and views belong to that thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        PlayTools.addPlayerList(MainApplication.getInstance(), list);
                        // A non-empty page clears the flag for the next request. An empty one
                        // leaves it true, ending requests while this fragment lives.
                        mLoadingMore = list.isEmpty();
                        notifyPlayingIndex();
                    });
                }

                @Override
                public void failed(Exception e) {
                    // A failure clears the flag, so the next scroll to the end tries again.
                    new Handler(Looper.getMainLooper()).post(() -> mLoadingMore = false);
                }
            });
        }

        /** Shows the list again and marks the track that plays. */
        public void notifyPlayingIndex() {
            if (mAdapter == null) {
                return;
            }
            mAdapter.clear();
            for (Track track : PlayTools.getPlayList(MainApplication.getInstance())) {
                // A track without a title is listed by its data id.
                mAdapter.add(track.getTrackTitle() != null ? track.getTrackTitle() : String.valueOf(track.getDataId()));
            }
            int index = XmPlayerManager.getInstance(MainApplication.getInstance()).getCurrentIndex();
            // An index outside the row range marks no row.
            if (index >= 0 && index < mAdapter.getCount()) {
                mListView.setItemChecked(index, true);
            }
        }
    }
}
