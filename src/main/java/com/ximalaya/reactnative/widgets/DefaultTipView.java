/*
 * A full-size FrameLayout overlay that switches between a loading view and an error view, each
 * inflated only on first use and then reused. showLoading and showError show one view and hide the
 * other. showContent hides both so the content beneath shows through. The error layout's retry
 * button gets a DefaultTipView$1 built around this view. The stored Reloadable is kept in a
 * package-visible field for that code to use. getTipView returns the overlay itself for the caller
 * to place.
 */
package com.ximalaya.reactnative.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ximalaya.reactnative.R;

import org.aspectj.lang.JoinPoint;

public class DefaultTipView extends FrameLayout implements TipView2 {

    private TextView retryButton;
    private View errorView;
    private View loadingView;
    private TextView errorText;
    Reloadable listener;

    public DefaultTipView(@NonNull Context context, Reloadable listener) {
        super(context);
        this.listener = listener;

    }

    @Override
    public void showLoading() {
        if (loadingView == null) {
            // The layout is inflated with no parent and without attaching, so the MATCH_PARENT
            // params given to addView decide its size.
            loadingView = LayoutInflater.from(getContext()).inflate(R.layout.xm_rn_tip_loading, null, false);
            // The tip covers the whole frame.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(loadingView, flp);
        }
        // The view is made visible on every call, including after showContent has hidden it.
        loadingView.setVisibility(View.VISIBLE);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String errMsg) {
        if (errorView == null) {
            errorView = LayoutInflater.from(getContext()).inflate(R.layout.xm_rn_tip_error, null, false);
            // The button and message views are looked up once, when the error layout is first
            // inflated. Later calls use the cached references.
            retryButton = (TextView) errorView.findViewById(R.id.xm_rn_retry);
            errorText = (TextView) errorView.findViewById(R.id.xm_rn_error_msg);
            // Click handling is handed to DefaultTipView$1, which receives this view.
            retryButton.setOnClickListener(new DefaultTipView$1(this));
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(errorView, flp);
        }
        // The message is set on every call, so a repeated error replaces the text shown earlier.
        errorText.setText(errMsg);
        errorView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showContent() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getTipView() {
        // The overlay itself is the tip view, so callers add this FrameLayout, not one of its
        // children.
        return this;
    }

    /**
     * Bodies of the inflate calls that the layout-inflation aspect wraps (TipViewInflateClosure,
     * TipViewAltInflateClosure).
     */
    static View inflateLoadingView(DefaultTipView tipView, LayoutInflater inflater, int resource, ViewGroup root,
                                   boolean attachToRoot, JoinPoint joinPoint) {
        // This passes the arguments straight to LayoutInflater.inflate and returns the inflated
        // view.
        return inflater.inflate(resource, root, attachToRoot);
    }

    static View inflateErrorView(DefaultTipView tipView, LayoutInflater inflater, int resource, ViewGroup root,
                                 boolean attachToRoot, JoinPoint joinPoint) {
        // This is the same pass-through as inflateLoadingView, used for the error layout.
        return inflater.inflate(resource, root, attachToRoot);
    }
}
