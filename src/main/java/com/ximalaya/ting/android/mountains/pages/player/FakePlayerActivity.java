/*
 * Shows a full-screen audio player as a FrameLayout laid over whichever activity is in front,
 * sliding it in and out with setY animations instead of starting a new activity. One shared
 * instance is built lazily on the application context and registered with FloatViewManager, which
 * reports the front activity and asks whether the player is open. Player status callbacks feed the
 * play/pause icon, seek bar, buffering spinner, cover and prev/next buttons, while taps go to
 * PlayTools after an optional mobile-data notice. The isOpened flag gates open() and fakeFinish(),
 * and openFakeActivity posts its work to the main thread so callers on any thread can use it.
 * Sharing first fetches share content from the server, fills the share model, then dispatches the
 * share and reports its state with a signed request.
 */
package com.ximalaya.ting.android.mountains.pages.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.utils.NetWorkStatusManager;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.QFPlayerManager;
import com.ximalaya.ting.android.mountains.utils.TimeUtils;
import com.ximalaya.ting.android.mountains.utils.Use4gUtils;
import com.ximalaya.ting.android.mountains.utils.share.ShareHttpManager;
import com.ximalaya.ting.android.mountains.utils.share.ShareManager;
import com.ximalaya.ting.android.mountains.utils.share.ShareWrapContentModel;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.mountains.widgets.TextThumbSeekBar;
import com.ximalaya.ting.android.mountains.widgets.floatView.FloatViewManager;
import com.ximalaya.ting.android.mountains.widgets.floatView.Utils;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.player.PlayerUtil;
import com.ximalaya.ting.android.shareservice.AbstractShareType;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放主页面
 */
