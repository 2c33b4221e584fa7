/*
 * Shows a draggable, rotating cover-art ball in a system overlay window while audio plays, with a
 * bottom-right drop target that tears the player down. Touch events move the window's layout
 * params, and releasing the ball either snaps it to a side edge and stores its position in shared
 * preferences, or destroys it when released over the drop target. Activity lifecycle callbacks
 * hide, destroy or re-show the ball depending on which activity resumes and whether the app is in
 * the foreground. Player status callbacks keep the cover, progress ring, pause icon and rotation
 * in step with playback. A static single instance is shared, and destroy() clears it so the next
 * getInstance() builds a new one.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.DubbingNovelPageActivity;
import com.ximalaya.ting.android.mountains.flutter.containers.ClassVideoFlutterActivity;
import com.ximalaya.ting.android.mountains.pages.player.FakePlayerActivity;
import com.ximalaya.ting.android.mountains.pages.player.IAudioPlayTask;
import com.ximalaya.ting.android.mountains.pages.player.PlayerActivity;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.mountains.utils.NetWorkStatusManager;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.QFPlayerManager;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.interfaces.OnPlayBallListener;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Registered both as an activity lifecycle listener (in the constructor) and as a player and
 * network listener (in showPlayBallView), so it reacts to screen changes and playback without
 * being called directly.
 */
public class PlayerBallView extends FrameLayout implements Application.ActivityLifecycleCallbacks, IAudioPlayTask.IPlayerPresenter, NetWorkStatusManager.NetWorkStatusChangeListener, OnPlayBallListener {

    private Context context;
    private RelativeLayout playballBall;
    private SimpleDraweeView playballBallImg;
    private PlayBallProgressBar playballBallProgress;
    private ImageView pauseImg;

    /**
     * isRunning means the ball should appear whenever an app screen is in front; isShowing means
     * it is currently attached to the window manager. onActivityResumed uses the pair to decide
     * whether to show it again.
     */
    private boolean isRunning = false;
    private boolean isShowing = false;
    /**
     * Bottom-right drop zone in screen pixels, rebuilt on each move in updatePlayBall and read by
     * isNeedHidePlayBall.
     */
    private Rect bottomRect;
    /**
     * Last scale sent to the drop target, either 1.0 or 1.2; comparing against it makes scaling
     * and vibration happen only when the ball enters or leaves the zone.
     */
    private float bottomScaleFraction = 1.0f;
    private DisplayMetrics dm;
    private Vibrator vibrator;
    private int[] location = new int[2];
    private Activity currentActivity;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps the main-looper handler above; setPauseVisible posts its UI update through it and
     * returns early if it is empty.
     */
    private WeakReference<Handler> handlerWeakReference;
    private ObjectAnimator rotateAnimator;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, used on ACTION_UP to tell a tap from a
     * drag.
     */
    float originX = 0, originY = 0;
    /**
     * lastX/lastY hold the previous finger position and nowX/nowY the current one; updatePlayBall
     * moves the window by their difference and then copies now into last.
     */
    private float lastX, lastY;
    private float nowX, nowY;


