/*
 * Extends WebView to forward each scroll change to one optional listener after the base class has
 * handled it.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position.
 */
public class ScrollWebView extends WebView {
    private OnScrollListener onScrollListener;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base call runs first, so the view's own scroll handling is done before the listener
        // sees the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
