/*
 * A PopupWindow whose constructors only forward to the framework's, and whose two show overrides
 * call Util.setMarkForPopupWindow on the window after the framework has displayed it. Callers use
 * it like a plain PopupWindow, and the extra call happens on each show through these entry points.
 */
package com.ximalaya.ting.android.xmtrace.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {
    public BasePopupWindow(Context context) {
        super(context);
    }

    public BasePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BasePopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds a window with no content view and zero width and height, which callers must set
     * before showing.
     */
    public BasePopupWindow() {
        this(null, 0, 0);
    }

    public BasePopupWindow(View contentView) {
        this(contentView, 0, 0);
    }

    public BasePopupWindow(int width, int height) {
        this(null, width, height);
    }

    public BasePopupWindow(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    public BasePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        // Runs after super returns, so the window is already showing when it is passed on; only
        // this four-argument drop-down form is overridden.
        Util.setMarkForPopupWindow(this);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Same post-show call as the drop-down path, for windows placed at absolute coordinates in
        // the parent's window.
        Util.setMarkForPopupWindow(this);
    }
}
