/*
 * Attaches scroll listeners to ListView/GridView, RecyclerView and ViewPager containers inside
 * tracked pages, and reports the visible item views configured for a container when its scroll
 * settles. handleScrollPage queues HandlePageScrollTask on a single-thread pool. That task
 * resolves the page's PageScrollModel, marks the page in scrollTracePages, and after 500 ms queues
 * HandleViewScrollTask, which walks the view tree with handleScrollView and hooks each configured
 * container. On idle, each listener calls parseScrollViewEvents, which passes matching visible
 * items to PluginAgent.wrapEvent; the list and recycler listeners also re-walk their subtree 200
 * ms later. scrollViewItemExposure separately reports a container's first exposure once,
 * remembered in exposureScrollViews until removeExposureScrollView.
 */
package com.ximalaya.ting.android.xmtrace;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.ximalaya.ting.android.xmtrace.model.ConfigDataModel;
import com.ximalaya.ting.android.xmtrace.model.ConfigModel;
import com.ximalaya.ting.android.xmtrace.model.SpecialProperty;
import com.ximalaya.ting.android.xmtrace.utils.UtilFuns;
import com.ximalaya.ting.android.xmtrace.utils.XMLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @desc: 记录上报 滑动事件
 * 思路：主动给所有滚动容器，增加事件监听
 * <p>
 * 1 给滚动容器增加监听器，处理listview、recyclerview、viewpager三种
 * 需要主动给这三种view设置监听
 * <p>
 * 2 埋点触发
 * a 滑动结束时触发
 * b 滑动状态的挂载了exporeds的view，需要进入这次的曝光
 * <p>
 * 手指有个滑动冲量优化。ACTION_UP时，仍然继续微小滑，
 * 但此时isScrollable为true，新view加载;但此时flag仍然为2，不埋点
 * 等待真正停止时，isScrollable依然为true，但flag标记为0，开始埋点
 */
public class ScrollViewTraceManager {

