/*
 * Stand-in for the in-house fork of Android-PullToRefresh (not served by any registry): a header
 * above the refreshable view; pulling the view down from its top past the header's height and
 * releasing starts a refresh, which stays until stopRefresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY
    }

    /** Told when a pull starts a refresh, or the end of the list asks for more. */
    public interface OnRefreshLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    protected T mRefreshableView;
    private final LoadingLayout headerLayout;
    private final int headerHeight;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshLoadMoreListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public PullToRefreshBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerLayout = new LoadingLayout(context);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mRefreshableView = createRefreshableView(context, null);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing() {
        refreshing = true;
        setHeaderHeight(headerHeight);
        headerLayout.showState(LoadingLayout.STATE_REFRESHING);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        onRefreshComplete();
    }

    /**
     * The header collapses at once here, while the Android-PullToRefresh library scrolls it back
     * smoothly.
     */
    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
        headerLayout.showState(LoadingLayout.STATE_PULL);
    }

    /**
     * Only a pull from the top of the view counts here, so PULL_FROM_END gives no pull and
     * onLoadMore is never called, unlike the Android-PullToRefresh library, where PULL_FROM_END
     * and BOTH also let the user pull from the bottom.
     */
    private boolean canPull() {
        return !refreshing && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)
                && !mRefreshableView.canScrollVertically(-1);
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) headerLayout.getLayoutParams();
        params.height = height;
        headerLayout.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && canPull() && event.getY() - downY > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        int pulled = (int) Math.max(0, (event.getY() - downY) / 2);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(pulled);
                headerLayout.showState(pulled >= headerHeight ? LoadingLayout.STATE_RELEASE : LoadingLayout.STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pulled >= headerHeight && event.getAction() == MotionEvent.ACTION_UP) {
                    setRefreshing();
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return true;
        }
    }
}
