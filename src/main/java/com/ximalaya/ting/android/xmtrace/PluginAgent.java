/*
 * Records user interactions and page, dialog and popup visibility as trace events, partly through
 * AspectJ advice woven around listener callbacks and show calls, and partly through static hooks
 * that fragment and activity lifecycle code calls directly. Interaction hooks go through
 * getViewIdAndWrapEvent, which drops a quick repeat on the same view, derives a view id with
 * UtilFuns and hands it to wrapEvent. wrapEvent builds an Event and either sends it or parks it as
 * puppetEvent for a following click on the same view to reuse. Page and dialog events are built in
 * createPageShowEvent, createPageHideEvent and createDialogShowEvent. sendEvent posts every event
 * to the XMTraceApi handler, and buffers up to 500 events while initialisation is unfinished,
 * flushing them on the first send after it finishes. All of this shares static state: the sequence
 * counter, the last interacted view and its time, the seekbar start and stop values, the parked
 * event and the pre-init cache.
 */
package com.ximalaya.ting.android.xmtrace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.android.xmtrace.model.Event;
import com.ximalaya.ting.android.xmtrace.model.SpecialProperty;
import com.ximalaya.ting.android.xmtrace.utils.UtilFuns;
import com.ximalaya.ting.android.xmtrace.utils.XMLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class PluginAgent {

    private static final String TAG = "PluginAgent";

    public static final String SUB_WINDOW_PAGE_NAME ="sub_window";
    /**
     * Events created before XMTraceApi reports initFinished; addNonInitCache caps this list at
     * 500, and sendEvent flushes and clears it on its first call after init.
     */
    private static List<Event> nonInitCacheEventes = new ArrayList<>();

    /**
     * Per-process event sequence number, read and then incremented under the class lock in getSeq,
     * so the first event gets 0.
     */
    private static long seq = 0;

    /**
     * Event built with selectOff true, held instead of sent; a later type-0 wrapEvent for the same
     * view inherits its client time, seq and page data, then clears it.
     */
    private static PuppetEvent puppetEvent;

    /**
     * Last view seen by checkIfRepeat, held weakly so a remembered view can still be collected.
     */
    private static WeakReference<View> weakView;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Seekbar whose drag started last; stopTrackingTouch only reports a bar matching this
     * reference and then clears it.
     */
    static WeakReference<SeekBar> wSeekBar = null;
    /**
     * Progress at drag start; it is consumed and reset to null, together with the stop value, when
     * getViewIdAndWrapEvent reports the bar.
     */
    static Integer seekBarStartValue = null;
    static Integer seekBarStopValue = null;
    /**
     * Time of the last view interaction that checkIfRepeat let through, compared against the 500
     * ms window.
     */
    private static long latestTime = 0;

    /**
     * Single callback object shared by every FragmentManager the DialogFragment show hooks
     * register it on; the exposure event is built here because the dialog's view only exists once
     * the fragment reaches this stage.
     */
    private FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

        @Override
        public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            super.onFragmentActivityCreated(fm, f, savedInstanceState);
            // All fragments of the manager fire these callbacks, so anything other than a
            // DialogFragment is ignored.
            if (!(f instanceof DialogFragment)){
                return;
            }
            View view = f.getView();
            String name = getDialogClassName(f);
            if (view != null){
                // The class-name tag goes on the topmost view of the window hierarchy, not on the
                // fragment's own content view.
                view = view.getRootView();
                view.setTag(R.id.trace_id_key_pop_class_name, name);

            }
            // createDialogShowEvent returns at once for a null view, so a DialogFragment without a
            // view produces no exposure event.
            createDialogShowEvent(f, view, name);
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
            super.onFragmentViewDestroyed(fm, f);
            // Unregisters the shared callbacks when a DialogFragment view in this manager is
            // destroyed, so each show registers them again.
            if (f instanceof DialogFragment) {
                fm.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
            }
        }
    };

    //region     debounce
    /**
     * 页面事件防抖缓存
     */
    private static LruCache<String, PageExitEventDebounce> debounces = new LruCache<String, PageExitEventDebounce>(10);

    /**
     * Pairs a page name with an event type and the time it was created; isRepeatEvent matches on
     * name and type only and does not read preTime or INTERVAL_TIME.
     */
    private static class PageExitEventDebounce{
        public static final long INTERVAL_TIME = 1000L;
        @NonNull public String pageName;
        public int type;
        public long preTime;

        public PageExitEventDebounce(@NonNull String pageName, int type){
            preTime = TimeService.currentTimeMillis();
            this.pageName = pageName;
            this.type = type;
        }

    }
    ////endregion

    private static class PuppetEvent{
        WeakReference<View> weakView;
        Event event;

        public PuppetEvent(View weakView, Event event) {
            this.weakView = new WeakReference<>(weakView);
            this.event = event;
        }
    }

    /**
     * Created in the static initializer; aspectOf hands it to woven code and throws when creation
     * failed.
     */
    public static PluginAgent ajc$perSingletonInstance;

    private static Throwable initFailureCause;

    static {
        // Catching Throwable lets class loading succeed even if construction fails; the cause is
        // kept and attached to the NoAspectBoundException thrown by aspectOf.
        try { postClinit();
        } catch (Throwable e) { initFailureCause = e; }

    }

    public static PluginAgent aspectOf(){
        if (ajc$perSingletonInstance==null) {
            throw new NoAspectBoundException("com.ximalaya.ting.android.xmtrace.PluginAgent",initFailureCause);
        }

        return ajc$perSingletonInstance;
    }


    private static void postClinit() {
        ajc$perSingletonInstance = new PluginAgent();
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }


    //region aspect

    //region 第一部分  用户操作的hook

    /** 1.1 点击 **/

    @Before("execution(void onClick(android.view.View)) && target(android.view.View.OnClickListener)")
    public void onClick(JoinPoint joinPoint) {
        // Because the advice runs before the listener body, the event is recorded even if the
        // listener then throws; args[0] is the clicked view.
        click((View) joinPoint.getArgs()[0]);
    }


    /** 1.2 long click **/

    @Before("execution(boolean onLongClick(android.view.View)) && target(android.view.View.OnLongClickListener)")
    public void onLongClick(JoinPoint joinPoint) {

        longClick((View) joinPoint.getArgs()[0]);
    }

    /** 1.3 standard item click **/

    @Before("execution(void onItemClick(android.widget.AdapterView,android.view.View,int,long)) && target(android.widget.AdapterView.OnItemClickListener)")
    public void onItemLick(JoinPoint joinPoint) {
        // Join point arguments arrive boxed, so position and id are unboxed through Integer and
        // Long casts; only the clicked item view is used further.
        itemClick(joinPoint.getTarget(),(AdapterView) joinPoint.getArgs()[0], (View) joinPoint.getArgs()[1], (Integer) joinPoint.getArgs()[2],
                (Long) joinPoint.getArgs()[3]);
    }


    /** 1.4 checked changed **/

    @Before("execution(void onCheckedChanged(android.widget.CompoundButton,boolean)) && target(android.widget.CompoundButton.OnCheckedChangeListener)")
    public void onCheckedChanged(JoinPoint joinPoint) {
        // The boolean is the new checked state; it decides whether the event is sent now or
        // parked.
        checkedChanged(joinPoint.getTarget(), (CompoundButton) joinPoint.getArgs()[0], (boolean)joinPoint.getArgs()[1]);
    }

    /** 1.5 radio group checked changed **/

    @Before("execution(void onCheckedChanged(android.widget.RadioGroup,int)) && target(android.widget.RadioGroup.OnCheckedChangeListener)")
    public void rGOnCheckedChanged(JoinPoint joinPoint) {
        // The int is the checked button id, resolved back to a view inside checkedChanged.
        checkedChanged(joinPoint.getTarget(), (RadioGroup) joinPoint.getArgs()[0], (int)joinPoint.getArgs()[1]);
    }

    /** 1.6 seekbar 事件 **/

    @Before("execution(void onStartTrackingTouch(android.widget.SeekBar)) ")
    public void seekBarStartTrack(JoinPoint joinPoint) {
        // The pointcut matches any method with this signature, not only seekbar listeners, so the
        // single argument is checked to be a SeekBar before use.
        if(joinPoint.getArgs().length==1 && joinPoint.getArgs()[0] instanceof SeekBar) {
            startTrackingTouch((SeekBar)joinPoint.getArgs()[0]);
        }
    }

    @Before("execution(void onStopTrackingTouch(android.widget.SeekBar))")
    public void seekBarStopTrack(JoinPoint joinPoint) {
        // Same argument check as the start hook; the stop is only reported when it pairs with a
        // recorded start.
        if(joinPoint.getArgs().length==1 && joinPoint.getArgs()[0] instanceof SeekBar) {
            stopTrackingTouch((SeekBar)joinPoint.getArgs()[0]);
        }
    }

    //endregion

    //region 第二部分 页面事件

    private String getDialogClassName(Object o){
        // Anonymous classes have an empty simple name, so it falls back to the superclass simple
        // name and then to "pop"; an anonymous Dialog subclass yields "Dialog".
        String name = o.getClass().getSimpleName();
        if(TextUtils.isEmpty(name)){
            if(o.getClass().getSuperclass() != null){
                name = o.getClass().getSuperclass().getSimpleName();
                if(!TextUtils.isEmpty(name)){
                    return name;
                }else {
                    name ="pop";
                }
            }else {
                name="pop";
            }
        }
        return name;
    }

    /**
     * Dialog.show 之后标记弹窗类名并创建弹窗曝光事件
     */
    @After("call(public void show()) && target(android.app.Dialog) && !within(android.support..*)")
    public void afterDialogShow(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof Dialog){
            Dialog dialog = (Dialog) joinPoint.getTarget();
            // A dialog without a window has no decor view to tag or scan, so nothing is recorded.
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }

            View rootView = dialog.getWindow().getDecorView();
            String className = getDialogClassName(dialog);
            if (rootView != null){
                rootView.setTag(R.id.trace_id_key_pop_class_name, className);
            }
            // The event is built 600 ms later from the decor view, after the dialog has had time
            // to lay out.
            createDialogShowEvent(dialog, rootView, className);
        }
    }

    /**
     * DialogFragment.show 之后注册 FragmentLifecycleCallbacks，在其回调中创建弹窗曝光事件
     */
    @After("call(public void show(android.support.v4.app.FragmentManager,String)) && target(android.support.v4.app.DialogFragment)")
    public void afterDFShow(JoinPoint joinPoint) {
        // DialogFragment.show only commits a transaction, so the view does not exist yet;
        // registering the callback defers the exposure to onFragmentActivityCreated.
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof DialogFragment){
            // registerFragmentLifecycleCallbacks with false limits the callback to fragments of
            // this manager, not their children.
            if (joinPoint.getArgs()[0] instanceof FragmentManager) {
                ((FragmentManager) joinPoint.getArgs()[0]).registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
            }
        }
    }

    @After("call(public void showNow(android.support.v4.app.FragmentManager,String)) && target(android.support.v4.app.DialogFragment)")
    public void afterDFShowNow(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof DialogFragment){
            if (joinPoint.getArgs()[0] instanceof FragmentManager) {
                ((FragmentManager) joinPoint.getArgs()[0]).registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
            }
        }
    }

    /**
     * This show variant takes a transaction instead of a manager, so the fragment's own manager is
     * used; while that is null nothing is registered and no exposure is recorded.
     */
    @After("call(public int show(android.support.v4.app.FragmentTransaction,String)) && target(android.support.v4.app.DialogFragment)")
    public void afterDFShowT(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof DialogFragment){
            DialogFragment df = (DialogFragment) joinPoint.getTarget();
            if(df.getFragmentManager() != null){
                df.getFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
            }
        }
    }

    @After("call(void showAtLocation(android.view.View,int,int,int)) && target(android.widget.PopupWindow)")
    public void afterShowAtLocation(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof PopupWindow){
            PopupWindow popupWindow = (PopupWindow) joinPoint.getTarget();
            // The content view is the view the popup was given; getRootView then climbs to the top
            // of the popup window's hierarchy once it is shown.
            View rootView =popupWindow.getContentView();
            String className = getDialogClassName(popupWindow);
            if (rootView != null){
                rootView = rootView.getRootView();
                rootView.setTag(R.id.trace_id_key_pop_class_name, className);
            }
            createDialogShowEvent(popupWindow, rootView, className);
        }
    }

    @After("call(public void showAsDropDown(android.view.View,int,int)) && target(android.widget.PopupWindow)")
    public void popShowAsDrop(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof PopupWindow){
            PopupWindow popupWindow = (PopupWindow) joinPoint.getTarget();
            View rootView = popupWindow.getContentView();
            String className = getDialogClassName(popupWindow);
            if (rootView != null){
                rootView = rootView.getRootView();
                rootView.setTag(R.id.trace_id_key_pop_class_name, className);
            }
            createDialogShowEvent(popupWindow, rootView, className);
        }
    }

    @After("call(public void showAsDropDown(android.view.View,int,int,int)) && target(android.widget.PopupWindow)")
    public void popShowAsDrop4Args(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof PopupWindow){
            PopupWindow popupWindow = (PopupWindow) joinPoint.getTarget();
            View rootView = popupWindow.getContentView();
            String className = getDialogClassName(popupWindow);
            if (rootView != null){
                rootView = rootView.getRootView();
                rootView.setTag(R.id.trace_id_key_pop_class_name, className);
            }
            createDialogShowEvent(popupWindow, rootView, className);
        }
    }

    @After("call(public void showAsDropDown(android.view.View)) && target(android.widget.PopupWindow)")
    public void afterShowAsDrop1Args(JoinPoint joinPoint) {
        XMLog.e(TAG," "+joinPoint.getThis()+"  "+joinPoint.getTarget());
        if(joinPoint.getTarget() instanceof PopupWindow){
            PopupWindow popupWindow = (PopupWindow) joinPoint.getTarget();
            View rootView = popupWindow.getContentView();
            String className = getDialogClassName(popupWindow);
            if (rootView != null){
                rootView = rootView.getRootView();
                rootView.setTag(R.id.trace_id_key_pop_class_name, className);
            }
            createDialogShowEvent(popupWindow, rootView, className);
        }
    }
    //endregion

    //endregion


    public static void click  (android.view.View v) {
        // The click collector sees the view first; the trace event follows through the debounced
        // path.
        ClickEventCollector.getInstance().onClick(v);

        // selectOff false means the click is debounced and sent immediately rather than parked.
        getViewIdAndWrapEvent(v,false);

    }

    public static void longClick  (android.view.View v) {

        ClickEventCollector.getInstance().onLongClick(v);

        getViewIdAndWrapEvent(v,false);
    }

    public static void click  (Object target, DialogInterface dialog, int which) {

    }

    public static void itemClick  (Object target, AdapterView parent, View view, int position, long id) {
        // Only the item view is traced; the adapter, position and id do not affect the event.
        getViewIdAndWrapEvent(view,false);

    }

    public static void itemSelected  (Object target, AdapterView parent, View view, int position, long id) {
        // A selection is reported exactly like an item click on the selected view.
        itemClick(target, parent,view,position,id);
    }

    public static void childClick(Object target, ExpandableListView parent, View v, int groupPosition, int childPosition, long id){

    }

    public static void groupClick(Object target, ExpandableListView parent, View v, int groupPosition, long id){

    }

    /**
     * Resolves the checked id to its button; a cleared group (id -1) yields null, which takes the
     * else branch and getViewIdAndWrapEvent returns immediately.
     */
    public static void checkedChanged(Object target, RadioGroup group, int checkedId){
        CompoundButton v = group.findViewById(checkedId);
        // Unchecking, an off-screen button, or a button with its own click listener parks the
        // event so a following click on that button reuses it; otherwise it is sent now.
        if(v!=null && (!v.isChecked() || !v.getGlobalVisibleRect(new Rect()) || v.hasOnClickListeners())){
            getViewIdAndWrapEvent(v,true);
        }else{
            getViewIdAndWrapEvent(v,false);
        }
    }

    public static void checkedChanged(Object target, CompoundButton v, boolean checked){
        // Only a visible button being checked with no click listener of its own is sent at once;
        // every other case parks the event as puppetEvent.
        if(!checked || !v.getGlobalVisibleRect(new Rect())|| v.hasOnClickListeners()){
            getViewIdAndWrapEvent(v,true);
        }else{
            getViewIdAndWrapEvent(v,false);
        }
    }


    public static void ratingChanged(Object target, RatingBar v, float rating, boolean fromUser){

    }

    public static void startTrackingTouch(SeekBar v){
        // Records where the drag began and which bar it was, for stopTrackingTouch to match.
        seekBarStartValue = v.getProgress();
        wSeekBar = new WeakReference<>(v);
    }

    public static void stopTrackingTouch (SeekBar v){
        // A stop on a different bar, or with no recorded start, is ignored, so only complete
        // start/stop pairs produce an event.
        if(wSeekBar!=null && wSeekBar.get() == v){
            seekBarStopValue = v.getProgress();
            wSeekBar = null;
            getViewIdAndWrapEvent(v,false);
        }
    }


    public static void stopTrackingTouch (Object target, SeekBar v){

    }

    /**
     * Finds the tab at index: descends through first children until a ViewGroup has more than
     * index children, then reports the first clickable view breadth-first. Example: scroll view >
     * LinearLayout (1 child) > LinearLayout (5 tabs), index 3: 1 is not greater than 3, so it
     * descends; 5 is, so it takes child 3.
     */
    public static void onTabScroll(HorizontalScrollView v, int index){
        if(v.getChildCount() == 0){
            return;
        }

        View childRoot = v.getChildAt(0);

        if(!(childRoot instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup)childRoot;
        while (parent != null && parent.getChildCount() > 0){
            if(parent.getChildCount() > index){
                break;
            }
            // A first child that is not a ViewGroup ends the search with null, and the method
            // returns without an event.
            parent = (parent.getChildAt(0) instanceof ViewGroup)?(ViewGroup)parent.getChildAt(0):null;
        }

        if(parent == null){
            return;
        }

        View childV = parent.getChildAt(index);
        if(childV == null){
            return;
        }

        if(UtilFuns.isClickable(childV)){
            getViewIdAndWrapEvent(childV,false);
            return;
        }else if(childV instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) childV;
            // Breadth-first scan: each polled view is tested, then its children are queued, so the
            // shallowest clickable descendant wins and an empty queue ends the search.
            Queue<View> toprocess = new LinkedList<>();
            UtilFuns.getChildViews(toprocess, viewGroup);
            while (true){
                View view = toprocess.poll();
                if(view == null){
                    return;
                }
                if(UtilFuns.isClickable(view)){
                    getViewIdAndWrapEvent(view,false);
                    return;
                }
                UtilFuns.getChildViews(toprocess, view);
            }
        }

    }

    /**
     * A resumed fragment counts as shown only if neither it nor any ancestor fragment is hidden;
     * realVisible also checks the user-visible hint and the resumed state.
     */
    public static void onFragmentResume(Object fragment) {
        if (!(fragment instanceof Fragment)){
            return;
        }
        Fragment f = (Fragment)fragment;
        if(f.isHidden()){
            return;
        }
        if(!isParentFraVisible(f)){
            return;
        }
        realVisible(f);
    }

    public static void onFragmentPause(Object fragment) {
        if (!(fragment instanceof Fragment)){
            return;
        }
        Fragment f = (Fragment)fragment;
        // A fragment already not user-visible or hidden gets no hide event on pause.
        if(!f.getUserVisibleHint() || f.isHidden()){
            return;
        }
        realHidden(f);
    }

    /**
     * Even a true hint only reports a show when realVisible finds the fragment resumed with
     * visible parents.
     */
    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (!(fragment instanceof Fragment)){
            return;
        }
        Fragment f = (Fragment)fragment;
        if(isVisibleToUser){
            realVisible(f);
        }else{
            realHidden(f);
        }
    }

    /**
     * Shares the same show and hide paths as the hint setter, so both gates in realVisible still
     * apply.
     */
    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        if (!(fragment instanceof Fragment)){
            return;
        }
        Fragment f = (Fragment)fragment;
        if(!hidden){
            realVisible(f);
        }else{
            realHidden(f);
        }
    }


    /**
     * Clears per-page state keyed by class name and by the page object string; destroy
     * additionally removes the page's exposure scroll view.
     */
    public static void onFragmentDetach(Object fragment){
        if (fragment == null) {
            return;
        }
        Event.removeSrcModule(fragment.getClass().getCanonicalName());
        Event.removePageShowInfo(UtilFuns.createPageObjStringV(fragment));
        ScrollViewTraceManager.deleteScrollPage(fragment);
    }

    public static void onFragmentDestroy(Object fragment){
        if (fragment == null) {
            return;
        }
        Event.removeSrcModule(fragment.getClass().getCanonicalName());
        Event.removePageShowInfo(UtilFuns.createPageObjStringV(fragment));
        ScrollViewTraceManager.deleteScrollPage(fragment);
        ScrollViewTraceManager.removeExposureScrollView(fragment);
    }

    public static void onActivityDestroy(Object activity){
        if (activity == null) {
            return;
        }
        Event.removeSrcModule(activity.getClass().getCanonicalName());
        Event.removePageShowInfo(UtilFuns.createPageObjStringV(activity));
        ScrollViewTraceManager.deleteScrollPage(activity);
        ScrollViewTraceManager.removeExposureScrollView(activity);
    }

    /**
     * Hide events for activities go straight to createPageHideEvent; the auto-trace gate is
     * applied later in sendEvent.
     */
    public static void onActivityPause(Activity activity){
        createPageHideEvent(activity);
    }

    /**
     * In auto-check mode only the class name goes to the debug handler instead of a page event;
     * onPageShow runs in both modes.
     */
    public static void onActivityResume(Activity activity) {
        XMTraceApi api = XMTraceApi.getInstance();
        if (api != null && api.isAutoCheckTrace()) {

            sendCheckEvent(activity.getClass().getCanonicalName());
        } else {
            createPageShowEvent(activity);
        }
        onPageShow(activity);
    }

    /**
     * Stores the pixel size of the current display metrics in static fields; a null context or
     * resources leaves the previous values.
     */
    public static void initScreenValue(Context context) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }
        DisplayMetrics dmDensity = resources.getDisplayMetrics();
        screenWidth = dmDensity.widthPixels;
        screenHeight = dmDensity.heightPixels;
    }

    /**
     * Marks a page's inflated root view with its layout file name, a page-root flag that
     * findNearestPageView searches for, the page class and, for fragments, the container id.
     */
    public static void setBuryPageAndLayoutTag(Object obj, Context context, View view, int layoutId) {
        if (obj == null || context == null || view == null || layoutId <= 0) {
            return;
        }
        String layoutResFileName = getResourceEntryName(context, layoutId);
        view.setTag(R.id.trace_record_layout_file_id, layoutResFileName);
        view.setTag(R.id.trace_mark_view_is_page_root_view, true);

        view.setTag(R.id.trace_record_page_class_current, obj.getClass().getCanonicalName());
        if (obj instanceof Fragment) {
            String fragmentContainerViewId = UtilFuns.getFragmentContainerViewId((Fragment)obj);
            // A missing container id is stored as an empty string so the tag is always a String.
            view.setTag(R.id.trace_record_fragment_id, fragmentContainerViewId == null ? "" : fragmentContainerViewId);
        }
    }

    public static void setFragmentTitle(View view, String title) {
        if (view == null || TextUtils.isEmpty(title)) {
            return;
        }
        view.setTag(R.id.trace_record_fragment_title, title == null ? "" : title);
    }

    /**
     * An unknown id makes getResourceEntryName throw; the exception is logged and "" returned.
     */
    private static String getResourceEntryName(Context context, int id) {
        String name = "";
        try {
            //throw an exception which type is android.content.res.Resources$NotFoundException if not found
            name = context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }


    /**
     * Before init finishes this is always true, so events are built and cached; afterwards it
     * follows isAutoTrace.
     */
    private static boolean checkIsAutoTrace() {
        return !XMTraceApi.getInstance().initFinished() || (XMTraceApi.getInstance().isAutoTrace());
    }

    private static void realVisible(Fragment f){
        if (!checkIsAutoTrace()) {
            return;
        }

        // All three conditions must hold; a show while not yet resumed is ignored and is picked up
        // by onFragmentResume later.
        if(f.getUserVisibleHint() && f.isResumed() && isParentFraVisible(f)){
            XMTraceApi api = XMTraceApi.getInstance();
            if (api != null && api.isAutoCheckTrace()) {
                sendCheckEvent(f.getClass().getCanonicalName());
            } else {
                createPageShowEvent(f);
                // Scroll tracking for the page is only started on the normal path, not in
                // auto-check mode.
                ScrollViewTraceManager.handleScrollPage(f);
            }

            onPageShow(f);
        }
    }

    /**
     * Tells the param provider the show time and the binary class name from getName, which differs
     * from the canonical names used elsewhere for nested classes ("Outer$Inner"); the debug action
     * with code 5 only runs for fragments.
     */
    private static void onPageShow(Object observer){
        if (observer == null){
            return;
        }
        if (XMTraceApi.getInstance().getTraceConfig() != null) {
            IParamProvider paramProvider = XMTraceApi.getInstance().getTraceConfig().getParamProvider();
            if (paramProvider != null){
                long time = TimeService.currentTimeMillis();
                String obName = observer.getClass().getName();
                paramProvider.onPageShow(time, obName);
            }
        }
        if (XMTraceApi.getInstance().getDebugAction() != null && observer instanceof Fragment){
            XMTraceApi.getInstance().getDebugAction().action(5, observer);
        }
    }

    /**
     * Walks every ancestor fragment; one hidden or non-user-visible ancestor makes the child
     * invisible.
     */
    private static boolean isParentFraVisible(Fragment f){
        Fragment parent = f.getParentFragment();
        while (parent != null) {
            if (parent.isHidden() || !parent.getUserVisibleHint()) {
                return false;
            }
            parent = parent.getParentFragment();
        }
        return true;
    }

    private static void realHidden(Fragment f){
        if (!checkIsAutoTrace()) {
            return;
        }
        //埋点hide事件
        createPageHideEvent(f);
    }

    /**
     * Returns the view itself or its nearest ancestor tagged as a page root, or null once a parent
     * is missing or not a ViewGroup.
     */
    private static View findNearestPageView(View view) {
        if (view == null) {
            return null;
        }
        if (view.getTag(R.id.trace_mark_view_is_page_root_view) != null) {
            return view;
        }

        while (view != null) {
            ViewGroup parentView = view.getParent() != null && (view.getParent() instanceof ViewGroup) ? ((ViewGroup)view.getParent()) : null;
            if (parentView == null) {
                return null;
            } else if (parentView.getTag(R.id.trace_mark_view_is_page_root_view) != null) {
                return parentView;
            } else {
                view = parentView;
            }
        }
        return null;
    }

    /**
     * Fragments contribute arguments, container id, title and data provider from their view;
     * activities contribute intent extras and a provider found on the decor view. The final 0 in
     * createPageEvent marks a show, against 1 for a hide.
     */
    private static void createPageShowEvent(@NonNull Object observer) {
        String pageName = observer.getClass().getCanonicalName();
        XMLog.d(TAG,"createPageShow------- \npageName: " + pageName);

        Bundle bundle = null;
        String fragmentId = null;
        String pageTitle = null;
        View view = null;
        AutoTraceHelper.IDataProvider provider = null;
        if (observer instanceof Fragment) {
            Fragment fragment = (Fragment)observer;
            bundle = fragment.getArguments();
            fragmentId = UtilFuns.getFragmentContainerViewId(fragment);
            view = fragment.getView();
            pageTitle = UtilFuns.getPageTitle(view);
            provider = UtilFuns.getDataProvider(view);
        } else if (observer instanceof Activity) {
            Activity activity = (Activity)observer;
            View decorView = activity.getWindow().getDecorView();
            provider = UtilFuns.getDataProviderForActivity(decorView);
            Intent intent = activity.getIntent();
            if (intent != null) {
                bundle = intent.getExtras();
            }
        }

        // For an activity view stays null, so getFragmentSP returns an empty SpecialProperty.
        Event event = Event.createPageEvent(UtilFuns.createPageObjStringV(observer), bundle, pageName, pageTitle, fragmentId, getFragmentSP(view), 1, PluginAgent.getSeq(), 0);

        if (provider != null) {
            Object pageAppendData = provider.getData();
            // With no data yet, the provider itself is attached so the data can be fetched later;
            // otherwise the data is copied onto the event now.
            if (pageAppendData == null) {
                event.setDataProvider(provider);
            } else {
                event.setPageAppendData(pageAppendData);
            }
        }
        sendEvent(event);

    }

    private static void createPageHideEvent(Object observer) {
        if (observer == null) {
            return;
        }
        String pageName = observer.getClass().getCanonicalName();
        Bundle bundle = null;
        String fragmentId = null;
        String pageTitle = null;
        View view = null;
        AutoTraceHelper.IDataProvider provider = null;
        if(observer instanceof Fragment){
            Fragment fragment = (Fragment)observer;
            bundle = fragment.getArguments();
            fragmentId = UtilFuns.getFragmentContainerViewId(fragment);
            view = fragment.getView();
            pageTitle = UtilFuns.getPageTitle(view);
            provider = UtilFuns.getDataProvider(view);

        }
        // Same fields as the show event with final argument 1; the provider is not attached when
        // it has no data.
        Event event = Event.createPageEvent(UtilFuns.createPageObjStringV(observer), bundle, pageName, pageTitle, fragmentId, getFragmentSP(view), 1, PluginAgent.getSeq(), 1);
        if (provider != null) {
            Object pageAppendData = provider.getData();
            if (pageAppendData != null) {
                event.setPageAppendData(pageAppendData);
            }
        }
        sendEvent(event);
    }

    /**
     * Waits 600 ms on the root view's queue, then takes the id and data from UtilFuns.getDialogId
     * (index 0 the id, index 1 the data); an empty id drops the event.
     */
    private static void createDialogShowEvent(final Object observer, final View root, final String className){
        if(root == null){
            return;
        }
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                Object[] viewIdArray = UtilFuns.getDialogId(root, className);
                String viewId = (String) viewIdArray[0];
                if (TextUtils.isEmpty(viewId)) {
                    return;
                }
                Event event = Event.createDialogExposureEvent(viewIdArray[1], viewId, 4, getSeq());
                sendEvent(event);
            }
        }, 600);
    }

    private static void sendEvent(Event event) {

        XMTraceApi api = XMTraceApi.getInstance();

        // Before init the event is cached and still reaches the checks below; the handler check
        // usually stops it there.
        if (!api.initFinished()) {
            addNonInitCache(event);
        } else {
            //初始化后 处理未发送的缓存事件
            if(checkIsAutoTrace() && api.getHandler() != null && nonInitCacheEventes.size() > 0){
                for (int i = 0; i < nonInitCacheEventes.size(); i++){
                    Event cacheEvent = nonInitCacheEventes.get(i);
                    Message m = api.getHandler().obtainMessage(XMTraceApi.EVENT_HANDLE_USER_ACTION, cacheEvent);
                    api.getHandler().sendMessage(m);
                }
            }
            nonInitCacheEventes.clear();
        }

        // Applies the same gate to the current event; a null handler drops it silently.
        if (!checkIsAutoTrace() || api.getHandler() == null) {
            return;
        }
        Message m = api.getHandler().obtainMessage(XMTraceApi.EVENT_HANDLE_USER_ACTION, event);
        api.getHandler().sendMessage(m);
        // The view's log tag is copied into an Object map, stamped with step, view id and time,
        // and logged as a click step.
        if (event.logTag!=null) {
            Map<String, Object> map = new HashMap<>();
            for (HashMap.Entry<String, String> entry :event.logTag.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            map.put("step", "sendEvent");
            map.put("viewId", event.getViewId());
            map.put("time", TimeService.currentTimeMillis() + "");
            XMTraceApi.getInstance().log("clickEvent", "click", map);
        }
    }

    private static void addNonInitCache(Event event) {
        // Beyond 500 cached events, further ones are dropped.
        if (nonInitCacheEventes.size() < 500) {
            nonInitCacheEventes.add(event);
        }
    }

    /**
     * put replaces any earlier entry for the same page name, refreshing its type and time.
     */
    private static void createAndCacheADebounce(@NonNull String pageName, int type) {
        try {
            PageExitEventDebounce debounce = new PageExitEventDebounce(pageName, type);
            if (debounces == null) {
                debounces = new LruCache<>(10);
            }
            debounces.put(pageName, debounce);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A repeat means an entry exists for the page with the same type; an entry with another type,
     * or none, is not a repeat.
     */
    private static boolean isRepeatEvent(String pageName, int type){
        if(debounces==null){
            return false;
        }
        try {
            PageExitEventDebounce debounce = debounces.get(pageName);
            if (debounce == null) {
                return false;
            } else {
                if (debounce.pageName.equals(pageName) && type == debounce.type) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void removeExitEvent(String pageName) {
        if(debounces==null){
            return;
        }
        try {
            debounces.remove(pageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean checkFragment(android.app.Fragment fragment) {
        return true;
    }

    private static boolean checkFragment(Fragment fragment) {
        return true;
    }

    /**
     * Climbs parents until a ViewPager is met and records its current item as a string, e.g. item
     * 2 gives "2"; this is the pager's current page, not necessarily the one holding the view.
     */
    private static SpecialProperty getFragmentSP(View view) {
        SpecialProperty sp = new SpecialProperty();
        View v = view;
        if (v == null) {
            return sp;
        }
        while (v.getParent() != null && (v.getParent() instanceof ViewGroup)) {
            if (v.getParent() instanceof ViewPager) {
                sp.vpIndex = ((ViewPager)v.getParent()).getCurrentItem() + "";
                break;
            }
            v = (View)v.getParent();
        }
        return sp;
    }

    /**
     * Auto-check mode sends only the page class name to the debug handler; with no debug handler
     * nothing is sent.
     */
    private static void sendCheckEvent(String canonicalName) {
        XMTraceApi api = XMTraceApi.getInstance();
        if (api.getDebugHandler() != null) {
            Message m = api.getDebugHandler().obtainMessage(XMTraceApi.EVENT_SEND_CHECK_PAGE, canonicalName);
            api.getDebugHandler().sendMessage(m);
        }
    }

    /**
     * Drops the second of two events on the same view within 500 ms, but a match clears the
     * memory, so a third is accepted. Example: A at 0 ms passes, A at 300 ms is dropped, A at 600
     * ms passes because weakView is null again.
     */
    private static boolean checkIfRepeat(View view) {
        if (weakView != null && weakView.get() != null && weakView.get() == view) {
            weakView = null;
            long time = TimeService.currentTimeMillis();
            if (time - latestTime <= 500) {// 500ms 以内同一个 view 的重复事件不处理
                return true;
            }
        }

        weakView = new WeakReference<>(view);
        latestTime = TimeService.currentTimeMillis();

        return false;
    }

    /**
     * selectOff skips the repeat check, since a parked event must not consume the debounce slot of
     * the following click.
     */
    private static String getViewIdAndWrapEvent(View view, boolean selectOff){
        if(view == null){
            return null;
        }

        if(!selectOff){
            if(checkIfRepeat(view)){
                return null;
            }
        }

        Map<String, String> logTagTmp = UtilFuns.getLogTag(view);
        if(logTagTmp!=null){
            Map<String, Object> map = new HashMap<>();
            for (HashMap.Entry<String, String> entry :logTagTmp.entrySet()) {
                map.put(entry.getKey(),entry.getValue());
            }
            map.put("step","getId"+checkIsAutoTrace());
            map.put("time",TimeService.currentTimeMillis()+"");
            XMTraceApi.getInstance().log("clickEvent","click",map);
        }


        SpecialProperty sp = new SpecialProperty();
        if (view instanceof SeekBar) {
            // Both values exist only after a matched start/stop pair; they are cleared so the next
            // drag starts fresh.
            if (seekBarStopValue != null && seekBarStartValue != null) {
                sp.dragStartValue = seekBarStartValue + "";
                sp.dragStopValue = seekBarStopValue + "";
                seekBarStartValue = null;
                seekBarStopValue = null;
            }
        }
        String backId = "";
        try {
            // Views without an id (id <= 0) keep an empty backId; a failed lookup also leaves it
            // empty.
            if (view.getId() > 0) {
                backId = view.getContext().getResources().getResourceEntryName(view.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            UtilFuns.CreateViewIdBackWrap wrap = UtilFuns.createIdForAClickedView(view, backId,sp);
            // Views in a sub window are traced as dialog events (type 3); all others as view
            // events (type 0).
            if(!wrap.subWindow){
                wrapEvent(view, wrap, sp, 0,null,null,selectOff);
            }else {
                wrapEvent(view, wrap, sp, 3,null,null,selectOff);
            }

            return wrap.viewId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static String wrapEvent(final View clickView, final UtilFuns.CreateViewIdBackWrap wrap, final SpecialProperty sp, int type,
            String pageId,  String scrollViewId,boolean selectOff) {
        return wrapEvent(clickView, wrap, sp, type, pageId, scrollViewId, selectOff, null);
    }

    /**
     * Unlike sendEvent this checks isAutoTrace alone, without the pre-init allowance. Type 0
     * builds a view event, 2 a scroll event carrying depth, 3 a dialog event; any other type
     * returns null.
     */
    static String wrapEvent(final View clickView, final UtilFuns.CreateViewIdBackWrap wrap, final SpecialProperty sp, int type,
            String pageId,  String scrollViewId, boolean selectOff, String depth) {
        XMTraceApi api = XMTraceApi.getInstance();
        if(!api.isAutoTrace() || api.getHandler() == null) {
            return null;
        }

        final Event event;
        try{
            Object tag = UtilFuns.getViewBindData(clickView);
            if (type == 0) {
                // A parked event for this same view lends its client time, seq and page data, so
                // the click and the earlier checked change share one sequence number.
                if (puppetEvent !=null && puppetEvent.weakView.get() == clickView) {
                    event = Event.createViewEvent(puppetEvent.event.getClientTime(),wrap.page, wrap.viewId,wrap.pageTitle,wrap.appendPageId, tag,sp,  type, puppetEvent.event.getSeq());
                    event.setPageDataObj(puppetEvent.event.getPageDataObj());
                    event.setPageAppendData(puppetEvent.event.getPageAppendData());
                    event.setCurrPage(puppetEvent.event.getCurrPage());
                    puppetEvent = null;
                } else {
                    event = Event.createViewEvent(0, wrap.page, wrap.viewId, wrap.pageTitle, wrap.appendPageId, tag, sp, type, getSeq());

                    if (wrap.dataProvider != null) {
                        Object pageAppendData = wrap.dataProvider.getData();
                        if (pageAppendData != null) {
                            event.setPageAppendData(pageAppendData);
                        }
                    }
                }
            } else if (type == 2) {
                event = Event.createScrollEvent(pageId, wrap.viewId,wrap.pageTitle,wrap.appendPageId,scrollViewId ,tag,sp,type,PluginAgent.getSeq());
                event.addDefaultProps("depth", depth);
            } else if (type == 3) {
                event = Event.createDialogTraceEvent(wrap.page,wrap.viewId,tag,sp,type,PluginAgent.getSeq());
                if (wrap.dialogData != null) {
                    event.setDialogData(wrap.dialogData);
                }
            } else {
                return null;
            }

            if(event == null){
                return null;
            }

            // The log tag is attached so sendEvent can log the send step for this view.
            if(UtilFuns.getLogTag(clickView)!=null){
                event.logTag = UtilFuns.getLogTag(clickView);
            }

            // A parked event replaces any earlier one, so only the most recent selectOff event can
            // be inherited.
            if (selectOff) {
                puppetEvent = new PuppetEvent(clickView,event);
            } else {
                sendEvent(event);
            }

            return wrap.viewId;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Post-increment under the class lock gives each caller a distinct value, even across threads.
     */
    public static long getSeq(){
        synchronized(PluginAgent.class){
            return seq++;
        }
    }
}