    /**
     * Lazily creates the shared instance with the first context passed in; later calls ignore
     * their argument and return the existing view until destroy() resets it.
     */
    public static PlayerBallView getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerBallView(context);
        }
        return instance;
    }

    /**
     * Shared instance, cleared in destroy() so a later getInstance() inflates a new view.
     */
    private static PlayerBallView instance;

    public static PlayerBallView getCachePlayBall() {
        return instance;
    }


    public PlayerBallView(@NonNull Context context) {
        this(context, null);
    }

    public PlayerBallView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the ball layout into this view, caches its children and the display metrics used
     * for positioning, and shows the small cover of any task already playing.
     */
    public PlayerBallView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_playball, this);

        playballBall = findViewById(R.id.playball_ball);
        playballBallImg = findViewById(R.id.playball_ball_img);
        playballBallProgress = findViewById(R.id.playball_ball_progress);
        pauseImg = findViewById(R.id.pause);
        bottomRect = new Rect();
        dm = getResources().getDisplayMetrics();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Lifecycle callbacks stay registered until destroy() unregisters them, so this instance
        // keeps receiving every activity change in the application.
        MainApplication.getInstance().registerActivityLifecycleCallbacks(this);

        Track currentTask = PlayTools.getPlayingTask(context.getApplicationContext());
        if (currentTask != null && currentTask.getCoverUrlSmall() != null) {
            playballBallImg.setImageURI(currentTask.getCoverUrlSmall());
        }

        if (handlerWeakReference == null) {
            handlerWeakReference = new WeakReference<>(handler);
        }

    }

    public void setImageUrl(String coverUrlSmall) {
        playballBallImg.setImageURI(coverUrlSmall);

    }


    /**
     * Always consumes the event. DOWN records the start point and shows the drop target, MOVE
     * drags the window, and UP decides between a tap, an edge snap or destruction.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                originX = lastX;
                originY = lastY;
                showBottomDismiss();
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getRawX();
                float upY = event.getRawY();
                // A release within 5 pixels of the press on both axes counts as a tap and opens
                // the player screen instead of moving the ball.
                if (Math.abs(upX - originX) < 5 && Math.abs(upY - originY) < 5) {
                    FakePlayerActivity.getInstance().openFakeActivity(null);
                    return true;
                }
                // Snap example on a 1080-pixel-wide screen: release at rawX 700 gives nowX 1080,
                // so updatePlayBall adds 1080 - 700 = 380 to params.x and then clamps it to 1080
                // minus the ball width, pinning it to the right edge.
                if (!isNeedHidePlayBall()) {
                    int screenEdge = getResources().getDisplayMetrics().widthPixels;
                    if (nowX < screenEdge / 2) {
                        nowX = 0;
                    } else {
                        nowX = screenEdge;
                    }
                    updatePlayBall();
                    // The snapped window position is stored so getLocationInCache restores it the
                    // next time the ball is shown.
                    saveLocationInCache(((WindowManager.LayoutParams) getLayoutParams()).x, ((WindowManager.LayoutParams) getLayoutParams()).y);
                    hideBottomDismiss();
                } else {
                    // Released over the drop zone: the ball and playback are torn down rather than
                    // snapped.
                    destroy();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                nowY = event.getRawY();
                nowX = event.getRawX();
                updatePlayBall();
                break;
        }
        return true;
    }


    /**
     * 完全销毁
     */
    @Override
    public void destroy() {
        // Clearing isRunning first keeps onActivityResumed from showing the ball again after
        // teardown.
        isRunning = false;
        hideBottomDismiss();
        Activity activity = getActivityFromContextWrapper(context);
        PlayerBallView playBallView = getInstance(activity);
        playBallView.measure(0, 0);
        int centerX = (dm.widthPixels - playBallView.getMeasuredWidth()) / 2;
        // Stores x = 0 and a y that is 50 dp above the bottom of the screen as the next start
        // position, so after destruction the ball reappears at the left edge instead of where it
        // was dropped.
        saveLocationInCache(0, dm.heightPixels - playBallView.getMeasuredHeight() - BaseUtil.dp2px(activity, 50));
        dismiss();
        // Dropping the static reference lets the next getInstance() build a new view; the drop
        // target is torn down separately right after.
        instance = null;
        PlayBallDismissView dismissView = PlayBallDismissView.getInstance(activity);
        dismissView.destroy();
        // Unregisters the lifecycle callbacks added in the constructor, then pauses and stops
        // playback, stops the player manager and releases the app's own player, so dismissing the
        // ball ends audio as well.
        MainApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        PlayTools.pause(MainApplication.getInstance());
        PlayTools.stop(MainApplication.getInstance());
        XmPlayerManager.getInstance(activity).stop();
        QFPlayerManager.getInstance(activity).release();
    }

    @Override
    public void show() {
        // Without an activity behind the view's context there is nothing to attach the window to,
        // so nothing happens.
        Activity activity = getActivityFromContextWrapper(context);
        if (activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 overlays need the user's permission; if it is missing, the system
            // settings screen is opened instead and the ball is not shown by this call.
            if (!Settings.canDrawOverlays(getContext())) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showPlayBallView(activity);
            }
        } else {
            showPlayBallView(activity);
        }
    }

    /**
     * Does not show the ball itself. It either posts the permission dialog to the main thread or
     * marks the ball as running so the next onActivityResumed shows it.
     */
    public void showRequest(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                new Handler(Looper.getMainLooper()).post(new RequestPermissionRunnable(this, activity));
            } else {
                isRunning = true;
            }
        } else {
            isRunning = true;
        }
    }

    /**
     * Permission dialog shared with RequestPermissionRunnable and the two click listeners, which
     * create it, show it, close it and reset it to null.
     */
    CommonDialog requestDialog;

    /**
     * Re-syncs isRunning with the current overlay permission on Android 6.0 and later; below that
     * it leaves the flag as is. Always returns false.
     */
    public boolean onRestart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                isRunning = false;
            } else {
                isRunning = true;
            }
        }
        return false;
    }


    /**
     * Attaches the drop target and then the ball to the window manager, marks the ball as showing
     * and running, and registers for player and network events; dismiss() undoes these steps.
     */
    public void showPlayBallView(Activity activity) {
        PlayBallDismissView dismissView = PlayBallDismissView.getInstance(activity);
        dismissView.measure(0, 0);
        // The drop target sits in the bottom-right corner: its measured size is subtracted from
        // the screen width and height to give its top-left position.
        WMUtils.getInstance(activity).show(dismissView, dm.widthPixels - dismissView.getMeasuredWidth(), dm.heightPixels - dismissView.getMeasuredHeight(), false);
        PlayerBallView playBallView = getInstance(activity);
        // Uses the stored position, or a computed default when none has been saved yet.
        location = getLocationInCache();
        WMUtils.getInstance(activity).show(playBallView, location[0], location[1]);
        isShowing = true;
        isRunning = true;
        startRotateAnimation();
        // Registering here and unregistering in dismiss() means player callbacks only arrive while
        // the ball is on screen.
        XmPlayerManager.getInstance(MainApplication.getInstance()).addPlayerStatusListener(this);
        NetWorkStatusManager.getInstance().addNetWorkStatusListener(this);
        setCoverImage();
        setPauseVisible(activity);
    }

    private void setPauseVisible(Activity activity) {
        // The playing state is read at call time, before posting, and the posted runnable uses
        // that value.
        boolean isPlaying = XmPlayerManager.getInstance(activity).isPlaying();
        if (handlerWeakReference == null || handlerWeakReference.get() == null) return;
        handlerWeakReference.get().post(new Runnable() {
            @Override
            public void run() {
                // While paused the pause icon is shown and the rotation stopped; the layout params
                // are then pushed to the window manager again.
                pauseImg.setVisibility(isPlaying ? GONE : VISIBLE);
                if (!isPlaying) stopRotateAnimation();
                WMUtils.getInstance(getContext()).updateLayoutParams(getInstance(activity), (WindowManager.LayoutParams) getLayoutParams());
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events return false without reaching the children, so the overlay does not
        // consume them; every other key goes through the normal dispatch.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override
    public void dismiss() {
        // Removes the ball and drop target from the window and unregisters listeners, but leaves
        // isRunning untouched so a later resume can show the ball again. Any exception is printed
        // and ignored.
        try {
            Activity activity = getActivityFromContextWrapper(getContext());
            if (activity == null) return;
            WMUtils.getInstance(activity).dismiss(getInstance(activity));
            XmPlayerManager.getInstance(MainApplication.getInstance()).removePlayerStatusListener(this);
            isShowing = false;
            hideBottomDismiss();
            PlayBallDismissView.getInstance(activity).dismiss();
            vibrator.cancel();
            stopRotateAnimation();
            NetWorkStatusManager.getInstance().removeNetWorkStatusListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRotateAnimation() {
        // A full turn takes 10 seconds and repeats without end; each call builds a new animator,
        // so onPlayStart only calls this when none exists.
        rotateAnimator = ObjectAnimator.ofFloat(playballBallImg, ROTATION, 0, 360);
        rotateAnimator.setDuration(10000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.start();
    }

    private void stopRotateAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    @Override
    public List<String> getHideListTag() {
        // Activities whose simple class name is listed here hide the ball while they are in front.
        return Arrays.asList(PlayerActivity.class.getSimpleName());
    }

    @Override
    public List<String> getDestroyListTag() {
        // Activities whose simple class name is listed here destroy the ball and stop playback
        // when they resume.
        return Arrays.asList(ClassVideoFlutterActivity.class.getSimpleName(),
                DubbingNovelPageActivity.class.getSimpleName());
    }

    /**
     * 隐藏底部dismiss
     */
    private void hideBottomDismiss() {
        PlayBallDismissView.getInstance(getActivityFromContextWrapper(getContext())).hideBottomDismiss();
    }

    private void hideBottomDismissWithoutAnimation() {
        PlayBallDismissView.getInstance(getActivityFromContextWrapper(getContext())).hideBottomDismissWithoutAnimation();
    }

    /**
     * 显示底部dismiss
     */
    private void showBottomDismiss() {
        PlayBallDismissView.getInstance(getActivityFromContextWrapper(getContext())).showBottomDismiss();
    }

    /**
     * 更新播放球位置
     */
    private void updatePlayBall() {
        // The window's layout params are changed in place and handed back to the window manager.
        Activity activity = getActivityFromContextWrapper(getContext());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //按照手指位置更新播放球位置
        params.x = (int) (params.x + (nowX - lastX));
        params.y = (int) (params.y + (nowY - lastY));
        // Clamping keeps the whole ball on screen: on a 1080-wide screen with a 150-wide ball,
        // params.x ranges from 0 to 930; y is clamped the same way against the screen height.
        if (params.x < 0) {
            params.x = 0;
        } else if (params.x > dm.widthPixels - params.width) {
            params.x = dm.widthPixels - params.width;
        }
        if (params.y < 0) {
            params.y = 0;
        } else if (params.y > dm.heightPixels - params.height) {
            params.y = dm.heightPixels - params.height;
        }
        WMUtils.getInstance(getContext()).updateLayoutParams(getInstance(activity), params);
        // The drop zone covers the last 1.2 ball widths and heights of the screen, extending one
        // ball height below the bottom edge.
        bottomRect.set((int) (dm.widthPixels - playballBall.getWidth() * 1.2f),
                (int) (dm.heightPixels - playballBall.getHeight() * 1.2f),
                dm.widthPixels, dm.heightPixels + playballBall.getHeight());

        // Entering the zone enlarges the drop target and vibrates for 100 ms once; leaving it
        // shrinks the target back. Neither repeats while the ball stays on the same side.
        if (isNeedHidePlayBall()) {
            if (bottomScaleFraction != 1.2f) {
                bottomScaleFraction = 1.2f;
                scaleBottom();
                vibrator.vibrate(100);
            }
        } else {
            if (bottomScaleFraction != 1.0f) {
                bottomScaleFraction = 1.0f;
                scaleBottom();
            }
        }
        lastX = nowX; //将现时的X、Y作为下一刻移动前的X、Y
        lastY = nowY;
    }

    /**
     * 判断是不是需要隐藏
     */
    private boolean isNeedHidePlayBall() {
        // The ball counts as over the drop zone when the point one ball width and height past the
        // view's top-left screen position lies inside bottomRect.
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        return bottomRect.contains(locationOnScreen[0] + playballBall.getWidth(), locationOnScreen[1] + playballBall.getHeight());
    }

    /**
     * 缩放dismiss View
     */
    private void scaleBottom() {
        PlayBallDismissView.getInstance(getActivityFromContextWrapper(getContext())).scaleBottom(bottomScaleFraction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Runs for every resumed activity in the app and decides whether the ball is hidden, destroyed
     * or shown again.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // The hide list is checked before the destroy list, so a name in both only hides the ball;
        // both branches apply only while the ball is running.
        if (isShouldHide(activity.getClass().getSimpleName()) && isRunning) {
            dismiss();
        } else if (isShouldDestroy(activity.getClass().getSimpleName()) && isRunning) {
            destroy();
        } else {
            if (isRunning && !isShowing && isForegroundApp()) {
                // Re-showing only happens for activities whose class lives under the app's own
                // package prefix, and only when the app process is in the foreground.
                if (activity.getClass().getName().startsWith("com.ximalaya.ting.android.mountains")) {
                    showPlayBallView(activity);
                }
            }
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removes the ball when the app leaves the foreground, keeping isRunning set so it comes
        // back on the next resume.
        if (!isShowing) return;
        if (isRunning && !isForegroundApp()) {
            dismiss();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void start() {

    }

    @Override
    public void playNext() {

    }

    @Override
    public void playPrev() {

    }

    @Override
    public void release() {

    }

    @Override
    public void updatePlayList(List<Track> playList) {

    }

    @Override
    public void playTrack(Track track) {

    }

    @Override
    public void playBallClick(OnClickListener onClickListener) {
        // Sets the listener on the shared instance, not necessarily on the view this was called
        // on.
        instance.setOnClickListener(onClickListener);
    }

    @Override
    public void updateProgress(int currPos) {
        playballBallProgress.setProgress(currPos);
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void playOrPause() {
        Log.e("play:", "?????");
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPlayStart() {
        // When playback starts, the cover is refreshed and the pause icon hidden; rotation is
        // restarted only while the ball is showing and no animator exists.
        setCoverImage();
        pauseImg.setVisibility(GONE);
        if (isShowing && rotateAnimator == null) {
            startRotateAnimation();
        }
    }

    /**
     * Picks the large cover, then the middle, then the small one, and falls back to the default
     * drawable when all three are empty; with no playing track it leaves the image unchanged.
     */
    private void setCoverImage() {
        Track track = PlayTools.getPlayingTask(MainApplication.getInstance());
        if (track != null) {
            if (!TextUtils.isEmpty(track.getCoverUrlLarge())) {
                playballBallImg.setImageURI(track.getCoverUrlLarge());
            } else if (!TextUtils.isEmpty(track.getCoverUrlMiddle())) {
                playballBallImg.setImageURI(track.getCoverUrlMiddle());
            } else if (!TextUtils.isEmpty(track.getCoverUrlSmall())) {
                playballBallImg.setImageURI(track.getCoverUrlSmall());
            } else {
                playballBallImg.setActualImageResource(R.drawable.default_player_cover);
            }
        }
    }

    @Override
    public void onPlayPause() {

    }

    @Override
    public void onPlayStop() {

    }

    @Override
    public void onSoundPlayComplete() {
        // The animate() call with zero duration snaps the cover back to 0 degrees before the
        // looping animator is cancelled.
        pauseImg.setVisibility(VISIBLE);
        playballBallProgress.setMax(100);
        playballBallImg.animate().rotation(0).setDuration(0).start();
        stopRotateAnimation();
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
    public void onBufferProgress(int progress) {

    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
        // The ring's maximum follows the track duration, so the progress is currPos out of
        // duration.
        playballBallProgress.setMax(duration);
        playballBallProgress.setProgress(currPos);
    }

    @Override
    public boolean onError(XmPlayerException e) {
        return false;
    }


    /**
     * Matches the resumed activity's simple name ignoring case; the ball is also hidden whenever
     * the player screen reports itself open, whatever activity resumed.
     */
    private boolean isShouldHide(String activityName) {
        List<String> hideTags = getHideListTag();
        if (hideTags != null && !hideTags.isEmpty()) {
            for (String tag : hideTags) {
                if (tag.equalsIgnoreCase(activityName)) {
                    return true;
                }
            }
        }
        if (FakePlayerActivity.getInstance().isOpened()) {
            return true;
        }
        return false;
    }

    private boolean isShouldDestroy(String activityName) {
        List<String> destroyTags = getDestroyListTag();
        if (destroyTags != null && !destroyTags.isEmpty()) {
            for (String tag : destroyTags) {
                if (tag.equalsIgnoreCase(activityName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Walks the chain of base contexts until an Activity is found; returns null when the chain
     * ends in a context that is neither, such as the application.
     */
    private Activity getActivityFromContextWrapper(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivityFromContextWrapper(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }


    /**
     * True only when a running process named exactly like the package has foreground importance; a
     * null or empty process list counts as background.
     */
    private boolean isForegroundApp() {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (packageName != null && processes != null && !processes.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored window position; when either coordinate is missing (read as -1), a
     * default is computed, saved and returned.
     */
    private int[] getLocationInCache() {
        Activity activity = getActivityFromContextWrapper(context);
        int[] result = new int[2];
        int x = QFSharedPreferencesUtil.getInstance(getContext()).getInt("playball_x", -1);
        int y = QFSharedPreferencesUtil.getInstance(getContext()).getInt("playball_y", -1);
        if (x == -1 || y == -1) {
            PlayerBallView playBallView = getInstance(activity);
            playBallView.measure(0, 0);
            // Default example: screen 1080 wide and ball measured 150 wide gives x = 540 - 75 =
            // 465; y is the screen height minus the ball height minus 50 dp.
            int centerX = (dm.widthPixels / 2) - (playBallView.getMeasuredWidth() / 2);
            x = centerX;
            QFSharedPreferencesUtil.getInstance(getContext()).saveInt("playball_x", x);
            y = dm.heightPixels - playBallView.getMeasuredHeight() - BaseUtil.dp2px(activity, 50);
            QFSharedPreferencesUtil.getInstance(getContext()).saveInt("playball_y", y);
        }
        result[0] = x;
        result[1] = y;
        return result;
    }

    /**
     * Both coordinates are written under the same keys that getLocationInCache reads.
     */
    public void saveLocationInCache(int x, int y) {
        QFSharedPreferencesUtil.getInstance(getContext()).saveInt("playball_x", x);
        QFSharedPreferencesUtil.getInstance(getContext()).saveInt("playball_y", y);
    }

    public void saveShowPlayBall(boolean isShowing) {
        // Stores a shown flag in shared preferences; isShowPlayBall reads the same key back.
        QFSharedPreferencesUtil.getInstance(getContext()).saveBoolean("playball_showing_", isShowing);
    }

    public boolean isShowPlayBall() {
        return QFSharedPreferencesUtil.getInstance(getContext()).getBoolean("playball_showing_");
    }

    @Override
    public void netChanged(NetWorkStatusManager.NetWorkModel model) {
        // Network change messages are only shown to the user while audio is playing.
        if (!XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying()) {
            return;
        }
        NetWorkStatusManager.getInstance().toastNetChanged(model);
    }


}
