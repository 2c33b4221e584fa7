package com.ximalaya.ting.android.mountains.flutter.base;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import io.flutter.view.FlutterView;

/**
 * Container that a shared FlutterView moves into: attaching takes the view out of its former
 * parent; detaching leaves the container empty.
 */
public abstract class FlutterViewStub extends FrameLayout {

    public FlutterViewStub(@NonNull Context context) {
        super(context);
    }

    public abstract FlutterView getFlutterView();

    public void attachFlutterView(XMFlutterView flutterView) {
        if (flutterView == null || flutterView.getParent() == this) {
            return;
        }
        ViewParent parent = flutterView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(flutterView);
        }
        addView(flutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void detachFlutterView() {
        FlutterView flutterView = getFlutterView();
        if (flutterView != null && flutterView.getParent() == this) {
            removeView(flutterView);
        }
    }

    /**
     * The container is on screen: its view is put back if it was taken away, and shown.
     */
    public void onContainerShown() {
        FlutterView flutterView = getFlutterView();
        if (flutterView instanceof XMFlutterView) {
            attachFlutterView((XMFlutterView) flutterView);
            flutterView.setAlpha(1.0f);
        }
    }
}
