/*
 * Stand-in for the header of the in-house fork of Android-PullToRefresh (not served by any
 * registry): one label that shows the pull, release or refreshing text.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the Android-PullToRefresh library's abstract LoadingLayout, which also shows an arrow
 * image, a progress spinner and a sub-header line, this stub shows one centred text label only.
 */
public class LoadingLayout extends FrameLayout {
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_REFRESHING = 2;

    private final TextView label;
    private CharSequence pullLabel = "Pull to refresh";
    private CharSequence releaseLabel = "Release to refresh";
    private CharSequence refreshingLabel = "Refreshing...";
    private boolean showRefreshText = true;
    private int state = STATE_PULL;

    public LoadingLayout(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState(STATE_PULL);
    }

    public void showState(int state) {
        this.state = state;
        CharSequence text = state == STATE_REFRESHING ? refreshingLabel : state == STATE_RELEASE ? releaseLabel : pullLabel;
        label.setText(showRefreshText ? text : null);
    }

    public CharSequence getText() {
        return label.getText();
    }

    public void setAllViewColor(int color) {
        label.setTextColor(color);
    }

    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
        showState(state);
    }

    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
        showState(state);
    }

    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
        showState(state);
    }

    public void setIsShowRefreshText(boolean showRefreshText) {
        this.showRefreshText = showRefreshText;
        showState(state);
    }
}
