/*
 * Turns a traced view into page and view ids. createIdForAClickedView walks up from the view to
 * the nearest view tagged as a page root and builds a class[index] path on the way. It then takes
 * the page from one of three sources, in this order: a popup class tag on the window root, the
 * page root's tags, or the hosting activity. The other methods read tracer tags and plain view
 * tags (titles, data providers, layout names), classify views as clickable, list items or
 * scrollers, and answer device questions about the network, the lock screen and debug builds.
 */
package com.ximalaya.ting.android.xmtrace.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ximalaya.ting.android.xmtrace.AutoTraceHelper;
import com.ximalaya.ting.android.xmtrace.PluginAgent;
import com.ximalaya.ting.android.xmtrace.R;
import com.ximalaya.ting.android.xmtrace.model.SpecialProperty;

import java.util.Map;
import java.util.Queue;

/**
 * View and page helpers of the tracer. A view id is the resource entry name of the view, or,
 * for a view without id, its class and child-index path from the page root
 * (e.g. "LinearLayout[0]/TextView[2]"); the page is the class recorded on the nearest page root
 * view, the dialog class for views in a dialog, or else the activity.
 */
public class UtilFuns {

    /**
     * Result of createIdForAClickedView. Fields that the chosen branch does not set stay null, and
     * subWindow is true only for views in a window whose root carries a popup class tag.
     */
    public static class CreateViewIdBackWrap {
        public String page;
        public String viewId;
        public String pageTitle;
        public String appendPageId;
        public AutoTraceHelper.IDataProvider dataProvider;
        public Object dialogData;
        public boolean subWindow;
    }

    public static String createPageObjStringV(Object o) {
        // Class name plus identity hash in hex, as in "a.b.Page@1f2e3d". Identity hashes can
        // repeat across objects, so this separates live objects only loosely.
        return o == null ? "" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    public static String getFragmentContainerViewId(Fragment fragment) {
        // A fragment without a container id (id 0) has no view id to report.
        if (fragment == null || fragment.getId() == 0) return null;
        try {
            return fragment.getResources().getResourceEntryName(fragment.getId());
        } catch (Exception e) {
            // Falls back to the numeric id when the id is not a resource entry known to the
            // fragment's resources.
            return String.valueOf(fragment.getId());
        }
    }

    public static String getPageTitle(View view) {
        // Only a String title tag counts; any other tag value gives null.
        Object title = view == null ? null : view.getTag(R.id.trace_record_fragment_title);
        return title instanceof String ? (String) title : null;
    }

    public static AutoTraceHelper.IDataProvider getDataProvider(View view) {
        return view != null && view.getTag() instanceof AutoTraceHelper.IDataProvider
                ? (AutoTraceHelper.IDataProvider) view.getTag() : null;
    }

    public static AutoTraceHelper.IDataProvider getDataProviderForActivity(View decorView) {
        if (decorView == null) return null;
        // Looks up the first child of the content frame, the root of the layout set with
        // setContentView; with no such child it falls back to the decor view's own tag.
        View content = decorView.findViewById(android.R.id.content);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            return getDataProvider(((ViewGroup) content).getChildAt(0));
        }
        return getDataProvider(decorView);
    }

    /** {dialog view id, dialog data}: the dialog class and the layout file of its content. */
    public static Object[] getDialogId(View root, String className) {
        if (root == null || className == null) return new Object[]{null, null};
        String layout = findLayoutName(root);
        // With a layout tag found, for example class "ShareDialog" and layout "dialog_share", the
        // id is "ShareDialog/dialog_share"; with none, it is just the class name.
        return new Object[]{layout == null ? className : className + "/" + layout, root.getTag()};
    }

