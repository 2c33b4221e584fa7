/*
 * Hybrid-page title bar built on a LinearLayout. initActionBar inflates a layout into this view
 * through the layout inflater aspect. Only for the standard action bar layout does it look up the
 * back, close, home, title, progress and container views and wire the back and close listeners.
 * Most setters check those fields for null and do nothing until initActionBar has filled them.
 * Menu items are kept in menus, keyed by itemTag, and reach the screen only when updateActionBar
 * rebuilds their views; a center view tagged "centerContentView" can take the title's place.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.utils.FileUtils;
import com.ximalaya.ting.android.hybridview.view.MenuItemHolder;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;
import com.ximalaya.ting.android.mountains.base.BaseFragment;

import java.util.LinkedList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class DefaultTitleView extends LinearLayout implements TitleViewInterface {
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    /**
     * Created on the first addActioneMenu and set back to null by removeAllActionMenu; new items
     * go to the front, and itemTag is the key for replace, lookup and removal.
     */
    private LinkedList<MenuItemHolder> menus;
    private View closeBack;
    private View viewBack;
    private View homeUpView;
    private ImageView homeIconView;
    private TextView titleView;
    private ViewGroup actionbarLayout;
    private ProgressBar progressBar;
    /**
     * Used for inflation, for the app label and icon, and by the back listener to reach the host
     * Activity.
     */
    Context context;

    static {
        ajc$preClinit();
    }

    /**
     * Builds, once per class load, the static description of the inflate call that initActionBar
     * wraps in a join point.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("DefaultTitleView.java", DefaultTitleView.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "inflate", "android.view.LayoutInflater", "int:android.view.ViewGroup", "resource:root", "",
                "android.view.View"), 87);
    }

    public DefaultTitleView(Context context) {
        super(context);
        this.context = context;
    }

    public DefaultTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DefaultTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Returns the layout id the caller should use. For example hideTitle(1, x) hides any existing
     * bar and returns -1, hideTitle(0, -1) returns the standard component_actionbar layout id, and
     * hideTitle(0, x) returns x.
     */
    @Override
    public int hideTitle(int hide,int layoutResId){
        int id = layoutResId;
        if(hide== 1){
            if(actionbarLayout != null){
                actionbarLayout.setVisibility(GONE);
            }
            id = -1;
        }else{
            if(layoutResId==-1){
                id = HybridEnv.getResource("component_actionbar","layout");
            }
        }
        return id;
    }

    /**
     * The body the inflater aspect eventually runs. Because root is this title view, inflate
     * attaches the layout to it and returns the root, so the later lookups search this view.
     */
    static final View inflate_aroundBody0(DefaultTitleView view, LayoutInflater inflater, int resource, ViewGroup root, JoinPoint joinPoint) {
        return inflater.inflate(resource, root);
    }

    @TargetApi(android.os.Build.VERSION_CODES.DONUT)
    public void initActionBar(int actionBarLayout,
                              String title, final BaseFragment fragment) {
        try {
            // the inflate call is routed through the layout inflater aspect
            LayoutInflater inflater = LayoutInflater.from(context);
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, inflater, Conversions.intObject(actionBarLayout), this);
            LayoutInflaterAgent agent = LayoutInflaterAgent.getInstance();
            // Must line up with the casts in DefaultTitleView$AjcClosure1.run: title view,
            // inflater, boxed layout id, root, join point.
            Object[] args = {this, inflater, Conversions.intObject(actionBarLayout), this, joinPoint};
            View view = (View) agent.aroundInflate(new DefaultTitleView$AjcClosure1(args).linkClosureAndJoinPoint(4112));
            // Only the standard layout gets its child views looked up. Any other layout is still
            // inflated, but every field stays null, so the null-checking methods later do nothing.
            if(actionBarLayout ==HybridEnv.getResource("component_actionbar", "layout")){
                homeUpView = view.findViewById(HybridEnv.getResource("comp_actionbar_up","id"));
                viewBack = view.findViewById(HybridEnv.getResource("comp_actionbar_back","id"));
                closeBack = view.findViewById(HybridEnv.getResource("comp_actionbar_close","id"));
                progressBar = view.findViewById(HybridEnv.getResource("comp_progress_bar","id"));
                // A new bar starts with an empty progress bar.
                progressBar.setProgress(0);
                int homeIconResid = HybridEnv.getResource("comp_actionbar_icon","id");
                // A non-positive id is treated as no icon view, and later code skips the icon
                // whenever homeIconView is null.
                if(homeIconResid>0){
                    homeIconView = view.findViewById(homeIconResid);
                }else{
                    homeIconView = null;
                }
                titleView = view.findViewById(HybridEnv.getResource("comp_actionbar_title","id"));
                actionbarLayout = view.findViewById(HybridEnv.getResource("comp_actionbar","id"));
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = context.getApplicationInfo();
                // A null title falls back to the application label from the package manager.
                titleView.setText(title == null ? info.loadLabel(pm) : title);
                if(homeIconView!=null){
                    homeIconView.setImageDrawable(info.loadIcon(pm));
                }

                // Both listeners capture the fragment passed here, so back and close act on the
                // fragment given to the most recent initActionBar call.
                viewBack.setOnClickListener(new DefaultTitleView$1(this, fragment));

                closeBack.setOnClickListener(new DefaultTitleView$2(this, fragment));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void getLocationInWindow(int[] location) {
        // Reports the bar's window position rather than this view's; when there is no bar the
        // caller's array is left unchanged.
        if(actionbarLayout!=null){
            actionbarLayout.getLocationInWindow(location);
        }
    }

    @Override
    public void setHomeButtonEnable(boolean enable) {
            // Clickability changes only after initActionBar has built the bar, so an earlier call
            // is lost rather than applied later.
            if (actionbarLayout != null) {
                if (viewBack != null) {
                    if (true == enable) {
                        viewBack.setClickable(true);
                    } else {
                        viewBack.setClickable(false);
                    }
                }
            }
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean value) {
        if(actionbarLayout!=null){
            if(homeUpView!=null){
                if(value){
                    homeUpView.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE keeps the up indicator's space, so the rest of the bar does not
                    // shift when it is hidden.
                    homeUpView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 添加右上侧菜单文本项
     * */
    @Override
    public void addActioneMenu(MenuItemHolder item) {
        // An item whose itemTag equals a stored one replaces it in place and keeps its position;
        // otherwise it goes first. For example, adding c to [a, b] gives [c, a, b], and adding a
        // new a then gives [c, a', b]. Nothing appears on screen until updateActionBar runs.
        if(menus == null){
            menus = new LinkedList<>();
        }
        boolean isExist = false;
        for(int i = 0; i < menus.size(); i++){
            MenuItemHolder temp = menus.get(i);
            if(temp.itemTag.equals(item.itemTag)){
                menus.set(i, item);
                isExist = true;
                break;
            }
        }
        if(!isExist){
            menus.addFirst(item);
        }
    }


    @Override
    public MenuItemHolder getActionMenu(String itemTag) {
        // Returns the first stored item whose itemTag equals the argument, or null when there is
        // no match or no item was ever added.
        if(menus == null){
            return null;
        }
        for(int i = 0; i < menus.size(); i++){
            MenuItemHolder temp = menus.get(i);
            if(temp.itemTag.equals(itemTag)){
               return temp;
            }
        }

        return null;
    }
    /**
     * 删除右上侧菜单项
     * */
    @Override
    public void removeActionMenu(String itemTag) {

    	// Needs both the bar and its content container; without either one the list is left as it
    	// is. With both, it drops the first matching item and the view tagged with that itemTag.
    	if(actionbarLayout == null){
    		return;
    	}
    	LinearLayout actionbar = actionbarLayout.findViewById(HybridEnv.getResource("comp_actionbar_content", "id"));
    	if(menus == null || actionbar == null){
    		return;
    	}
    	for(MenuItemHolder menu : menus){
    		if(itemTag.equals(menu.itemTag)){
    			menus.remove(menu);
    			// The break right after remove keeps the for-each iterator from advancing over the
    			// modified list, which would throw ConcurrentModificationException.
    			break;
    		}
    	}
    	View view = actionbar.findViewWithTag(itemTag);
    	if(view != null){
    		actionbar.removeView(view);
    	}
    }


    @Override
    public void removeAllActionMenu() {
    	if(actionbarLayout == null){
    		return;
    	}
    	LinearLayout actionbar = actionbarLayout.findViewById(HybridEnv.getResource("comp_actionbar_content", "id"));
    	if(menus == null || actionbar == null){
    		return;
    	}
    	// Removes each item's view by tag and then discards the list, so the next addActioneMenu
    	// starts a fresh one.
    	for(MenuItemHolder menu : menus){
    		View view = actionbar.findViewWithTag(menu.itemTag);
        	if(view != null){
        		actionbar.removeView(view);
        	}
    	}
    	menus.clear();
    	menus=null;
        // The title and icon are shown again only when a center view from addTagList was present
        // and has been removed.
        View view=actionbarLayout.findViewWithTag("centerContentView");
        if(view!=null){
            actionbarLayout.removeView(view);
            if(homeIconView!=null){
                homeIconView.setVisibility(View.VISIBLE);
            }
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(21)
    @Override
    public void updateActionBar() {
        // Rebuilds every menu view in list order. Any view already carrying the item's tag is
        // removed first, so repeated calls do not add duplicates. The item's own _selfView is used
        // when it has one; otherwise a text-and-icon view is inflated.
        if(actionbarLayout == null){
            return;
        }
        LinearLayout actionbar = actionbarLayout.findViewById(HybridEnv.getResource("comp_actionbar_content", "id"));
        if(menus == null || menus.size() == 0 || actionbar == null){
            return;
        }

        for(MenuItemHolder item : menus){
            View view = actionbar.findViewWithTag(item.itemTag);
            if(view != null){
                actionbar.removeView(view);
            }

            View contentView = item._selfView;
            if (contentView == null) {
                contentView =
                        View.inflate(context, HybridEnv.getResource("component_actionbar_menu_text_and_icon", "layout"),
                                null);
                TextView textView = contentView.findViewById(HybridEnv.getResource("comp_actionbar_text", "id"));
                SimpleDraweeView iconView = contentView.findViewById(HybridEnv.getResource("comp_actionbar_icon",
                        "id"));
                textView.setText(item.title);
                // Style 1 shows the text and the icon each only when non-empty. Any other style
                // shows the icon alone and falls back to the text when there is no icon. For
                // example, style 0 with title "Share" and an empty icon gives text visible and
                // icon gone.
                if (item.style == 1) {
                    if (!TextUtils.isEmpty(item.title)) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(GONE);
                    }

                    if (!TextUtils.isEmpty(item.icon)) {
                        iconView.setVisibility(View.VISIBLE);
                        setImageResource(iconView, item.icon);
                    } else {
                        iconView.setVisibility(GONE);
                    }
                } else {
                    textView.setVisibility(GONE);
                    if (!TextUtils.isEmpty(item.icon)) {
                        iconView.setVisibility(View.VISIBLE);
                        setImageResource(iconView, item.icon);
                    } else {
                        iconView.setVisibility(GONE);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The tag lets later updates and removals find this view again. A new listener is
            // attached each time, so clicks reach the item currently in menus.
            contentView.setPadding(0,0,20,0);
            contentView.setTag(item.itemTag);
            contentView.setOnClickListener(new DefaultTitleView$3(this, item));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            actionbar.addView(contentView, layoutParams);
        }
    }

    private void setImageResource(SimpleDraweeView view, String icon) {
        // An empty icon leaves the view unchanged.
        if (TextUtils.isEmpty(icon)) {
            return;
        }

        Uri uri = null;
        // Any string starting with http, which includes https, is parsed as a URL. An existing
        // file path becomes a file-scheme URI, and anything else becomes a res-scheme URI with the
        // icon string as its path.
        if (icon.startsWith("http") || icon.startsWith("https")) {
            uri = Uri.parse(icon);
        } else if(FileUtils.fileIsExist(icon)){
            uri = new Uri.Builder().scheme("file")
                    .path(icon)
                    .build();
        }else {
            uri = new Uri.Builder().scheme("res")
                    .path(icon)
                    .build();
        }

        if (uri != null) {
            view.setImageURI(uri);
        }
    }

    @Override
    public void addTagList(View tagList){

        if(tagList == null){
            return;
        }
        // Any earlier center view is removed first, so at most one view tagged "centerContentView"
        // is in the bar; the new one is added only when the bar is a RelativeLayout.
        if(actionbarLayout!=null){
            View view=actionbarLayout.findViewWithTag("centerContentView");
            if(view!=null){
                actionbarLayout.removeView(view);
            }
            if (actionbarLayout instanceof RelativeLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                tagList.setTag("centerContentView");

                if(viewBack != null) {
                    // The left margin is the back view's width plus getExtraBackMarginWidth.
                    // getWidth returns 0 before the back view has been laid out, so the margin is
                    // then only the extra width.
                    layoutParams.setMargins(viewBack.getWidth() + getExtraBackMarginWidth(),0,0,0);
                }

                actionbarLayout.addView(tagList,layoutParams);
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook for subclasses that need more left room for the centered view; the default adds
     * nothing.
     */
    protected int getExtraBackMarginWidth() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
        // Setting a title removes any centered view but does not make the title visible again if
        // addTagList had hidden it.
        if(titleView!=null){
            titleView.setText(title);
            if(actionbarLayout!=null){
                View view=actionbarLayout.findViewWithTag("centerContentView");
                if(view!=null){
                    actionbarLayout.removeView(view);
                }
            }
        }
    }

    @Override
    public View titleView() {
        return titleView;
    }

    @Override
    public View getContentView() {
        return actionbarLayout;
    }

    @Override
    public void setTitleViewVisible(boolean visible) {
        // Shows or hides this whole view, including any bar inflated into it, and not only the
        // bar's title.
        if(visible){
            this.setVisibility(View.VISIBLE);
        }else{
            this.setVisibility(View.GONE);
        }
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void setShowClose() {
        if (closeBack != null) {
            closeBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideShowClose() {
        if (closeBack != null) {
            closeBack.setVisibility(View.GONE);
        }
    }

    @Override
    public View closeView() {
        return closeBack;
    }

    @Override
    public void setContentView(View tab) {
        // The tab takes weight 1 with zero width, so it fills whatever width the home layout has
        // left. Icon and title are hidden, and any earlier view tagged "contentView" is removed
        // first, so only one tab is ever present.
        if(actionbarLayout == null){
            return;
        }
        LinearLayout homeLayout = actionbarLayout.findViewById(HybridEnv.getResource("comp_actionbar_home", "id"));
        if(homeLayout != null){
            if(homeIconView != null)
                homeIconView.setVisibility(View.GONE);
            if(titleView != null)
                titleView.setVisibility(View.GONE);
            View view = homeLayout.findViewWithTag("contentView");
            if(view!=null){
                homeLayout.removeView(view);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            homeLayout.addView(tab, params);
            tab.setTag("contentView");
        }
    }

    /**
     * Throws the given throwable unchecked, so initActionBar passes any failure from the inflater
     * aspect to its caller without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
