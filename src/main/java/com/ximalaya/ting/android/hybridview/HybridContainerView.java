/*
 * Hosts a hybrid page in a FrameLayout and forwards most container requests (back navigation,
 * lifecycle listeners, starting pages, messages, title view, close) to the ContainerEventHandler
 * given to attach. The host Fragment and its Activity are held only through weak references, so
 * their getters can return null once those objects are collected. getTitleView and close throw
 * IllegalStateException when no handler has been set. Subclasses supply reload, which the lazily
 * built tip view calls when the user taps retry.
 */
package com.ximalaya.ting.android.hybridview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.hybridview.view.DefaultPageTipView;
import com.ximalaya.ting.android.hybridview.view.TipView;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class HybridContainerView extends FrameLayout implements IhybridContainer {

    private WeakReference<Fragment> fragmentWeakReference;
    private WeakReference<FragmentActivity> activityWeakReference;
    /**
     * Set by attach and cleared by detach; it decides whether getActivityContext reads the stored
     * references or falls back to the view's own Context.
     */
    private Boolean attached = false;

    private HybridContainerHelper.ContainerEventHandler mContainerEventHandler;
    private TipView tipView;
    /**
     * Package-visible so PageTipViewAdapter can reach it; it stays null until getTipView first
     * runs, and the adapter does nothing while it is null.
     */
    DefaultPageTipView mPageTipView;

    public HybridContainerView(@NonNull Context context) {
        super(context);
    }

    public HybridContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HybridContainerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public HybridContainerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Attaches the container to a Fragment and its event handler.
     *
     * @param containerContext the hosting fragment
     * @param eventHandler     handler that receives container events
     */
    public void attach(Fragment containerContext, HybridContainerHelper.ContainerEventHandler eventHandler) {
        // Null for either argument throws before any field changes, so a rejected call leaves an
        // earlier attachment intact.
        if (eventHandler == null || containerContext == null) {
            throw new IllegalArgumentException();
        }
        fragmentWeakReference = new WeakReference<>(containerContext);
        FragmentActivity context = containerContext.getActivity();
        // A fragment not yet added to an activity returns null here; only the fragment reference
        // is then kept, and getAttachActivity asks the fragment again later.
        activityWeakReference = context != null ? new WeakReference<>(context) : null;
        mContainerEventHandler = eventHandler;
        attached = true;
    }

    public boolean isAttachHyrbridViewContext() {
        return attached;
    }

    /**
     * Marks the container as no longer attached to a fragment.
     */
    public void detach() {
        // Only the flag is cleared: the handler and weak references stay set, so forwarding
        // methods still reach the old handler while getActivityContext switches to the view's
        // Context.
        attached = false;
    }

    protected abstract void reload();


    @Override
    public final void registerLifeCycleListener(IlifeCycleListener listener) {
        // Unlike getTitleView and close, this method and the forwarding methods below do not check
        // for a handler, so they must only be called after attach.
        mContainerEventHandler.registerLifeCycleListener(listener);
    }

    @Override
    public final void removeLifeCycleListener(IlifeCycleListener listener) {
        mContainerEventHandler.removeLifeCycleListener(listener);
    }

    @Override
    public void backWithPageKey(boolean needFire, String pageKey) {
        mContainerEventHandler.backWithPageKey(needFire, pageKey);
    }

    @Override
    public final void back(boolean needFire) {
        mContainerEventHandler.back(needFire);
    }

    @Override
    public View getContentView() {
        return mContainerEventHandler.getContentView();
    }

    @Override
    public final Set<IlifeCycleListener> getLifeCycleListeners() {
        return mContainerEventHandler.getLifeCycleListeners();
    }

    @Override
    public void startPageForResult(Intent intent, IhybridContainer.PageCallback pageCallback) {
        // Handler failures are logged and swallowed here; the callback is not invoked by this
        // method when starting the page fails.
        try {
            mContainerEventHandler.startPageForResult(intent, pageCallback);
        } catch (Exception e) {
            Log.e(HybridView.TAG, "start new Page error!!!");
        }
    }

    @Override
    public NativeResponse startPage(Intent intent) {
        try {
            return mContainerEventHandler.startPage(intent);
        } catch (Exception e) {
            Log.e(HybridView.TAG, "start Activity error!!!");
            // Any exception becomes a failed NativeResponse with code -1 instead of reaching the
            // caller.
            return NativeResponse.fail(-1L, "cannot open page");
        }
    }

    @Override
    public void postMessage(String msg) {
        try {
            mContainerEventHandler.postMessage(msg);
        } catch (Exception e) {
            Log.e(HybridView.TAG, "post message error!!!");
        }
    }

    @Override
    public final FragmentActivity getActivityContext() {
        // Example: while attached, the stored activity is returned, or null if it and the
        // fragment's activity are gone, with no fallback; after detach, a view built with an
        // activity Context returns that activity, and any other Context gives null.
        if (attached) {
            return getAttachActivity();
        } else if (FragmentActivity.class.isInstance(getContext())) {
            return (FragmentActivity) getContext();
        } else {
            return null;
        }
    }

    @Override
    public final TitleViewInterface getTitleView() {
        if (mContainerEventHandler == null) {
            throw new IllegalStateException("attach ContainerEventHandler first!");
        }
        return mContainerEventHandler.getTitleView();
    }

    @Override
    public void close() {
        if (mContainerEventHandler == null) {
            throw new IllegalStateException("attach ContainerEventHandler first!");
        }
        mContainerEventHandler.close();
    }

    /**
     * 是否生命周期正常，即Activity和Fragment 没有finish
     *
     * @return true-正常
     */
    @Override
    public final boolean checkLifecycle() {
        // The fragment passed here is null when never attached or already collected; how null is
        // judged is left to HybridContainerHelper.
        return HybridContainerHelper.checkLifecycle(getAttachFragment());
    }

    /**
     * Prefers the activity captured at attach time; if that was null or collected, it asks the
     * still-live fragment, which may itself return null when not in an activity.
     */
    protected FragmentActivity getAttachActivity() {
        if (activityWeakReference != null) {
            FragmentActivity activity = activityWeakReference.get();
            if (activity != null) {
                return activity;
            }
        }
        if (fragmentWeakReference != null) {
            Fragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                return fragment.getActivity();
            }
        }
        return null;
    }


    @Override
    public final Fragment getAttachFragment() {
        if (fragmentWeakReference != null) {
            Fragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Before attach this does nothing, so an early ready signal is dropped rather than queued.
     */
    protected final void setJsReady(boolean ready) {
        if (mContainerEventHandler != null) {
            mContainerEventHandler.jsReadyEvent(ready);
        }
    }


    @Override
    public TipView getTipView() {
        // Built once: the adapter and a DefaultPageTipView are made together, the view is added
        // full size on top of the content and hidden with hide(200) so it starts out invisible.
        // Later calls return the same adapter without adding another view.
        if (tipView == null) {
            tipView = new PageTipViewAdapter(this);
            DefaultPageTipView pageTipView = new DefaultPageTipView(getContext());
            addView(pageTipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageTipView.hide(200);
            mPageTipView = pageTipView;
        }

        return tipView;
    }

}
