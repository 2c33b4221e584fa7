/*
 * Wraps an existing view in a FrameLayout that holds an integer page key and logs a debug message
 * each time it finishes drawing its children. Instances come only from the static wrap factory,
 * since the constructor is private.
 */
package com.ximalaya.ting.android.xmtrace.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.xmtrace.utils.XMLog;

public class TopContainerView extends FrameLayout {
    public static final String TAG = "TopContainerView";

    private final int pageObjectKey;

    public static View wrap(int pageObjectKey, @NonNull View target) {
        TopContainerView containerView = new TopContainerView(target.getContext(), pageObjectKey);
        // The container takes the target's layout params, if any, so it sizes like the target
        // wherever the caller inserts it. The target must have no parent, because addView throws
        // otherwise.
        final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if (layoutParams != null) {
            containerView.setLayoutParams(layoutParams);
        }
        containerView.addView(target, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return containerView;
    }

    private TopContainerView(@NonNull Context context, int pageObjectKey) {
        super(context);
        this.pageObjectKey = pageObjectKey;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The log call comes after the children draw, so it marks a finished draw pass.
        super.dispatchDraw(canvas);
        XMLog.d(TAG, "绘制完成 -------");
    }
}
