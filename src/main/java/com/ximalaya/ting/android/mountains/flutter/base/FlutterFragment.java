/*
 * Fragment that hosts a Flutter view, shared per activity, inside a FlutterContent stub and passes
 * activity results, permission results, back presses and visibility changes to it. onAttach
 * records the context and, if the context implements FlutterFirstFrameCalled, keeps it as the
 * first-frame host. onCreateView then gets the view from FlutterProvider's view provider, pads the
 * stub below the status bar and registers a one-shot first-frame listener. That listener notifies
 * the host, shows the container, re-pushes the route built from the arguments and then removes
 * itself. Hiding detaches the view from the stub, and showing reattaches it and re-pushes the
 * route, so several fragments of one activity can use the same cached view.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.mountains.flutter.interfaces.IFlutterContainer;
import com.ximalaya.ting.android.mountains.utils.PixelUtils;

import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.view.FlutterView;

public class FlutterFragment extends Fragment implements IFlutterContainer {
    /**
     * Bundle key under which FlutterProvider's createFragment stores the route name.
     */
    public static final String ARG_ROUTE = "route";
    private XMFlutterView flutterView;
    private Context mContext;
    private FlutterContent flutterContent;
    private FlutterView.FirstFrameListener firstFrameListener;
    private LifecycleChannel lifecycleChannel;
    /**
     * Set in onAttach only when the context implements FlutterFirstFrameCalled; otherwise it stays
     * null and the host notification is skipped.
     */
    private FlutterFirstFrameCalled flutterFirstFrameCalled;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (mContext instanceof FlutterFirstFrameCalled) {
            flutterFirstFrameCalled = (FlutterFirstFrameCalled) mContext;
        }
    }

    /**
     * Reports false until onCreateView has created the view, then defers to the view's own
     * first-frame flag.
     */
    public boolean ismIsFirstFrameCalled() {
        if (flutterView != null) {
            return flutterView.ismIsFirstFrameCalled();
        }
        return false;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is cast to Activity, so the fragment must be attached to an activity; when
        // that activity has no cached view yet, the arguments must carry FLUTTER_PAGE and a PARAMS
        // SerializableMap.
        flutterView = FlutterProvider.viewProvider().createFragmentView((Activity) mContext, getLifecycle(), getArguments());
        flutterContent = new FlutterContent(mContext);
        firstFrameListener = new FlutterView.FirstFrameListener() {
            @Override
            public void onFirstFrame() {
                if (flutterFirstFrameCalled != null) {
                    flutterFirstFrameCalled.firstFrameCalled();
                }
                onContainerShown();
                if (isNeedRePush()) {
                    //校验
                    flutterView.ifInFragmentNeedChangeIndex(FlutterProvider.funcProvider().resolveBundleToUri(getArguments()));
                }
                // Removing itself makes the listener act once per onCreateView, even though the
                // shared view can report further first frames.
                flutterView.removeFirstFrameListener(this);
            }
        };
        // Top padding equals the status bar height unless isBarTranslucent returns true, which the
        // default implementation never does.
        flutterContent.setPadding(0, isBarTranslucent() ? 0 : PixelUtils.getStatusBarHeight(getActivity()), 0, 0);
        flutterView.addFirstFrameListener(firstFrameListener);
        flutterContent.attachFlutterView(flutterView);
        return flutterContent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins see the result first, and the fragment's default handling runs only when no
        // plugin claims it; flutterView is dereferenced without a null check, so onCreateView must
        // have run.
        if (!flutterView.getPluginRegistry().onActivityResult(
                requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!flutterView.getPluginRegistry().onRequestPermissionsResult(
                requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public boolean isFlutterTopPageHome() {
        return flutterView.isFlutterTopPageHome();
    }


    /**
     * One second after being called, fires the stored first-frame listener directly if the view
     * still reports no first frame.
     */
    private void unCatchFlutterNotCallFrameListener() {
        flutterView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ismIsFirstFrameCalled() && firstFrameListener != null) {
                    firstFrameListener.onFirstFrame();
                }
            }
        }, 1000);

    }

    /**
     * The bundle is set as given, so callers must supply the FLUTTER_PAGE and PARAMS entries that
     * view creation and re-pushing read.
     */
    public static FlutterFragment providerFragment(Bundle bundle) {
        FlutterFragment fragment = new FlutterFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isNeedRePush always returns true here, so the early return is taken only when a subclass
        // overrides it.
        if (!isNeedRePush()) {
            return;
        }
        if (!hidden) {
            // When the FlutterFragment is no longer hidden, reattach the FlutterView.
            flutterContent.attachFlutterView(flutterView);
            // instanceof is false only when flutterView is null, so the re-push runs only once a
            // view exists.
            if (flutterView instanceof XMFlutterView) {
                flutterView.ifInFragmentNeedChangeIndex(FlutterProvider.funcProvider().resolveBundleToUri(getArguments()));
            }
        } else {
            // Hiding detaches the shared view from this fragment's stub; the branch above
            // reattaches it when the fragment is shown again.
            onContainerHidden();
        }
    }

    public boolean isNeedRePush() {
        return true;
    }

    @Override
    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public void onContainerShown() {
        flutterContent.onContainerShown();
    }

    @Override
    public void onContainerHidden() {
        flutterContent.detachFlutterView();
    }

    /**
     * Once a view exists, every back press is consumed by popping its top Flutter route; returns
     * false only before onCreateView.
     */
    public boolean onBackPressed() {
        //处理返回逻辑
        if (flutterView != null) {
            flutterView.popRoute();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Drops the listener in case the first frame never arrived and it is still registered on
        // the view.
        if (flutterView != null && firstFrameListener != null) {
            flutterView.removeFirstFrameListener(firstFrameListener);
        }
        super.onDestroy();
    }


    public boolean isBarTranslucent() {
        return false;
    }

    /**
     * Stub whose getFlutterView returns the outer fragment's current view, so it uses whatever
     * view onCreateView assigned.
     */
    class FlutterContent extends FlutterViewStub {

        public FlutterContent(@NonNull Context context) {
            super(context);
        }

        @Override
        public FlutterView getFlutterView() {
            return FlutterFragment.this.getFlutterView();
        }
    }

    /**
     * Implemented by the hosting activity to learn of the first rendered frame; onAttach checks
     * the context for it.
     */
    public interface FlutterFirstFrameCalled {
        void firstFrameCalled();
    }
}