    final static String TAG = "ScrollViewTraceManager";
    /**
     * Keys come from UtilFuns.createPageObjStringV and every value is the empty string, so only
     * key presence matters. The map is written from the pool thread by addScrollPage and read
     * through handleScrollPage by its caller, hence the synchronized wrapper.
     */
    private static Map<String, String> scrollTracePages = Collections.synchronizedMap(new HashMap<String, String>());//UtilFuns.createPageObjStringV
    /**
     * With a core size of 0, an unbounded queue and a maximum of 1, the executor starts one worker
     * when the first task is queued. All tasks then run one at a time in submission order, and the
     * idle thread ends after 200 ms.
     */
    private static ThreadPoolExecutor handleScrollViewSinglePool = new ThreadPoolExecutor(0, 1, 200L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "thread_handle_scroll_view_track");
        }
    });

    private static void addScrollPage(Object pageObj) {
        scrollTracePages.put(UtilFuns.createPageObjStringV(pageObj), "");
    }

    /**
     * Removing the page lets a later handleScrollPage call process it again.
     */
    static void deleteScrollPage(Object pageObj) {
        String objStr = UtilFuns.createPageObjStringV(pageObj);
        scrollTracePages.remove(objStr);
    }

    private static boolean hasAddToScrollPageMap(Object pageObj) {
        String pageV = UtilFuns.createPageObjStringV(pageObj);
        return scrollTracePages.get(pageV) != null;
    }

    /**
     * The page is only marked inside HandlePageScrollTask, so calls made before that task runs
     * each queue a task; they still run one after another on the single thread.
     */
    static void handleScrollPage(Object pageObj) {
        if (hasAddToScrollPageMap(pageObj)) {
            return;
        }
        handleScrollViewSinglePool.execute(new HandlePageScrollTask(pageObj));
    }

    /**
     * Runs on the pool thread, called from HandleViewScrollTask. It is a breadth-first walk over
     * ViewGroups below rootView; rootView itself is never tested, because only its children are
     * queued. Listener changes are posted back to each container's own thread.
     */
    private static void handleScrollView(View rootView, String pageId, ConfigDataModel.PageScrollModel pageScrollModel) {//遍历，如果是滚动容器，给其注册监听回调
        if (pageScrollModel == null)
            return;
        Queue<View> queue = new LinkedList<View>();
        getChildViewGroups(queue, rootView);
        View nxtView;
        while ((nxtView = queue.poll()) != null) {
            // A container qualifies only if it is scrollable and some part of it lies inside its
            // parent's bounds.
            if (UtilFuns.isScrollable(nxtView) && nxtView.getLocalVisibleRect(new Rect())) {
                String viewResourceEntryName = "";
                String scrViewId = "";
                try {//调用系统方法的时候，可能崩溃
                    // Ids of 0 or less, such as View.NO_ID (-1), have no resource entry. An id not
                    // defined in resources makes getResourceEntryName throw, which leaves the
                    // entry name empty.
                    if (nxtView.getId() > 0) {
                        viewResourceEntryName = nxtView.getContext().getResources().getResourceEntryName(nxtView.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    SpecialProperty specialProperty = new SpecialProperty();
                    // The container id is built by the same routine as click ids, so it can be
                    // matched against the ids configured in PageScrollModel.
                    UtilFuns.CreateViewIdBackWrap vids = UtilFuns.createIdForAClickedView(nxtView, viewResourceEntryName, specialProperty);
                    scrViewId = vids.viewId;
                } catch (Exception e) {
                    // This continue, and the one below, also skip the getChildViewGroups call at
                    // the end of the loop. As a result, nested containers inside an unidentified
                    // or unconfigured scrollable container are never visited.
                    continue;
                }
                if (!pageScrollModel.existScrollview(scrViewId)) {
                    continue;
                }
                try {
                    // A configured scrollable view of any other type passes the checks above but
                    // gets no listener here.
                    if (nxtView instanceof AbsListView) {
                        handleAbListView(nxtView, pageId, scrViewId);
                    } else if (nxtView instanceof RecyclerView) {
                        handleRecyclerView(nxtView, pageId, scrViewId);
                    } else if (nxtView instanceof ViewPager) {
                        handleViewPager(nxtView, pageId, scrViewId);
                    }
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {

                }
            }
            // The children of a hooked container are also queued, so configured containers nested
            // inside it are found too.
            getChildViewGroups(queue, nxtView);
        }
    }

    /**
     * Only direct children that are ViewGroups are queued; plain leaf views never enter the queue,
     * since a scroll container is always a ViewGroup.
     */
    private static void getChildViewGroups(@NonNull Queue<View> queue, View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View nxtView = ((ViewGroup) view).getChildAt(i);
                if (nxtView instanceof ViewGroup) {
                    queue.offer(nxtView);
                }
            }
        }
    }

    /**
     * @param nxtView
     * @param pageId
     * @param viewId  AbsListView是listView、GridView的父类
     * @throws IllegalAccessException
     */
    private static void handleAbListView(View nxtView, final String pageId, final String viewId) throws IllegalAccessException, Exception {
        // AbsListView keeps a single scroll listener, so the current one is read by reflection and
        // wrapped; the wrapper forwards to it and the app's own handling is kept.
        XMLog.d(TAG, "handleView: " + nxtView + " " + viewId);
        final AbsListView listView = (AbsListView) nxtView;
        final AbsListView.OnScrollListener originLsn;
        //mOnScrollListener 可能声明在父类中，需逐级向上查找
        Class tempClass = listView.getClass();
        Field field = null;
        // getDeclaredField only sees fields declared on that exact class, so the loop climbs from
        // the runtime subclass. It stops once the field is found or when getSuperclass returns
        // null above Object.
        while (field == null && tempClass != null) {
            try {
                field = tempClass.getDeclaredField("mOnScrollListener");
            } catch (NoSuchFieldException e) {
                //这里得到field为空，不可以直接取空指针报错，需要往上找父类
            }
            tempClass = tempClass.getSuperclass();
        }
        if (field != null) {
            field.setAccessible(true);
            Object fieldObj = field.get(listView);
            // If the field is missing or holds a non-listener, the wrapper is built with no
            // original and forwards nothing.
            originLsn = fieldObj instanceof AbsListView.OnScrollListener ? (AbsListView.OnScrollListener) fieldObj : null;
        } else {
            originLsn = null;
        }
        // Skipping a listener that is already a wrapper keeps repeated walks from nesting wrappers
        // and reporting each event more than once.
        if (originLsn instanceof ListViewScrLsn) {//如果已经包装过了，就直接返回
            return;
        }
        // The original listener is read on the pool thread, but the replacement is posted to the
        // view's thread.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setOnScrollListener(new ListViewScrLsn(originLsn, pageId, viewId));
            }
        });
    }

    /**
     * RecyclerView accepts several scroll listeners, so this adds one instead of wrapping.
     * Reflection is used only to skip adding a second listener for the same viewId.
     */
    private static void handleRecyclerView(View nxtView, final String pageId, final String viewId) throws Exception {
        final RecyclerView recyclerView = (RecyclerView) nxtView;
        try {
            List<RecyclerView.OnScrollListener> lsns;
            Field field;
            Class clazz = recyclerView.getClass();
            // Always ends at RecyclerView.class, because the caller only passes RecyclerView
            // instances and mScrollListeners is declared on that class.
            while (clazz != null && clazz != RecyclerView.class) {
                clazz = clazz.getSuperclass();
            }
            field = clazz.getDeclaredField("mScrollListeners");
            if (field != null) {
                field.setAccessible(true);
                Object fieldObj = field.get(recyclerView);
                // If the field holds no list, the duplicate check is skipped and a listener is
                // added.
                if (fieldObj instanceof List) {
                    lsns = (List<RecyclerView.OnScrollListener>) fieldObj;
                    for (RecyclerView.OnScrollListener l : lsns) {
                        if (l instanceof MyRvScrollLsn) {
                            // Only a listener of this class with an equal viewId counts as a
                            // duplicate; one registered for another container id does not block
                            // adding.
                            if (((MyRvScrollLsn) l).viewId.equals(viewId)) {
                                return;
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.addOnScrollListener(new MyRvScrollLsn(pageId, viewId));
            }
        });
    }

    /**
     * Returns 0 for a null or unrecognised layout manager. GridLayoutManager extends
     * LinearLayoutManager, so it takes the first branch, and an empty adapter gives
     * RecyclerView.NO_POSITION (-1). For a staggered grid, the first span's position is used.
     */
    private static int getFirstVisiblePosition(RecyclerView rView) {
        int firstVisibleItem = 0;
        RecyclerView.LayoutManager layout = rView.getLayoutManager();
        if (layout instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layout).findFirstVisibleItemPosition();
        } else if (layout instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layout).findFirstVisibleItemPositions(null);
            if (positions != null && positions.length > 0) {
                firstVisibleItem = positions[0];
            }
        }
        return firstVisibleItem;
    }

    /**
     * lastState adds up the state values (DRAGGING 1, SETTLING 2) seen after an idle. The report
     * posted 200 ms after that idle is dropped if the list started settling again within that
     * time.
     */
    private static class MyRvScrollLsn extends RecyclerView.OnScrollListener {
        String pageId, viewId;
        int lastState = -10;

        public MyRvScrollLsn(String pageId, String viewId) {
            this.pageId = pageId;
            this.viewId = viewId;
        }

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            XMLog.d(TAG, "rvstate: " + newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {//开始滑动
                lastState = -10;
            }
            // Trace: a drag sets -10; SETTLING leaves -10 because it is below 0; IDLE turns -10
            // into 0. If a SETTLING without a drag follows within 200 ms, it raises 0 to 2, and
            // the pending check below sees 2 > 0, resets to -10 and skips that report.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastState == -10) {//直接进入静止，没有滑动idle event
                lastState = 0;
            }
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                if (lastState >= 0) {//只标记状态从滑动这里过的
                    lastState += newState;
                }
            }
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // onScrollEnd fires at once on every idle; only the item parsing and the
                    // re-walk wait for the 200 ms check.
                    final int firstVisibleItem = getFirstVisiblePosition(recyclerView);
                    ClickEventCollector.getInstance().onScrollEnd(recyclerView, firstVisibleItem);
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastState > 0) {
                                lastState = -10;
                                return;
                            }
                            // The model is looked up when the delayed check runs, so it reflects
                            // the configuration at that moment.
                            ConfigDataModel.PageScrollModel pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                            parseScrollViewEvents(pageId, pageScrollModel, recyclerView, viewId, new SpecialProperty(), null);
                            // Re-walks from the RecyclerView itself so containers that scrolled
                            // into view get listeners.
                            handleScrollViewSinglePool.execute(new HandleViewScrollTask(recyclerView, pageId, pageScrollModel));
                        }
                    }, 200);

                    int scrollY = recyclerView.computeVerticalScrollOffset();
                    int screenHeight = recyclerView.getHeight();
                    if (screenHeight > 0) {
                        // Screens scrolled, counting the visible one, e.g. offset 1500 and height
                        // 1000 give 2.5. It is only logged.
                        float pageDeep = (float) (scrollY + screenHeight) * 1.0f / screenHeight;
                        XMLog.e("recyclerview", "scrollY : " + scrollY + "， pageDeep ：" + pageDeep);
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:

                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // Scroll start is reported on SETTLING only; a drag alone does not call
                    // onScrollStart.
                    int firstVisibleItem1 = getFirstVisiblePosition(recyclerView);
                    ClickEventCollector.getInstance().onScrollStart(recyclerView, firstVisibleItem1);
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    /**
     * Replaces the list's own listener and calls the original first in both callbacks, so existing
     * behaviour runs before tracking.
     */
    private static class ListViewScrLsn implements AbsListView.OnScrollListener {
        AbsListView.OnScrollListener originLsn;
        String pageId;
        String viewId;

        public ListViewScrLsn(AbsListView.OnScrollListener originLsn, String pageId, String viewId) {
            this.originLsn = originLsn;
            this.pageId = pageId;
            this.viewId = viewId;
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {
            if (originLsn != null) {
                originLsn.onScrollStateChanged(view, scrollState);
            }
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    int firstVisibleItem = view.getFirstVisiblePosition();
                    ClickEventCollector.getInstance().onScrollEnd(view, firstVisibleItem);
                    // Unlike the RecyclerView path, the model is read and items are parsed at once
                    // on idle; only the re-walk of nested containers is delayed by 200 ms.
                    final ConfigDataModel.PageScrollModel pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                    parseScrollViewEvents(pageId, pageScrollModel, view, viewId, new SpecialProperty(), null);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleScrollViewSinglePool.execute(new HandleViewScrollTask(view, pageId, pageScrollModel));
                        }
                    }, 200);
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {

                    break;
                }
                // Scroll start is reported on FLING only, matching the SETTLING case of the
                // RecyclerView listener.
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                    int firstVisibleItem = view.getFirstVisiblePosition();
                    ClickEventCollector.getInstance().onScrollStart(view, firstVisibleItem);
                    break;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (originLsn != null) {
                originLsn.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        /**
         * Estimates the scroll offset by assuming that every row has the first child's height. For
         * example, position 3, top -20, row height 100 and list height 800 give 20 + 300 + 800 =
         * 1120.
         */
        public int getScrollY(AbsListView view) {
            View c = view.getChildAt(0);
            if (c == null) {
                return 0;
            }
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = c.getTop();
            int topHeight = 0;
            if (firstVisiblePosition >= 1) {
                topHeight = view.getHeight();
            }
            return -top + firstVisiblePosition * c.getHeight() + topHeight;
        }
    }

    /**
     * Reports only when the pager returns to idle; unlike the other listeners, it does not re-walk
     * for nested containers. The pager is held weakly, so if it has been collected nothing is
     * reported.
     */
    private static class MyOnPageChangeLsn implements ViewPager.OnPageChangeListener {
        String pageId;
        String viewId;
        WeakReference<ViewPager> vpWeak;

        public MyOnPageChangeLsn(String pageId, String viewId, ViewPager viewPager) {
            this.pageId = pageId;
            this.viewId = viewId;
            this.vpWeak = new WeakReference<>(viewPager);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        //0不动时，2 1 滑动时回调
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                XMLog.d(TAG, "viewpager idle: " + state);
                if (vpWeak != null && vpWeak.get() != null) {
                    parseScrollViewEvents(pageId, ConfigDataModel.pageScrollModels.get(pageId), vpWeak.get(), viewId, new SpecialProperty(), null);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }
    }

    /**
     * Same pattern as handleRecyclerView: adds a listener unless one with the same viewId is
     * already registered.
     */
    private static void handleViewPager(View nxtView, final String pageId, final String viewId) throws Exception {
        final ViewPager vp = (ViewPager) nxtView;
        try {
            Field field;
            Class clazz = vp.getClass();
            // Always reaches ViewPager.class, where mOnPageChangeListeners is declared, because
            // only ViewPager instances are passed in.
            while (clazz != null && clazz != ViewPager.class) {
                clazz = clazz.getSuperclass();
            }
            field = clazz.getDeclaredField("mOnPageChangeListeners");
            if (field != null) {
                field.setAccessible(true);
                Object fieldObj = field.get(vp);
                // If no listener list exists yet, the duplicate check is skipped and the listener
                // is added.
                if (fieldObj instanceof List) {
                    List<ViewPager.OnPageChangeListener> lsns = (List<ViewPager.OnPageChangeListener>) fieldObj;
                    for (ViewPager.OnPageChangeListener l : lsns) {
                        if (l instanceof MyOnPageChangeLsn) {
                            if (((MyOnPageChangeLsn) l).viewId.equals(viewId)) {
                                return;
                            }
                        }
                    }
                }
            }

        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        vp.post(new Runnable() {
            @Override
            public void run() {
                vp.addOnPageChangeListener(new MyOnPageChangeLsn(pageId, viewId, vp));
            }
        });
    }

    /**
     * Maps the container's hashCode, as a string, to its page's key string. It marks containers
     * whose first exposure has already been handled and is created lazily on the first put.
     */
    private static Map<String, String> exposureScrollViews;

    /**
     * Drops every container recorded for this page so that their first exposure can be reported
     * again. ConcurrentHashMap iterators allow remove during the loop without
     * ConcurrentModificationException.
     */
    static void removeExposureScrollView(Object pageObj) {
        if (exposureScrollViews == null || exposureScrollViews.size() == 0) {
            return;
        }
        String pageV = UtilFuns.createPageObjStringV(pageObj);
        Set<Map.Entry<String, String>> entrys = exposureScrollViews.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            if (pageV.equals(entry.getValue())) {
                exposureScrollViews.remove(entry.getKey());
            }
        }
    }

    private static void putExposureScrollView(Object pagObj, View scrollView) {
        if (exposureScrollViews == null) {
            exposureScrollViews = new ConcurrentHashMap<>();
        }
        String scViewKey = scrollView.hashCode() + "";
        String scPageK = UtilFuns.createPageObjStringV(pagObj);
        exposureScrollViews.put(scViewKey, scPageK);
    }

    private static boolean isExistExposureScrollView(View scrollView) {
        if (exposureScrollViews != null && exposureScrollViews.get(scrollView.hashCode() + "") != null) {
            return true;
        }
        return false;
    }

    /**
     * Entries are only added when HandlePageFirsExpTask finishes, so calls made during the 500 ms
     * delay, or before the queued task has run, each queue another task.
     */
    static void scrollViewItemExposure(final Object pageObj, final View scrollView) {
        if (pageObj == null || scrollView == null) {
            return;
        }
        if (isExistExposureScrollView(scrollView)) {//如果scrollview已进入了曝光
            return;
        }
        if (scrollView == null) {
            return;
        }
        boolean scrollable = UtilFuns.isScrollable(scrollView);
        if (!scrollable) {
            return;
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleScrollViewSinglePool.execute(new HandlePageFirsExpTask(pageObj, scrollView));
            }
        }, 500);
    }

    /**
     * 统计滑动过程，当前可视层次的view,如果配置了，进行统计上报
     *
     * @param pageId
     * @param pageScrollModel
     * @param view
     */
    private static void parseScrollViewEvents(String pageId, ConfigDataModel.PageScrollModel pageScrollModel, View view, String viewId, SpecialProperty specialProperty, String traceId) {
        if (pageScrollModel == null) {
            return;
        }
        // scrIncludeTrace maps a container id to the item ids configured for it; no entry, or an
        // empty list, means nothing to report.
        List<ConfigModel.Scroll> scrollList = pageScrollModel.scrIncludeTrace.get(viewId);
        if (scrollList == null || (scrollList != null && scrollList.size() == 0)) {
            return;
        }
        // A non-ViewGroup container has no items, so nothing is reported for it.
        if (view instanceof ViewGroup) {//找到叶子节点
            // Scroll-triggered reports default exploreType to "0", while HandlePageFirsExpTask
            // passes "1". The same SpecialProperty object is shared by every id build and report
            // in this walk.
            if (TextUtils.isEmpty(specialProperty.exploreType)) {//直接滑动埋点，exploreType默认是'0'
                specialProperty.exploreType = "0";
            }
            Queue<View> queue = new LinkedList<>();
            ViewGroup rootVg = (ViewGroup) view;
            UtilFuns.getChildViews(queue, rootVg);
            View nxtView;
            while ((nxtView = queue.poll()) != null) {
                try {
                    // Only clickable or item views are checked, but the children of every view are
                    // still queued below, so nested items are reached as well.
                    if (UtilFuns.isClickable(nxtView) || UtilFuns.isItemView(nxtView)) {
                        boolean bVisible = realVisible(nxtView);
                        if (bVisible) {
                            String vrEntryName = UtilFuns.getResourceEntryName(nxtView);
                            UtilFuns.CreateViewIdBackWrap viewIdBackWrap = UtilFuns.createIdForAClickedView(nxtView, vrEntryName, specialProperty);
                            String newViewId = viewIdBackWrap.viewId;
                            // Each Scroll entry whose viewId matches triggers its own wrapEvent
                            // call, so duplicate entries report the same view more than once.
                            for (ConfigModel.Scroll scroll : scrollList) {
                                if (scroll.viewId.equals(newViewId)) {
                                    PluginAgent.wrapEvent(nxtView, viewIdBackWrap, specialProperty, 2, pageId, viewId, false, traceId);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one view is logged, and the walk continues with its children
                    // and the remaining queue.
                    e.printStackTrace();
                }
                UtilFuns.getChildViews(queue, nxtView);
            }
        }
    }

    private static boolean realVisible(View nxtView) throws Exception {
        // Screen size is filled in lazily the first time either dimension is still 0 and a context
        // is available.
        if ((PluginAgent.screenHeight == 0 || PluginAgent.screenWidth == 0) && XMTraceApi.getInstance().getContext() != null && XMTraceApi.getInstance().getContext().getResources() != null) {//初始化屏幕尺寸
            PluginAgent.initScreenValue(XMTraceApi.getInstance().getContext());
        }
        if (nxtView == null) {
            return false;
        }
        if (nxtView.getVisibility() != View.VISIBLE) {//本视图设置非visible
            return false;
        }
        Rect viewRect = new Rect();
        boolean bVisible = nxtView.getLocalVisibleRect(viewRect);//显示在父窗口内的部分，viewgroup显示大小有区别
        if (!bVisible) {
            return false;
        }
        // The local rect is overwritten with screen coordinates for the off-screen test below.
        nxtView.getGlobalVisibleRect(viewRect);//得到在屏幕内的 部分大小
        if (viewRect.right <= 0 || viewRect.left >= PluginAgent.screenWidth || viewRect.bottom <= 0 || viewRect.top >= PluginAgent.screenHeight) {//不在屏幕内
            return false;
        }
        // A view counts as visible only if at least half its area shows. For example, 200x100
        // gives 20000, so a 200x40 visible part (8000) is below 10000 and is rejected; the half
        // uses integer division.
        int area = Math.abs(viewRect.bottom - viewRect.top) * Math.abs(viewRect.right - viewRect.left);//像素大小
        if (area < nxtView.getWidth() * nxtView.getHeight() / 2) {
            return false;
        }
        return true;
    }

    /**
     * Handles a container's first exposure once. Pages are resolved as in HandlePageScrollTask,
     * and the container itself must be a configured scroll view.
     */
    private static class HandlePageFirsExpTask implements Runnable {
        WeakReference<Object> weakPage;
        WeakReference<View> weakScrollView;

        HandlePageFirsExpTask(Object pageObj, View scrollView) {
            this.weakPage = new WeakReference<>(pageObj);
            this.weakScrollView = new WeakReference<>(scrollView);

        }

        @Override
        public void run() {
            Object pageObj = weakPage.get();
            View realView = weakScrollView.get();
            if (pageObj == null || realView == null) {
                return;
            }
            String pageId = "";
            Fragment tempFrg = null;
            ConfigDataModel.PageScrollModel pageScrollModel = null;
            if (pageObj instanceof Fragment) {
                tempFrg = (Fragment) pageObj;
                pageId = tempFrg.getClass().getCanonicalName();
                String pageTitle = UtilFuns.getPageTitle(tempFrg.getView());
                if (!TextUtils.isEmpty(pageTitle)) {
                    // For a titled Fragment, the model is first looked up under the class name
                    // plus the title (e.g. HomeFragment with title Music gives HomeFragmentMusic).
                    // Only if no model exists there does it fall back to the plain class name, and
                    // pageId follows whichever key matched.
                    pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId + pageTitle);
                    if (pageScrollModel != null) {
                        pageId = pageId + pageTitle;
                    } else {
                        pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                    }
                } else {
                    pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                }
            } else if (pageObj instanceof Activity) {
                Activity tempAct = (Activity) pageObj;
                pageId = tempAct.getClass().getCanonicalName();
                pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
            } else {
                return;
            }
            if (pageScrollModel == null) {
                return;
            }
            if (realView.getLocalVisibleRect(new Rect())) {
                String viewResourceEntryName = "";
                String scrViewId = "";
                SpecialProperty specialProperty = new SpecialProperty();
                try {//调用系统方法的时候，可能崩溃
                    if (realView.getId() > 0) {
                        viewResourceEntryName = realView.getContext().getResources().getResourceEntryName(realView.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // exploreType is set before the id is built, so the same property is used for
                    // the container id and for every item reported under it.
                    specialProperty.exploreType = "1";
                    UtilFuns.CreateViewIdBackWrap vids = UtilFuns.createIdForAClickedView(realView, viewResourceEntryName, specialProperty);
                    scrViewId = vids.viewId;
                } catch (Exception e) {
                    return;
                }
                if (!pageScrollModel.existScrollview(scrViewId)) {
                    return;
                }
                parseScrollViewEvents(pageId, pageScrollModel, realView, scrViewId, specialProperty, null);
            }
            // Also reached when the container is not visible, so such a container is marked and
            // its first exposure is not reported later.
            putExposureScrollView(pageObj, realView);
        }
    }

    /**
     * Holds the root weakly so a queued task does not keep a detached view alive. The model is the
     * one captured when the task was created.
     */
    private static class HandleViewScrollTask implements Runnable {
        WeakReference<View> weakRootView;
        ConfigDataModel.PageScrollModel model;
        String pageId;

        HandleViewScrollTask(View view, String pageId, ConfigDataModel.PageScrollModel model) {
            this.weakRootView = new WeakReference<>(view);
            this.pageId = pageId;
            this.model = model;
        }

        @Override
        public void run() {
            View view = weakRootView.get();
            if (view == null) {
                return;
            }
            handleScrollView(view, pageId, model);
        }
    }

    /**
     * Resolves the page's model and root view, a Fragment's view or an Activity's decor view,
     * marks the page, then schedules the container walk.
     */
    private static class HandlePageScrollTask implements Runnable {
        WeakReference<Object> weakPage;

        HandlePageScrollTask(Object pageObj) {
            this.weakPage = new WeakReference<>(pageObj);
        }

        @Override
        public void run() {
            Object pageObj = weakPage.get();
            if (pageObj == null) {
                return;
            }
            String pageId = "";
            View view = null;
            Fragment tempFrg = null;
            Activity tempAct = null;
            ConfigDataModel.PageScrollModel pageScrollModel = null;
            if (pageObj instanceof Fragment) {
                tempFrg = (Fragment) pageObj;
                view = tempFrg.getView();
                String pageTitle = UtilFuns.getPageTitle(tempFrg.getView());
                pageId = tempFrg.getClass().getCanonicalName();
                if (!TextUtils.isEmpty(pageTitle)) {
                    pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId + pageTitle);
                    if (pageScrollModel != null) {
                        pageId = pageId + pageTitle;
                    } else {
                        pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                    }
                } else {
                    pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
                }
                // A Fragment without a model returns before being marked, so every later
                // handleScrollPage call queues it again. An Activity without a model is still
                // marked, and no walk is scheduled for it.
                if (pageScrollModel == null) {
                    return;
                }
            } else if (pageObj instanceof Activity) {
                tempAct = (Activity) pageObj;
                view = tempAct.getWindow().getDecorView();
                pageId = tempAct.getClass().getCanonicalName();
                pageScrollModel = ConfigDataModel.pageScrollModels.get(pageId);
            } else {
                return;
            }
            // The page is marked even when a Fragment's view is null, so no walk happens and
            // further calls are ignored until deleteScrollPage.
            ScrollViewTraceManager.addScrollPage(pageObj);
            if (view != null && pageScrollModel != null) {
                final View root = view;
                final String finalPageId = pageId;
                final ConfigDataModel.PageScrollModel finalPageScrollModel = pageScrollModel;
                // postDelayed runs on the view's thread after 500 ms, and the walk itself goes
                // back onto the single pool thread.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleScrollViewSinglePool.execute(new HandleViewScrollTask(root, finalPageId, finalPageScrollModel));
                    }
                }, 500);
            }
        }
    }
}
