/*
 * A frame layout that always measures as a square, with the side set by the width the parent
 * offers. The four constructors only pass through to FrameLayout.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Passing the width spec as the height spec means the height request is ignored; e.g. an exact
     * width of 300px gives a 300px height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽高相等
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
