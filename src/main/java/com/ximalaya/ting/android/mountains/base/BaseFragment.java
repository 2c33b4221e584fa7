/*
 * Base class for the app's fragments. Subclasses supply their layout through initView, and
 * onCreateView wraps it once in a full-size FrameLayout that is cached and reused until onDestroy.
 * The wrapper gets top padding equal to the status-bar height, except when isFullScreen returns
 * true or the window's status bar can't be recolored; setFullScreen can change that padding later.
 * onAttach keeps the host, and finish hands the fragment back to that host when it implements
 * IOnFinishClickListener. Showing and hiding the fragment send page-view and page-exit trace
 * events.
 */
package com.ximalaya.ting.android.mountains.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.mountains.utils.PixelUtils;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

/**
 * fragment 基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * 当前 fragment 关联到的 context
     */
    protected Context mContext;

    /**
     * 当前 fragment 关联到的 activity
     */
    protected Activity activity;

    /**
     * Wrapper that every onCreateView call returns. It is null before the first call and after
     * onDestroy, so setFullScreen only works while the wrapper exists.
     */
    private FrameLayout contentView;
    private IOnFinishClickListener mOnFinishClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Only a host that implements the interface is kept; with any other host, finish does
        // nothing.
        if (context instanceof IOnFinishClickListener) {
            mOnFinishClickListener = (IOnFinishClickListener) context;
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null){
            contentView = new FrameLayout(getActivity());
            contentView.setFitsSystemWindows(true);
            View view = initView(inflater, container, savedInstanceState);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentView.addView(view, params);
            if (PixelUtils.canChangeStatusBarColor(getActivity().getWindow()) && !isFullScreen()) {
                int top = PixelUtils.getStatusBarHeight(getActivity());
                contentView.setPadding(0, top, 0, 0);
            }
            // A clickable wrapper takes the touches that land on its empty areas, so they don't
            // reach views behind this fragment.
            contentView.setOnClickListener(this);
        }else{
            // A reused wrapper may still sit in the old container, and Android throws if a view
            // that has a parent is added again, so it is detached first.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null){
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Android calls this only on hide and show transactions, not on add or replace, so only
        // those changes send trace events.
        if (!hidden) {
            TraceUtils.tracePageView(getClass());
        } else {
            TraceUtils.tracePageExit(getClass());
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the wrapper and the listener stops the destroyed fragment from holding its
        // view tree and host.
        contentView = null;
        mOnFinishClickListener = null;
        super.onDestroy();
    }

    protected boolean isFullScreen(){
        return false;
    }

    public void setFullScreen(boolean full){
        if (PixelUtils.canChangeStatusBarColor(getActivity().getWindow())) {
            int top = PixelUtils.getStatusBarHeight(getContext());
            // Only the top padding changes: 0 when full is true, otherwise the status-bar height,
            // the same value onCreateView sets.
            contentView.setPadding(0, full ? 0 : top, 0, 0);
        }
    }

    public void finish(){
        if (mOnFinishClickListener != null){
            mOnFinishClickListener.onFinishClick(this);
        }
    }

    /**
     * 如果需要返回键拦截监听，可在 activity 中补上
     * @return true if intercept
     */
    public boolean onBackPressed(){
        return false;
    }

    /**
     * 实现函数，返回 fragment contentView
     * @param layoutInflater layoutInflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return contentView
     */
    protected abstract View initView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public void onClick(View v) {
        // 拦截 contentView 的点击，点击埋点由 PluginAgent 在编译期织入
    }

    public interface IOnFinishClickListener{
        void onFinishClick(Fragment fragment);
    }
}
