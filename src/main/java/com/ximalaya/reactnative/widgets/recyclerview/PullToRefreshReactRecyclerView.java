/*
 * Bridges a pull-to-refresh RecyclerView to React Native. createRefreshableView builds the inner
 * ReactRecyclerView, takes the UIManager event dispatcher and installs a scroll listener. That
 * listener and onRefresh turn list activity into onScrolling, onScrollStop, onFooterShow and
 * onRefreshStart events, each sent to JS under this view's id. Data and configuration calls are
 * delegated to the ReactRecyclerView, and header calls go to the library's loading layout.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.ximalaya.reactnative.utils.AppUtils2;

public class PullToRefreshReactRecyclerView extends PullToRefreshRecyclerView implements PullToRefreshRecyclerView.OnRefreshLoadMoreListener {
  /**
   * Last first-visible position sent as onScrolling. Starting at -1 makes the first real position,
   * including 0, count as a change.
   */
  private int lastFirstVisible = -1;
  /**
   * Assigned in createRefreshableView and shared by the scroll listener and onRefresh.
   */
  private EventDispatcher eventDispatcher;

  public PullToRefreshReactRecyclerView(ReactContext context) {
    super(context);
    // Registering itself routes the library's refresh callback to onRefresh, which emits
    // onRefreshStart.
    this.setOnRefreshLoadMoreListener(this);
  }

  @Override
  protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
    // The context must be the React context. It is cast to ReactContext here and also supplies the event
    // dispatcher.
    RecyclerView recyclerView = new ReactRecyclerView((ReactContext) context);
    recyclerView.setId(android.R.id.list);
    // eventDispatcher is only set here, so onRefresh and the scroll listener depend on this method having
    // run.
    this.eventDispatcher =
        ((ReactContext) context).getNativeModule(UIManagerModule.class).getEventDispatcher();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView rv, int deltaX, int deltaY) {
        // The cast assumes a LinearLayoutManager or subclass; any other layout manager throws here
        // and in the idle branch below.
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // Emits only when a child is laid out and the first visible position has changed.
        // Scrolling from item 3 into item 4 sends one onScrolling with index 4, and further pixels
        // within item 4 send nothing.
        if (rv.getLayoutManager().getChildAt(0) != null && firstVisible != lastFirstVisible) {
          lastFirstVisible = firstVisible;
          // getId() is this view's React tag, so JS receives the event on the matching component.
          eventDispatcher.dispatchEvent(new ScrollingEvent(getId(), firstVisible));
        }
      }

      @Override
      public void onScrollStateChanged(RecyclerView rv, int newState) {
        switch (newState) {
          case RecyclerView.SCROLL_STATE_IDLE: {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // Sent on every change to idle, before the footer check. With no visible items, both
            // indices are RecyclerView.NO_POSITION (-1).
            eventDispatcher.dispatchEvent(new ScrollStopEvent(getId(), firstVisible, lastVisible));

            // Fires when the list is non-empty, the last visible item is one of the final two, and
            // not every item fits on screen. With 20 items, lastVisible must be 18 or 19.
            if (layoutManager.getChildCount() > 0 &&
                lastVisible > (layoutManager.getItemCount() - 3) &&
                layoutManager.getItemCount() > layoutManager.getChildCount()) {
              //footer will show
              eventDispatcher.dispatchEvent(new FooterShowEvent(getId()));
            }
            break;
          }
        }
      }
    });

    return recyclerView;
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
    // Queues a pass that measures at the current size and lays out at the current bounds, so child
    // and data changes apply without waiting for a parent layout pass.
    post(new Runnable() {
      @Override
      public void run() {
        // Measuring is skipped at zero size, since an EXACTLY spec of 0 would collapse the view; a
        // 1080 by 1920 view is re-measured at exactly 1080 by 1920. Layout runs either way.
        if (getWidth() > 0 && getHeight() > 0) {
          int measuredWidth = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
          int measuredHeight = View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY);
          measure(measuredWidth, measuredHeight);
        }
        layout(getLeft(), getTop(), getRight(), getBottom());
        // Calling onLayout directly lays children out again even if layout skipped it because the
        // bounds were unchanged and no relayout was flagged.
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
      }
    });
  }

  @Override
  public void onLoadMore() {
  }

  @Override
  public void onRefresh() {
    this.eventDispatcher.dispatchEvent(new RefreshStartEvent(getId()));
  }

  /**
   * This and the data methods below only forward to the ReactRecyclerView, which holds the items;
   * positions and sizes pass through unchecked.
   */
  public void addChildView(View view) {
    getRecyclerView().addItemView(view);
  }


  public void setData(ReadableArray data) {
    getRecyclerView().setData(data);
  }

  public void setCacheSize(int cacheSize) {
    getRecyclerView().setCacheSize(cacheSize);
  }


  public void setTypeKey(String key) {
    getRecyclerView().setTypeKey(key);
  }

  public int getRecyclerViewChildCount() {
    return getRecyclerView().getChildCount();
  }

  public void clearData() {
    getRecyclerView().clearItems();

  }

  public void insertData(int position, ReadableArray data) {
    getRecyclerView().insertItems(position, data);
  }

  public void updateItem(int position, ReadableMap readableMap) {
    getRecyclerView().updateItem(position, readableMap);
  }

  public void removeItems(int position, int size) {
    getRecyclerView().removeItems(position, size);
  }

  /***
   * 设置下拉刷新头部的颜色
   */
  public void setRefreshingColor(int textColor) {
    // No-op when the library supplies no header layout.
    LoadingLayout headerLayout = getHeaderLayout();
    if (headerLayout != null) {
      headerLayout.setAllViewColor(textColor);
    }
  }

  private static class RefreshStartEvent extends Event<RefreshStartEvent> {

    public RefreshStartEvent(int viewTag) {
      super(viewTag);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
      // The name returned by getEventName is the event name JS receives. There is no payload.
      rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
    }

    @Override
    public String getEventName() {
      return "onRefreshStart";
    }
  }


  private static class FooterShowEvent extends Event<FooterShowEvent> {

    public FooterShowEvent(int viewTag) {
      super(viewTag);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
      rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
    }

    @Override
    public String getEventName() {
      return "onFooterShow";
    }
  }

  private static class ScrollingEvent extends Event<ScrollingEvent> {
    /**
     * First visible adapter position, sent to JS as {index}.
     */
    private int index = 0;

    protected ScrollingEvent(int viewTag, int firstVisible) {
      super(viewTag);
      this.index = firstVisible;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
      WritableMap event = Arguments.createMap();
      event.putInt("index", index);
      rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }

    @Override
    public String getEventName() {
      return "onScrolling";
    }
  }

  /**
   * 滚动停止时，返回显示的首尾index
   */
  private static class ScrollStopEvent extends Event<ScrollStopEvent> {
    /**
     * Adapter positions at the moment scrolling stopped, sent as {firstIndex, lastIndex}. Resting
     * with items 4 to 9 on screen sends firstIndex 4 and lastIndex 9.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;

    public ScrollStopEvent(int viewTag, int firstVisible, int lastVisible) {
      super(viewTag);
      this.firstIndex = firstVisible;
      this.lastIndex = lastVisible;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
      WritableMap event = Arguments.createMap();
      event.putInt("firstIndex", firstIndex);
      event.putInt("lastIndex", lastIndex);
      rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }

    @Override
    public String getEventName() {
      return "onScrollStop";
    }
  }

  public View getChildView(int index) {
    return getRecyclerView().getItemView(index);
  }

  public ReactRecyclerView getRecyclerView() {
    // The cast holds because createRefreshableView returns only a ReactRecyclerView.
    return (ReactRecyclerView) getRefreshableView();
  }

  public void setPullLabel(String pullLabel) {
    getHeaderLayout().setPullLabel(pullLabel);
  }

  public void setReleaseLabel(String releaseLabel) {
    getHeaderLayout().setReleaseLabel(releaseLabel);
  }

  public void setRefreshingLabel(String refreshingLabel) {
    getHeaderLayout().setRefreshingLabel(refreshingLabel);
  }

  public void setShowRefreshText(boolean showRefreshText) {
    getHeaderLayout().setIsShowRefreshText(showRefreshText);
  }

  public void scrollToPosition(int positionStart, int offsetY) {
    // With any layout manager other than LinearLayoutManager this does nothing; offsetY passes
    // through AppUtils2.dp2px before use.
    RecyclerView.LayoutManager layoutManager = mRefreshableView.getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      ((LinearLayoutManager) layoutManager)
          .scrollToPositionWithOffset(positionStart, AppUtils2.dp2px(getContext(), offsetY));
    }
  }

  public void setCanScrollVertically(boolean canScrollVertically) {
    getRecyclerView().setCanScrollVertically(canScrollVertically);
  }
}
