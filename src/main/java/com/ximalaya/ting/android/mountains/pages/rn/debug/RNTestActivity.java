/*
 * A React Native debug screen, reached through the "rntest" route, that passes this activity's
 * init parameters to the JavaScript app as launch props and exposes the React root view.
 * createReactActivityDelegate builds a delegate that keeps the activity and its created root view
 * only through weak references. getRootView reads that root view back, so it returns null before
 * the view exists or after it is collected. onCreate makes the status bar translucent and pads the
 * decor view by the status bar height, and setFullScreen later toggles that padding.
 */
package com.ximalaya.ting.android.mountains.pages.rn.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.reactnative.debug.DebugRNActivity;
import com.ximalaya.reactnative.debug.DebugRNActivityDelegate;
import com.ximalaya.ting.android.mountains.pages.rn.IScreenHandle;
import com.ximalaya.ting.android.mountains.utils.PixelUtils;
import com.ximalaya.ting.android.mountains.utils.RNHelper;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

@Route(host = "rntest")
public class RNTestActivity extends DebugRNActivity implements IScreenHandle {
    private MountainsDebugActivityDelegate mDelegate;

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        mDelegate = new MountainsDebugActivityDelegate(this, getMainComponentName());
        return mDelegate;
    }

    @Override
    public View getRootView() {
        // mDelegate is set only in createReactActivityDelegate, and its root view stays null until
        // the delegate's createRootView has run.
        return mDelegate.getRootView();
    }

    public void setFullScreen(boolean fullScreen) {
        // With false, this restores the status-bar-height top padding that onCreate applies; with
        // true, it removes the padding so content draws under the translucent status bar.
        int paddingTop = fullScreen ? 0 : PixelUtils.getStatusBarHeight(this);
        getWindow().getDecorView().setPadding(0, paddingTop, 0, 0);
    }

    private static class MountainsDebugActivityDelegate extends DebugRNActivityDelegate {
        /**
         * Weak so the delegate does not keep the activity alive; get() can return null once the
         * activity is gone.
         */
        private WeakReference<Activity> mReference;
        private WeakReference<ReactRootView> mReactRootView;

        public MountainsDebugActivityDelegate(Activity context, @Nullable String mainComponentName) {
            super(context, mainComponentName);
            mReference = new WeakReference<>(context);
        }

        @Nullable
        @Override
        protected Bundle getLaunchOptions() {
            Bundle initialProps = new Bundle();
            // The JavaScript root component receives these parameters as its initData prop.
            initialProps.putBundle("initData", RNHelper.getInitParams(mReference.get()));
            return initialProps;
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView view =  super.createRootView();
            mReactRootView = new WeakReference<>(view);
            return view;
        }

        public ReactRootView getRootView() {
            return mReactRootView.get();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (PixelUtils.canChangeStatusBarColor(window)) {
            window.getDecorView().setPadding(0, PixelUtils.getStatusBarHeight(this), 0, 0);
        }
    }
}