    private static String findLayoutName(View view) {
        // Depth-first, pre-order search: the view's own non-empty layout tag wins, and otherwise
        // the first child subtree that has one.
        Object tag = view.getTag(R.id.trace_record_layout_file_id);
        if (tag instanceof String && !((String) tag).isEmpty()) return (String) tag;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                String name = findLayoutName(vg.getChildAt(i));
                if (name != null) return name;
            }
        }
        return null;
    }

    /** Extra log fields of a view under test; none in this app. */
    public static Map<String, String> getLogTag(View view) {
        return null;
    }

    public static Object getViewBindData(View view) {
        // Returns the plain getTag() slot, the same one getDataProvider reads.
        return view == null ? null : view.getTag();
    }

    public static CreateViewIdBackWrap createIdForAClickedView(View view, String backId, SpecialProperty sp) {
        CreateViewIdBackWrap wrap = new CreateViewIdBackWrap();
        // Popup windows are recognized by a class-name tag on the window's root view.
        View root = view.getRootView();
        Object pop = root == null ? null : root.getTag(R.id.trace_id_key_pop_class_name);
        View pageRoot = null;
        StringBuilder path = new StringBuilder();
        View v = view;
        // Stops at the first tagged page root, or when the parent is not a ViewGroup (top of the
        // hierarchy). Each step prepends the current view, so the path reads from root to leaf.
        while (v != null) {
            if (v.getTag(R.id.trace_mark_view_is_page_root_view) != null) {
                pageRoot = v;
                break;
            }
            ViewParent parent = v.getParent();
            if (!(parent instanceof ViewGroup)) break;
            // Index is the position among the parent's children: a TextView that is the third
            // child of a LinearLayout adds "/TextView[2]". The page root itself never enters the
            // path.
            path.insert(0, "/" + v.getClass().getSimpleName() + "[" + ((ViewGroup) parent).indexOfChild(v) + "]");
            v = (View) parent;
        }
        // A non-empty backId wins. Otherwise the path is used without its leading slash. A view
        // that is itself the page root, or that has no ViewGroup parent, has an empty path and
        // falls back to its simple class name.
        wrap.viewId = backId != null && !backId.isEmpty() ? backId : path.length() > 0 ? path.substring(1) : view.getClass().getSimpleName();
        // The ViewPager index suffix, as in "LinearLayout[0]/TextView[2]#1", keeps the same view
        // on different pages apart.
        if (sp != null && sp.vpIndex != null) wrap.viewId += "#" + sp.vpIndex;
        // The popup tag takes priority over any page root found above, so views inside a popup are
        // attributed to the popup class.
        if (pop != null) {
            wrap.subWindow = true;
            wrap.page = String.valueOf(pop);
            wrap.dialogData = root.getTag();
        } else if (pageRoot != null) {
            // This tag must hold a String or null for the cast to succeed.
            wrap.page = (String) pageRoot.getTag(R.id.trace_record_page_class_current);
            wrap.pageTitle = getPageTitle(pageRoot);
            Object fid = pageRoot.getTag(R.id.trace_record_fragment_id);
            wrap.appendPageId = fid instanceof String ? (String) fid : null;
            wrap.dataProvider = getDataProvider(pageRoot);
        } else {
            Activity activity = findActivity(view.getContext());
            // A view whose context unwraps to no Activity, for example one built from the
            // application context, is filed under the shared sub-window page name.
            wrap.page = activity == null ? PluginAgent.SUB_WINDOW_PAGE_NAME : activity.getClass().getCanonicalName();
            if (activity != null) wrap.dataProvider = getDataProviderForActivity(activity.getWindow().getDecorView());
        }
        return wrap;
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper around the activity, until it
        // reaches an Activity or a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isClickable(View view) {
        // Counts views with a click listener, or with long-click enabled even when no long-click
        // listener is set.
        return view != null && (view.hasOnClickListeners() || view.isLongClickable());
    }

    public static boolean isItemView(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        // Only direct children of an AdapterView or RecyclerView count; a view nested deeper
        // inside an item row does not.
        return parent instanceof AdapterView || parent instanceof RecyclerView;
    }

    public static boolean isScrollable(View view) {
        return view instanceof AbsListView || view instanceof RecyclerView || view instanceof ViewPager
                || view instanceof ScrollView || view instanceof HorizontalScrollView;
    }

    /**
     * Adds direct children only, one level deep. A caller that calls this again for each dequeued
     * view gets a breadth-first traversal.
     */
    public static void getChildViews(Queue<View> queue, View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) queue.add(vg.getChildAt(i));
    }

    public static String getResourceEntryName(View view) {
        // Views without a positive id (NO_ID is -1), or with an id unknown to the resources, give
        // "" instead of throwing.
        if (view == null || view.getId() <= 0) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLockScreenPage(Activity activity) {
        // True when the window carries FLAG_SHOW_WHEN_LOCKED, meaning it may show over the lock
        // screen.
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }

    public static boolean isApkInDebug(Context context) {
        // Reads the debuggable flag of the installed application, which debug builds set.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