public class FakePlayerActivity extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IXmPlayerStatusListener
        , NetWorkStatusManager.NetWorkStatusChangeListener, FloatViewManager.FloatViewCallback, FloatViewManager.IFloatViewInterface {

    private static final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so the seek-time label
     * appears while the user drags and not on every playback progress update.
     */
    private boolean isProgressTouch = false;

    private static final String KEY_TRACK_ID = "track_id";

    /**
     * Bound to the main looper, so work posted from player or network callbacks runs on the UI
     * thread where views may be touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile boolean isFrontApp;

    /**
     * Volatile so the double-checked locking in createFakePlayerViewAndAttach sees a fully built
     * instance from any thread.
     */
    private static volatile FakePlayerActivity instance;

    /**
     * Raw screen Y of the latest touch; compared with lastY on ACTION_UP to detect a downward
     * swipe.
     */
    private float nowY;

    private float lastY;

    /**
     * Set by open() and cleared by fakeFinish(); both return early on the matching value, so
     * repeated calls never restart an animation, and FloatViewManager reads it through isOpened().
     */
    private boolean isOpened = false;

    /**
     * Goes through the creating path, so the first caller of getInstance builds the view and
     * registers it with FloatViewManager.
     */
    public static FakePlayerActivity getInstance() {
        return createFakePlayerViewAndAttach();
    }

    /**
     * Double-checked locking creates at most one view. It is built on the application context, so
     * it can be attached to whichever activity is current. Registration with FloatViewManager
     * happens once, inside the lock, right after construction.
     */
    public static FakePlayerActivity createFakePlayerViewAndAttach() {
        if (instance == null) {
            synchronized (FakePlayerActivity.class) {
                if (instance == null) {
                    instance = new FakePlayerActivity(FloatViewManager.application.getApplicationContext());
                    FloatViewManager.getInstance(instance).registerToLifeCycle();
                    FloatViewManager.getInstance(instance).setFloatViewCallback(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Built once in the constructor and reused; showPlayList shows it and onPlayStart tells it
     * about the new playing index while it is added.
     */
    private PlayerActivity.PlayListBottomSheetFragment playListBottomSheetFragment;

    public FakePlayerActivity(Context context) {
        this(context, null);
    }

    public FakePlayerActivity(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the player layout into this view, wires the child views, then subscribes to player
     * status callbacks and sets list play mode. Any exception is printed and construction goes on,
     * so steps after a failing one are skipped.
     */
    public FakePlayerActivity(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            // Lets child views draw outside this layout's bounds instead of being clipped.
            setClipChildren(false);
            LayoutInflater.from(context).inflate(R.layout.activity_player, this);
            initUI();
            playListBottomSheetFragment = PlayerActivity.PlayListBottomSheetFragment.newInstance();
            // From here on every player status change reaches this view's IXmPlayerStatusListener
            // methods, whether or not the player is open.
            XmPlayerManager.getInstance(MainApplication.getInstance()).addPlayerStatusListener(this);
            XmPlayerManager.getInstance(MainApplication.getInstance()).setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageButton mBtnNext;
    private ImageButton mBtnPause;
    private ImageButton mBtnPrevious;
    private TextThumbSeekBar mSeekbar;
    private TextView mSoundDesc;
    private TextView mSoundTitle;
    private TextView mSoundElapsedTime;
    private LinearLayout layoutSoundTitle;
    private TextView mSoundDuration;
    private ProgressBar mLoadingPb;
    private SimpleDraweeView playCoverImg;
    private ImageButton playerMenu;
    private ImageView mHidePlayer;
    private TextView tvPlayerSeek;
    private ImageButton shareButton;
    private TextView albumTv;

    /**
     * Looks up the child views by id in activity_player; the buttons all route to the single
     * onClick switch and the seek bar to this view's OnSeekBarChangeListener methods.
     */
    public void initUI() {
        mBtnNext = findViewById(R.id.ib_player_next);
        mBtnPause = findViewById(R.id.ib_player_pause);
        mBtnPrevious = findViewById(R.id.ib_player_prev);
        mSeekbar = findViewById(R.id.sb_player_bar);
        mSoundDesc = findViewById(R.id.tv_player_sound_describe);
        mSoundTitle = findViewById(R.id.tv_player_sound_title);
        mSoundElapsedTime = findViewById(R.id.tv_player_sound_elapsed_time);
        layoutSoundTitle = findViewById(R.id.layout_player_sound_title);
        mSoundDuration = findViewById(R.id.tv_player_sound_duration);
        mLoadingPb = findViewById(R.id.pb_player_loading);
        playCoverImg = findViewById(R.id.iv_sound_cover);
        playerMenu = findViewById(R.id.player_menu);
        mHidePlayer = findViewById(R.id.player_back);
        tvPlayerSeek = findViewById(R.id.tv_player_seek_duration);
        shareButton = findViewById(R.id.player_share);
        albumTv = findViewById(R.id.player_album);

        mBtnPause.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnPrevious.setOnClickListener(this);
        mHidePlayer.setOnClickListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        playerMenu.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // Gives the cover image a Fresco hierarchy with a corner radius of 10 on all four corners,
        // replacing the hierarchy the view had before.
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setCornersRadii(10, 10, 10, 10);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).build();
        hierarchy.setRoundingParams(roundingParams);
        playCoverImg.setHierarchy(hierarchy);
    }

    /**
     * With an intent, the intent is parsed first and opening stops if there is still no playing
     * track; with a null intent the player opens straight away. Everything runs inside a
     * main-thread post, so it may be called from a background thread.
     */
    public void openFakeActivity(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    instance.parseIntent(intent);
                    if (PlayTools.getPlayingTask(MainApplication.getInstance()) == null) {
                        return;
                    }
                }

                // If parseIntent found no playing track, the player is not opened.
                instance.open();
                PlayerBallView.getInstance(getCurrentActivity()).showRequest(getCurrentActivity());
                PlayerBallView.getInstance(getCurrentActivity()).dismiss();
            }
        });
    }

    /**
     * Without a playing track it logs the player connection state, shows an error toast and calls
     * fakeFinish, which does nothing while the player is closed. Otherwise QFPlayerManager is
     * initialised before the intent is handed to it.
     */
    private void parseIntent(Intent intent) {
        boolean isPlayingTask = PlayTools.getPlayingTask(MainApplication.getInstance()) != null;
        if (!isPlayingTask) {
            Log.e("player", "isConnect:" + XmPlayerManager.getInstance(MainApplication.getInstance()).isConnected());
            CustomToast.showErrorToast("异常错误，请重试打开", 0);
            fakeFinish();
            return;
        }
        QFPlayerManager.getInstance(FloatViewManager.application).init();
        QFPlayerManager.parseIntent(intent);
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture, so the later MOVE and UP events come here.
     * On ACTION_UP a downward drag longer than a quarter of the screen height closes the player;
     * shorter or upward drags fall through to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                nowY = event.getRawY();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int realHeight = metrics.heightPixels;
                // Example: heightPixels 2000 gives a threshold of 500 by integer division; down at
                // 300 and up at 900 is a 600 px drop, so the player closes, while up at 700 (400
                // px) does not.
                if (nowY > lastY && Math.abs(nowY - lastY) > realHeight / 4) {
                    fakeFinish();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                nowY = event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 伪finish 的效果
     */
    public void fakeFinish() {
        // Clears isOpened before animating, so a second call during the slide returns at once. The
        // view stays attached and moves down from Y 0 to getRealScreenHeight() over 300 ms at a
        // constant rate, while the floating play ball is shown.
        if (!isOpened) {
            return;
        }
        isOpened = false;
        PlayerBallView.getInstance(getCurrentActivity()).showPlayBallView(getCurrentActivity());
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                setY(animatedValue * getRealScreenHeight());
            }
        });
        animator.start();
    }

    /**
     * FakeActivity 打开
     */
    public void open() {
        // Mirror of fakeFinish: Y goes from getRealScreenHeight() to 0 over 300 ms. fixSurface
        // runs on every frame and again on end or cancel, so the player stays above any siblings
        // added during the slide.
        if (isOpened) {
            return;
        }
        isOpened = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                setY((1 - animatedValue) * getRealScreenHeight());
                fixSurface();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                fixSurface();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fixSurface();
            }
        });
        animator.start();
        // The UI is refreshed from the current player state right after the slide starts, so fresh
        // content is visible while the panel moves in.
        initViewStatus();
        PlayerBallView.getInstance(getCurrentActivity()).showRequest(getCurrentActivity());
        prevOrNextBtnStatus();
    }

    /**
     * Total distance used to hide the panel fully below the screen: status bar plus screen height
     * plus 200 px. Example: a 60 px status bar and 2000 px screen give 2260 px.
     */
    private int getRealScreenHeight() {
        int statusBarHeight = Utils.getStatusBarHeight();
        int offset = 200;
        return statusBarHeight + Utils.getScreenHeight() + offset;
    }

    /**
     * Works on the shared instance rather than this. When the view has no parent, or the parent is
     * not a ViewGroup, nothing happens; exceptions are printed.
     */
    public void fixSurface() {
        try {
            ViewParent parent = instance.getParent();
            if (parent instanceof ViewGroup) {
                // Moving the child changes its drawing order, so the following invalidate and
                // requestLayout make the parent redraw and lay out the new order.
                parent.bringChildToFront(instance);
                ((ViewGroup) parent).invalidate();
                parent.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text fields are only overwritten with non-empty values, so an empty title or intro leaves
     * the previous text; the album label is cleared when empty. The loading spinner is hidden only
     * when playing and otherwise left as it is.
     */
    public void initViewStatus() {
        boolean playing = XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying();
        updatePlayOrPauseBar(playing);
        Track playingTask = PlayTools.getPlayingTask(MainApplication.getInstance());
        if (playingTask != null) {
            if (!TextUtils.isEmpty(playingTask.getTrackTitle())) {
                mSoundTitle.setText(playingTask.getTrackTitle());
            }
            if (!TextUtils.isEmpty(QFPlayerManager.getInstance(getCurrentActivity()).getAlbumTitle())) {
                albumTv.setText(QFPlayerManager.getInstance(getCurrentActivity()).getAlbumTitle());
            } else {
                albumTv.setText("");
            }
            if (!TextUtils.isEmpty(playingTask.getTrackIntro())) {
                mSoundDesc.setText(playingTask.getTrackIntro());
            }
        }

        setCoverImage();

        coverAnimationStart();

        if (playing) {
            mLoadingPb.setVisibility(INVISIBLE);
        }
    }

    /**
     * 判断上下首是否存在
     */
    private void prevOrNextBtnStatus() {
        // Each button gets both its enabled state and a matching drawable, so a disabled button
        // looks different and delivers no clicks.
        if (XmPlayerManager.getInstance(MainApplication.getInstance()).hasPreSound()) {
            mBtnPrevious.setEnabled(true);
            mBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.player_prev));
        } else {
            mBtnPrevious.setEnabled(false);
            mBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.player_no_prev));
        }

        if (XmPlayerManager.getInstance(MainApplication.getInstance()).hasNextSound()) {
            mBtnNext.setEnabled(true);
            mBtnNext.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.player_next));
        } else {
            mBtnNext.setEnabled(false);
            mBtnNext.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.player_no_next));
        }
    }

    /**
     * 更新播放暂停按钮UI
     *
     * @param isPlaying
     */
    public void updatePlayOrPauseBar(boolean isPlaying) {
        // The playing state shows the player_play drawable and any other state shows player_pause.
        if (isPlaying) {
            mBtnPause.setImageResource(R.drawable.player_play);
        } else {
            mBtnPause.setImageResource(R.drawable.player_pause);
        }
    }

    /**
     * 更新播放UI详情
     *
     * @param current
     * @param duration
     */
    public void updateProgress(int current, int duration) {
        // Positions are in milliseconds. A zero duration would leave max at 0, so 100 is used
        // instead, which keeps the max-based fraction in onStopTrackingTouch from dividing by
        // zero. Example: current 65000 and duration 180000 set progress 65000 of 180000 and labels
        // from toTime(65.0) and toTime(180.0).
        mSeekbar.setMax(duration);
        // 时长为0时使用默认最大值
        if (mSeekbar.getMax() == 0) {
            mSeekbar.setMax(100);
        }
        mSeekbar.setProgress(current);
        mSoundElapsedTime.setText(TimeUtils.toTime(current / 1000f));
        mSoundDuration.setText(TimeUtils.toTime(duration / 1000f));
    }

    /**
     * 设置专辑封面图
     */
    private void setCoverImage() {
        // Does nothing when no track is playing. The cover falls back from the large to the middle
        // to the small URL, and to the bundled default image when all three are empty.
        Track info = PlayTools.getPlayingTask(MainApplication.getInstance());
        if (info != null) {
            if (!TextUtils.isEmpty(info.getTrackTitle())) {
                mSoundTitle.setText(info.getTrackTitle());
            }
            if (!TextUtils.isEmpty(QFPlayerManager.getInstance(MainApplication.getInstance()).getAlbumTitle())) {
                albumTv.setText(QFPlayerManager.getInstance(MainApplication.getInstance()).getAlbumTitle());
            } else {
                albumTv.setText("");
            }
            if (!TextUtils.isEmpty(info.getTrackIntro())) {
                mSoundDesc.setText(info.getTrackIntro());
            }

            if (!TextUtils.isEmpty(info.getCoverUrlLarge())) {
                playCoverImg.setImageURI(info.getCoverUrlLarge());
            } else if (!TextUtils.isEmpty(info.getCoverUrlMiddle())) {
                playCoverImg.setImageURI(info.getCoverUrlMiddle());
            } else if (!TextUtils.isEmpty(info.getCoverUrlSmall())) {
                playCoverImg.setImageURI(info.getCoverUrlSmall());
            } else {
                playCoverImg.setActualImageResource(R.drawable.player_cover_default);
            }
        }
    }

    /**
     * Pulses the cover: 500 ms after the call it grows to 1.2x over 300 ms, then 150 ms after that
     * ends it shrinks back to 1x over 300 ms, about 1.25 s in all.
     */
    private void coverAnimationStart() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playCoverImg.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
                    // If a later animate() call cancels the grow, this branch still schedules the
                    // shrink, so the cover returns to normal size.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is cleared so the end of the shrink does not run
                                // the grow listener again and loop.
                                playCoverImg.animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(null).start();
                            }
                        }, 150);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playCoverImg.animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(null).start();
                            }
                        }, 150);
                    }
                }).start();

            }
        }, 500);
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Jumps to the open position with no animation and leaves isOpened unchanged; fixSurface keeps
     * the view on top.
     */
    @Override
    public void openAction() {
        setY(0);
        fixSurface();
    }

    /**
     * Jumps to the hidden position below the screen with no animation, leaving isOpened unchanged.
     */
    @Override
    public void closeAction() {
        setY(getRealScreenHeight());
    }

    /**
     * Returns true when the back press was used to start closing the player, so the caller can
     * skip its default back handling; returns false when the player is already closed.
     */
    public boolean handleBackPressed() {
        if (isOpened) {
            fakeFinish();
            return true;
        }
        return false;
    }

    /**
     * The trace map gets currPageId only when a track is playing. Each case sends its own trace
     * event, and the prev, next and resume actions stop early when the mobile-data notice is
     * shown.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        Track track = PlayTools.getPlayingTask(MainApplication.getInstance());
        if (track != null) {
            map.put("currPageId", "" + track.getDataId());
        }

        switch (v.getId()) {
            case R.id.ib_player_pause:
                // The trace label reflects the state before the toggle, so a tap that pauses
                // reports play.
                TraceUtils.click("3854", "playTool", XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying() ? "play" : "pause", map);
                // Both branches toggle playback; only resuming is checked against the mobile-data
                // notice, so pausing is never blocked.
                if (!XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying()) {
                    if (isShow4gNoticeDialog()) {
                        return;
                    }
                    PlayTools.playOrPause(MainApplication.getInstance());
                } else {
                    PlayTools.playOrPause(MainApplication.getInstance());
                }

                break;
            case R.id.ib_player_prev:
                TraceUtils.click("3855", "playTool", "previous", map);
                if (isShow4gNoticeDialog()) {
                    return;
                }
                PlayTools.playPrev(MainApplication.getInstance());
                break;
            case R.id.ib_player_next:
                TraceUtils.click("3855", "playTool", "next", map);
                if (isShow4gNoticeDialog()) {
                    return;
                }
                PlayTools.playNext(MainApplication.getInstance());
                break;
            case R.id.player_back:
                fakeFinish();
                TraceUtils.click("3850", "player", "packup");
                break;
            case R.id.player_menu:
                TraceUtils.click("3851", null, "playList");
                showPlayList();
                break;
            case R.id.player_share:
                // Sharing needs a playing track with a non-zero data id. The ShareManager starts
                // with an empty content model that the before-invoke listener fills from the
                // server response once a target type is chosen.
                final Track trackInfo = PlayTools.getPlayingTask(getContext());
                if (trackInfo == null || trackInfo.getDataId() == 0) {
                    return;
                }
                final ShareWrapContentModel shareContent = new ShareWrapContentModel();
                final ShareManager shareManager = new ShareManager(getCurrentActivity(), shareContent, new IShareResultCallBack() {
                    @Override
                    public void onShareSuccess() {
                        CustomToast.showSuccToast("分享成功", 0);
                    }

                    @Override
                    public void onShareFail(ShareFailMsg shareFailMsg) {
                        String msg = shareFailMsg != null && !TextUtils.isEmpty(shareFailMsg.getErrorMsg()) ? shareFailMsg.getErrorMsg() : "分享失败";
                        CustomToast.showErrorToast(msg, 0);
                    }
                });
                shareManager.setOnShareBeforeInvokeListener(new ShareManager.OnShareBeforeInvokeListener() {
                    @Override
                    public void invoke(final AbstractShareType type) {
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("srcType", "7");
                        params.put("subType", "1015");
                        params.put("srcId", String.valueOf(trackInfo.getDataId()));
                        params.put("tpName", type.getEnName());
                        final ShareHttpManager shareHttpManager = new ShareHttpManager();
                        shareHttpManager.share(params, new HttpFactory.Callback() {
                            @Override
                            public void onError(Exception e) {
                                CustomToast.showErrorToast(e.getMessage(), 0);
                            }

                            @Override
                            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                                if (response != null) {
                                    if (response.getStatusCode() == 200) {
                                        // The raw bytes are decoded with the platform default
                                        // charset, UTF-8 on Android.
                                        String content = new String(response.getRawData());
                                        try {
                                            JSONObject json = new JSONObject(content);
                                            int code = json.optInt("ret");
                                            // A non-zero ret means the server refused, so its msg
                                            // is shown and the share is not dispatched; a null
                                            // response shows nothing.
                                            if (code != 0) {
                                                CustomToast.showErrorToast(json.optString("msg"), 0);
                                            } else {
                                                String title = json.optString("title");
                                                String subTitle = json.optString("subTitle");
                                                String shareContentStr = json.optString("content");
                                                String shareUrl = json.optString("url");
                                                String shareImageUrl = json.optString("picUrl");
                                                String shareAudioUrl = json.optString("audioUrl");
                                                String rowKey = json.optString("rowKey");
                                                shareContent.title = title;
                                                shareContent.content = shareContentStr;
                                                shareContent.imageUrl = shareImageUrl;
                                                // An empty url from the server is replaced by a
                                                // fixed default address, so the share always carries
                                                // a link.
                                                shareContent.url = TextUtils.isEmpty(shareUrl) ? "http://www.share-site.example" : shareUrl;
                                                shareContent.mediaType = "music";
                                                shareContent.musicUrl = shareAudioUrl;

                                                // The share is dispatched only after every content
                                                // field is set, since the model was empty when
                                                // ShareManager was created.
                                                shareManager.originDispatchShareDstType(type);
                                                params.put("rowKey", rowKey);
                                                params.put("shareStatus", "0");
                                                params.put("content", shareContentStr);
                                                // The signature is computed after rowKey,
                                                // shareStatus and content are added, so it covers
                                                // every request parameter, and the signature itself
                                                // is added last.
                                                String signature = EncryptUtil.getInstance(getCurrentActivity()).getCommonSignature(getCurrentActivity(), params);
                                                params.put("signature", signature);
                                                shareHttpManager.checkState(params);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            CustomToast.showErrorToast("分享失败", 0);
                                        }
                                    } else {
                                        // Any status other than 200 is reported as a failed share.
                                        CustomToast.showErrorToast("分享失败", 0);
                                    }
                                }
                            }
                        });
                    }
                });
                shareManager.share();
                break;
            default:
                break;
        }
    }

    /**
     * 显示播放列表
     */
    private void showPlayList() {
        // The bottom sheet needs a support FragmentManager, so it is shown only when the front
        // activity is a FragmentActivity; exceptions while showing are printed.
        try {
            if (getCurrentActivity() instanceof FragmentActivity) {
                playListBottomSheetFragment.show(((FragmentActivity) getCurrentActivity()).getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 无前台Activity时退回到自身的Context
    final Activity getCurrentActivity() {
        // Prefers the front activity that FloatViewManager tracks. The fallback only helps when
        // this view was built on an Activity context, so callers may receive null.
        Activity activity = FloatViewManager.getInstance(instance).getCurrentActivity();
        return (activity == null && getContext() instanceof Activity) ? (Activity) getContext() : activity;

    }


    /**
     * 显示4g流量弹框
     *
     * @return
     */
    private boolean isShow4gNoticeDialog() {
        // Returns true when on a mobile network and mobile-data playback has not been allowed,
        // after showing the notice; callers then skip their action. One dialog listener pauses the
        // player, the other does nothing.
        boolean is4G = NetWorkStatusManager.getInstance().is4g();
        boolean isUse4gPlay = Use4gUtils.isUse4gPlayMusic();
        if (is4G && !isUse4gPlay) {
            QFPlayerManager.getInstance(getCurrentActivity()).showWifiNoticeDialog(getCurrentActivity(), new OnClickListener() {
                public void onClick(View v) {
                    XmPlayerManager.getInstance(MainApplication.getInstance()).pause();
                }
            }, new OnClickListener() {
                public void onClick(View v) {
                }
            });
            return true;
        }

        return false;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While the user drags, the title row is hidden with INVISIBLE, keeping its space, and a
        // label shows the drag position over the track length. Example: progress 95000 ms is
        // passed as formatDuring(95), before the separator and the track's getDuration() value.
        mSeekbar.setProgress(progress);
        if (isProgressTouch) {
            Track track = PlayTools.getPlayingTask(MainApplication.getInstance());
            if (track != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(PlayerUtil.formatDuring(progress / 1000));
                sb.append(" / ");
                sb.append(PlayerUtil.formatDuring(track.getDuration()));
                tvPlayerSeek.setText(sb.toString());
                tvPlayerSeek.setVisibility(VISIBLE);
                layoutSoundTitle.setVisibility(INVISIBLE);
            }
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isProgressTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restores the title row and seeks by fraction of the bar. Example: progress 90000 of max
        // 180000 seeks to 0.5. Seek exceptions are printed.
        isProgressTouch = false;
        tvPlayerSeek.setVisibility(GONE);
        layoutSoundTitle.setVisibility(VISIBLE);
        try {
            PlayTools.seekToByPercent(MainApplication.getInstance(), (float) seekBar.getProgress() / (float) seekBar.getMax());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void netChanged(NetWorkStatusManager.NetWorkModel model) {
        // A network change is announced only while audio is playing.
        if (!XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying()) {
            return;
        }
        NetWorkStatusManager.getInstance().toastNetChanged(model);
    }

    @Override
    public void onPlayStart() {
        // The 4G notice may be shown here; the start-of-play UI update still runs.
        isShow4gNoticeDialog();

        // Stops the spinner, refreshes the prev/next buttons and the cover and text for the new
        // track, then tells the play list to highlight it if it is showing.
        updatePlayOrPauseBar(true);
        mLoadingPb.setIndeterminate(false);
        mLoadingPb.setVisibility(INVISIBLE);
        prevOrNextBtnStatus();
        setCoverImage();
        try {
            if (playListBottomSheetFragment != null && playListBottomSheetFragment.isAdded()) {
                playListBottomSheetFragment.notifyPlayingIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        mSeekbar.setProgress(mSeekbar.getMax());
        prevOrNextBtnStatus();
    }

    @Override
    public void onSoundPrepared() {
        isShow4gNoticeDialog();
    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
        // A null new track shows the paused icon; otherwise the icon follows the current playing
        // state and the cover pulses. Title and cover are refreshed later in onPlayStart.
        if (curModel == null) {
            mBtnPause.setImageResource(R.drawable.player_pause);
        } else {
            if (PlayTools.isPlaying()) {
                mBtnPause.setImageResource(R.drawable.player_play);
            } else {
                mBtnPause.setImageResource(R.drawable.player_pause);
            }
            coverAnimationStart();
        }
    }

    @Override
    public void onBufferingStart() {
        mLoadingPb.setVisibility(VISIBLE);
        mLoadingPb.setIndeterminate(true);
    }

    @Override
    public void onBufferProgress(int progress) {

    }

    @Override
    public void onBufferingStop() {
        mLoadingPb.setIndeterminate(false);
        mLoadingPb.setVisibility(INVISIBLE);
    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
        updateProgress(currPos, duration);
    }

    @Override
    public boolean onError(XmPlayerException exception) {
        Log.e("error","player error:" + exception.getMessage());
        XmPlayerManager.getInstance(MainApplication.getInstance()).pause();

        updatePlayOrPauseBar(false);
        return false;
    }

    /**
     * FloatViewManager attach and detach callbacks; this view does nothing around them.
     */
    @Override
    public void afterAttach(Activity activity) {
    }

    @Override
    public void afterDetach(Activity activity) {
    }

    @Override
    public void beforeAttach(Activity activity) {
    }

    @Override
    public void beforeDetach(Activity activity) {
    }

}
