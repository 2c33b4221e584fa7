/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

/** A plain view group: React lays its children out, so onLayout leaves them where they are. */
public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
