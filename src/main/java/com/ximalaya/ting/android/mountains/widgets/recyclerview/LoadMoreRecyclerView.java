/*
 * A RecyclerView that calls a LoadMoreCallback when a downward scroll brings the list close to its
 * end. isLoadMore latches after each trigger, and the owner must call loadMoreComplete once the
 * page has loaded before the next trigger can happen.
 */
package com.ximalaya.ting.android.mountains.widgets.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoadMoreRecyclerView extends RecyclerView {
    public interface LoadMoreCallback{
        void loadMore();
    }

    /**
     * A latch that is set on each trigger and cleared only by loadMoreComplete. While it is true
     * no further loadMore calls are made, and it is set even when no callback is registered.
     */
    private boolean isLoadMore = false;
    private LoadMoreCallback loadMoreCallback;

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LayoutManager layoutManager = getLayoutManager();
                // Only downward scrolls (dy > 0) are checked, and only with an adapter and a
                // LinearLayoutManager or a subclass of it such as GridLayoutManager; any other
                // layout manager never triggers.
                if (!isLoadMore && getAdapter() != null && layoutManager != null &&
                        layoutManager instanceof LinearLayoutManager
                        && dy > 0) {
                    // For example, 24 items with positions 10 to 20 visible give a threshold of 24
                    // - (20 - 10) / 2 = 19, and 20 >= 19 fires. With 10 to 18 visible, 18 < 24 - 4
                    // = 20 and nothing happens.
                    int itemCount = getAdapter().getItemCount();
                    int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    int lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    // start loading once the last visible item is within half a screen of the end
                    if (lastVisiblePosition >= itemCount - ((lastVisiblePosition - firstVisiblePosition) / 2)) {
                        isLoadMore = true;
                        if (loadMoreCallback != null) {
                            loadMoreCallback.loadMore();
                        }
                    }
                }
            }
        });
    }

    public void setLoadMoreCallback(LoadMoreCallback loadMoreCallback) {
        this.loadMoreCallback = loadMoreCallback;
    }

    /**
     * load more complete
     */
    public void loadMoreComplete(){
        // Must be called after every load, whether it worked or failed, or scrolling will never
        // trigger a load again.
        isLoadMore = false;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * get adapter
     */
    @Override
    public Adapter getAdapter() {
        return super.getAdapter();
    }
}
