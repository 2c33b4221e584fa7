/*
 * Adapts the TipView interface onto the container's DefaultPageTipView, which it looks up through
 * the container on every call instead of keeping its own copy, so calls made before that view
 * exists are ignored. Error and tip screens get a close handler that calls container.close and,
 * when asked for, a retry handler that switches back to loading before reloading the page or
 * running the caller's listener.
 */
package com.ximalaya.ting.android.hybridview;

import android.util.Log;
import android.view.View;

import com.ximalaya.ting.android.hybridview.component.CompPage;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.view.TipView;

/**
 * Forwards tip view calls to the container's page tip view, if it exists.
 */
class PageTipViewAdapter implements TipView {

    /**
     * Strong reference back to the container that created this adapter; read on each call to find
     * mPageTipView.
     */
    final HybridContainerView container;

    PageTipViewAdapter(HybridContainerView container) {
        this.container = container;
    }

    @Override
    public void showLoading() {
        if (container.mPageTipView != null) {
            container.mPageTipView.showLoading();
        }
    }

    @Override
    public void showLoading(int resId, String tip) {
        if (container.mPageTipView != null) {
            container.mPageTipView.showLoading(resId, tip);
        }

    }

    @Override
    public void showProgressBar() {
        if (container.mPageTipView != null) {
            // The progress-bar request maps to the tip view's showProgressLoading, a different
            // state from showLoading.
            container.mPageTipView.showProgressLoading();
        }
    }

    @Override
    public void publishProcess(int dynamicRes, long totalSize) {
        if (container.mPageTipView != null) {
            container.mPageTipView.publishProcess(dynamicRes, totalSize);
        }
    }

    @Override
    public void hide(int animationTime) {
        if (container.mPageTipView != null) {
            container.mPageTipView.hide(animationTime);
        }
    }

    @Override
    public void showError(String errorMsg, int showButton, int animationTime) {
        if (container.mPageTipView != null) {
            // showButton acts as a flag: 0 passes a null retry listener, any other value passes
            // one that logs, shows loading, then calls container.reload. The second listener
            // closes the container.
            container.mPageTipView.showError(errorMsg, showButton == 0 ? null : new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(HybridView.TAG, "set click retry");
                            showLoading();
                            container.reload();
                        }
                    }
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            container.close();
                        }
                    }, animationTime);
        }
    }

    @Override
    public void showError(String errorMsg, View.OnClickListener clickListener, int animationTime) {
        if (container.mPageTipView != null) {
            // A null clickListener gives no retry listener; otherwise the wrapper shows loading
            // first, so the caller's listener need not do it. The anonymous class can capture
            // clickListener because the parameter is effectively final.
            container.mPageTipView.showError(errorMsg, clickListener == null ? null : new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(HybridView.TAG, "set click retry");
                            showLoading();
                            clickListener.onClick(v);
                        }
                    }
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            container.close();
                        }
                    }, animationTime);
        }
    }

    @Override
    public void showTips(String tips, int showButton, int animationTime) {
        if (container.mPageTipView != null) {
            // Tips go through the same showError call as errors, sharing the retry and close
            // behaviour keyed on showButton.
            container.mPageTipView.showError(tips, showButton == 0 ? null : new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(HybridView.TAG, "set click retry");
                            showLoading();
                            container.reload();
                        }
                    }
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            container.close();
                        }
                    }, animationTime);
        }
    }


    /**
     * No action is taken and all three arguments are ignored.
     */
    @Override
    public void showOldCompEntrance(Component mComponent, CompPage outerPage, View.OnClickListener oldCompBack) {
    }

    @Override
    public void initZero() {
        if (container.mPageTipView != null) {
            // Like the other calls, this is forwarded only once the page tip view exists.
            container.mPageTipView.initZero();
        }
    }


}
