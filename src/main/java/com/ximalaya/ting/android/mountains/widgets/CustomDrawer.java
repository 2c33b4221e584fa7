/*
 * A FrameLayout with a translucent black backdrop (alpha 0x45, about 27%) that closes itself on
 * any click through CustomDrawer$1. openDrawer shifts the view left by its full measured width,
 * and closeDrawer moves it back to its laid-out position.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CustomDrawer extends FrameLayout {

    private View drawer;
    private ViewGroup container;

    public CustomDrawer(Context context) {
        this(context, null);
    }

    public CustomDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(0x45000000);
        setOnClickListener(new CustomDrawer$1(this));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Depends on measurement: before the first layout the measured width is 0 and nothing moves;
     * at 1080 px wide, the view is shifted to an x offset of -1080.
     */
    public void openDrawer() {
        setTranslationX(-getMeasuredWidth());
    }

    public void closeDrawer() {
        setTranslationX(0);
    }

    public boolean isDrawerOpen() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
