/*
 * A floating dismiss target for the play ball, inflated from a layout and kept as one shared
 * instance that the first getInstance call creates. Its bottom panel slides off by its own
 * measured width and height, slides back to zero translation, or scales, each over 500 ms. Of the
 * OnPlayBallListener methods, dismiss walks the context chain to an Activity and asks WMUtils to
 * remove the shared instance from its window. destroy clears the shared instance so the next
 * getInstance builds a new view, and the remaining methods do nothing or return fixed values.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.interfaces.OnPlayBallListener;

import java.util.List;

public class PlayBallDismissView extends FrameLayout implements OnPlayBallListener {

    private RelativeLayout playballDismiss;
    private ImageView playballDismissImg;
    /**
     * Keeps the Context that first built it until destroy resets it.
     */
    private static PlayBallDismissView instance;
    public static PlayBallDismissView getInstance(Context context) {
        // A later call with a different context still returns the view built from the first one.
        if (instance == null) {
            instance = new PlayBallDismissView(context);
        }
        return instance;
    }

    public PlayBallDismissView(@NonNull Context context) {
        this(context, null);
    }

    public PlayBallDismissView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayBallDismissView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates into this frame itself, so the lookups below find children of this view.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_playball_dismiss, this);

        playballDismiss = findViewById(R.id.playball_dismiss);
        playballDismissImg = findViewById(R.id.playball_dismiss_img);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is reported as not handled and is not passed on to the children.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }


    public void hideBottomDismiss() {
        // measure(0, 0) is an unspecified measure, giving the panel's natural size even before
        // layout. Shifting by that width and height moves it fully right and down, e.g. a 120x80
        // panel ends at translation (120, 80).
        playballDismiss.measure(0, 0);
        playballDismiss.animate()
                .translationX(playballDismiss.getMeasuredWidth())
                .translationY(playballDismiss.getMeasuredHeight())
                .setDuration(500)
                .start();
    }

    /**
     * Same offset as hideBottomDismiss, applied at once with no animation.
     */
    public void hideBottomDismissWithoutAnimation() {
        playballDismiss.measure(0, 0);
        playballDismiss.setTranslationX(playballDismiss.getMeasuredWidth());
        playballDismiss.setTranslationY(playballDismiss.getMeasuredHeight());
    }
    
    public void showBottomDismiss() {
        // Returns the panel to translation (0, 0), undoing either hide method.
        playballDismiss.animate().translationY(0).translationX(0).setDuration(500).start();
    }
    
    /**
     * Scales both axes around the panel's pivot; a scale of 1 restores normal size.
     */
    public void scaleBottom(float scale) {
        playballDismiss.animate()
                .scaleY(scale)
                .scaleX(scale)
                .setDuration(500)
                .start();
    }

    /**
     * 消失
     */
    @Override
    public void dismiss() {
        // The view may hold a wrapped context, so the Activity is found by unwrapping. With no
        // Activity, nothing is removed.
        Activity activityFromContextWrapper = getActivityFromContextWrapper(getContext());
        if (activityFromContextWrapper == null) {
            return;
        }
        // Removes the shared instance, which is this view when it came from getInstance. WMUtils
        // returns early if it has no WindowManager yet or the view has no parent.
        WMUtils.getInstance(activityFromContextWrapper).dismiss(PlayBallDismissView.getInstance(activityFromContextWrapper));

    }

    @Override
    public void show() {

    }

    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public boolean isShowing() {
        // Always reports not showing, whatever the window state.
        return false;
    }

    @Override
    public void playBallClick(OnClickListener listener) {

    }

    @Override
    public void destroy() {
        // Only clears the shared reference; the view is not removed from its window.
        instance = null;
    }

    @Override
    public List<String> getHideListTag() {
        return null;
    }

    @Override
    public List<String> getDestroyListTag() {
        return null;
    }

    /**
     * 从context中获取到activity
     */
    private Activity getActivityFromContextWrapper(Context context) {
        // Recurses through base contexts until it reaches an Activity, or a context that is not a
        // wrapper, which ends the chain with null.
        if (context instanceof Activity){
            return (Activity) context;
        }else if (context instanceof ContextWrapper) {
            return getActivityFromContextWrapper(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
