/*
 * A vertical RecyclerView that shows React children from pools of prebuilt item views rather than
 * creating a view per row. JavaScript adds item views through addItemView. Once cacheSize is set
 * and that many views exist, in either order, prepareViewPools groups them by type and copies
 * early rows into pendingData, the list the adapter reads. The first finished UI hierarchy update
 * after that unregisters the listener and refreshes the adapter. setData writes to data before the
 * pools are ready and to pendingData after; insertItems, removeItems and updateItem always edit
 * pendingData.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.debug.NotThreadSafeViewHierarchyUpdateDebugListener;

import java.util.ArrayList;

public class ReactRecyclerView extends RecyclerView implements NotThreadSafeViewHierarchyUpdateDebugListener {

    /**
     * An item view whose type is "__header" or "__footer" lands in these pools, because
     * prepareViewPools keys pools by the same hashCode.
     */
    public static final int HEADER_KEY = "__header".hashCode();
    public static final int FOOTER_KEY = "__footer".hashCode();
    private ToggleScrollLayoutManager layoutManager;
    private ItemAdapter adapter;
    private String typeKey;
    private int cacheSize;
	
    private ArrayList<ReactRecyclerItemView> itemViews = new ArrayList<>();
    private SparseArray<ItemViewPool> viewPools = new SparseArray<>();
    private ArrayList<ReadableMap> data = new ArrayList<>();
    /**
     * The list the adapter reads; data only buffers rows set before the pools exist.
     */
    private ArrayList<ReadableMap> pendingData = new ArrayList<>();
    /**
     * Once true, setData targets pendingData, and the next finished hierarchy update refreshes the
     * adapter.
     */
    private volatile boolean poolReady = false;
    private int lastPosition = -1;

    public ReactRecyclerView(ReactContext context) {
        super(context);
        layoutManager = new ToggleScrollLayoutManager(context);
        // With prefetch off, holders are only requested for rows being laid out, so the fixed
        // pools are not drawn down ahead of time.
        layoutManager.setItemPrefetchEnabled(false);
        setLayoutManager(layoutManager);
        // onViewHierarchyUpdateFinished uses this registration to refresh the adapter once the
        // pools are ready.
        context.getNativeModule(UIManagerModule.class).setViewHierarchyUpdateDebugListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers on reattach while the pools are still pending, because detaching
        // unregisters the listener.
        if (!poolReady) {
            ((ReactContext) getContext()).getNativeModule(UIManagerModule.class).setViewHierarchyUpdateDebugListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!poolReady) {
            ((ReactContext) getContext()).getNativeModule(UIManagerModule.class).setViewHierarchyUpdateDebugListener(null);
        }
        super.onDetachedFromWindow();
    }

    public void setCanScrollVertically(boolean canScroll) {
        layoutManager.setVerticalScrollEnabled(canScroll);
    }

    @Override
    public void onViewHierarchyUpdateEnqueued() {

    }

    @Override
    public void onViewHierarchyUpdateFinished() {
        if (poolReady) {
            ((ReactContext) getContext()).getNativeModule(UIManagerModule.class).setViewHierarchyUpdateDebugListener(null);
            getAdapter().notifyDataSetChanged();
        }
    }

    public void addItemView(View itemView) {
        // Views of other classes are not stored but still trigger the size check.
        if (itemView instanceof ReactRecyclerItemView) {
            itemViews.add((ReactRecyclerItemView) itemView);
        }
        if (cacheSize > 0) {
            if (itemViews.size() == cacheSize) {
                prepareViewPools();
            }
        }
    }

    /**
     * Releases each item view and empties the pools and both data lists. The adapter keeps the
     * same pool array and pendingData list, now empty.
     */
    public void clearItems() {
        for (ReactRecyclerItemView itemView : itemViews) {
            itemView.release();
        }
        itemViews.clear();
        viewPools.clear();
        data.clear();
        pendingData.clear();
    }

    public View getItemView(int index) {
        return itemViews.get(index);
    }

    public void setData(ReadableArray array) {
        // Rows set before the pools exist go to data, which prepareViewPools later copies; after
        // that they go straight into the adapter's list.
        ArrayList<ReadableMap> target = poolReady ? pendingData : data;
        target.clear();
        getAdapter().notifyDataSetChanged();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            target.add(array.getMap(i));
        }
        getAdapter().notifyDataSetChanged();
    }

    public void setTypeKey(String key) {
        typeKey = key;
        // createAdapter must have run first, since this calls into adapter.
        adapter.setTypeKeyPath(typeKey);
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        if (cacheSize > 0) {
            if (itemViews.size() == cacheSize) {
                prepareViewPools();
            }
        }
    }

    public void removeItems(int index, int count) {
        final int size = pendingData.size();
        if (index < size && count > 0) {
            // The start must be below size, and count is clipped: index 3 with count 5 on 6 items
            // removes indices 5, 4 and 3, last first so lower indices stay valid.
            count = Math.min(count, size - index);
            for (int i = index + count - 1; i >= index; i --) {
                pendingData.remove(i);
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    public void insertItems(int index, ReadableArray items) {
        if (index <= pendingData.size() && items != null) {
            final int size = items.size();
            if (size != 0) {
                ArrayList<ReadableMap> insertItems = new ArrayList<ReadableMap>();
                for (int i = 0; i < size; i ++) {
                    // Non-map entries are skipped; if none remain, nothing is inserted or
                    // notified.
                    if (items.getType(i) == ReadableType.Map) {
                        insertItems.add(items.getMap(i));
                    }
                }
                if (insertItems.size() > 0) {
                    pendingData.addAll(index, insertItems);
                    getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    public void updateItem(int index, ReadableMap item) {
        final int size = pendingData.size();
        if (index >= 0 && index < size && item != null) {
            pendingData.set(index, item);
            getAdapter().notifyDataSetChanged();
        }
    }
	
    private void prepareViewPools() {
        if (cacheSize > 0) {
            if (itemViews.size() == cacheSize) {
                for (ReactRecyclerItemView itemView : itemViews) {
                    String type = itemView.getType();
                    // A view without a type goes to pool 0. Others are keyed by the hash of their
                    // type string, the same hash ItemAdapter derives from a row's type value.
                    int key = type == null ? 0 : type.hashCode();
                    ItemViewPool pool = viewPools.get(key);
                    if (pool == null) {
                        pool = new ItemViewPool();
                        viewPools.append(key, pool);
                    }
                    pool.add(itemView);
                }
                // Early rows are copied into the adapter's list; data itself keeps them.
                pendingData.addAll(data);
                if (TextUtils.isEmpty(typeKey)) {
                    // without a type key every item has view type 0, so it uses the first non header/footer pool
					int mainKey = -1;
                    for (int i = 0; i < 3; i ++) {
                        int key = viewPools.keyAt(i);
                        if (key != HEADER_KEY && key != FOOTER_KEY) {
                            mainKey = key;
							break;
                        }
                    } 
                    ItemViewPool pool = viewPools.get(mainKey);
					// The chosen pool is also registered under 0, so it is reachable by two keys.
					viewPools.put(0, pool);
                }
                int size = viewPools.size();
                RecycledViewPool rvPool = getRecycledViewPool();
                for (int i = 0; i < size; i++) {
                    int key = viewPools.keyAt(i);
                    // Each type may hold its pool size or 5 recycled views, whichever is larger; 8
                    // views of a type allow 8.
                    rvPool.setMaxRecycledViews(key, Math.max(viewPools.get(key).getCount(), 5));
                }
                poolReady = true;
            }
        }
    }

    public Adapter createAdapter() {
        // The adapter shares viewPools and pendingData by reference, so later changes to either
        // reach it without building a new adapter.
        adapter = new ItemAdapter(viewPools, pendingData);
        return adapter;
    }

    private static class ToggleScrollLayoutManager extends LinearLayoutManager {

        private boolean scrollEnabled = true;

        ToggleScrollLayoutManager(Context context) {
            super(context);
        }

        void setVerticalScrollEnabled(boolean scrollEnabled) {
            this.scrollEnabled = scrollEnabled;
        }

        @Override
        public boolean canScrollVertically() {
            // Vertical scrolling needs both this toggle and the base layout manager's own
            // permission.
            return scrollEnabled && super.canScrollVertically();
        }

    }

}
