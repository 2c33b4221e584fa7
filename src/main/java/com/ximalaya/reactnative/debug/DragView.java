/*
 * Turns an ImageView shown as its own window into a button that follows the finger and still
 * reports taps. Each touch event moves the window by updating the shared LayoutParams through the
 * WindowManager. A release close to the press point is treated as a click.
 */
package com.ximalaya.reactnative.debug;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class DragView extends ImageView {

    private float rawX;
    private float rawY;
    private float touchOffsetX;
    private float touchOffsetY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int touchSlop;
    private float downRawX;
    private float downRawY;
    private OnClickListener clickListener;

    public DragView(Context context, WindowManager.LayoutParams params) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = params;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Keeps the listener without calling super, so clicks come only from the slop check in
     * onTouchEvent and not from the view's own click handling.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is taken as the status bar height and subtracted, so that
        // raw screen Y matches window coordinates.
        int statusBarHeight = frame.top;
        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records where the finger sits inside the view, so the button keeps that grip
                // instead of jumping to put its corner under the finger.
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = rawX;
                downRawY = rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                updatePosition();
                touchOffsetY = touchOffsetX = 0f;
                // This is a tap only if the finger moved less than touchSlop on both axes. For
                // example, with a slop of 24, a press at (500,840) and a release at (510,850) is a
                // click, while a 30-pixel move is a drag.
                if (Math.abs(rawX - downRawX) < touchSlop && Math.abs(rawY - downRawY) < touchSlop) {
                    if (clickListener != null) {
                        clickListener.onClick(DragView.this);
                    }
                }
                break;
        }
        return false;
    }

    private void updatePosition() {
        // Example: a finger at raw (500,900) with a status bar of 60 and an offset of (40,30) puts
        // the window at x=460, y=810.
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
    }
}
