package com.ximalaya.ting.android.hybridview.view;

import android.view.View;

import com.ximalaya.ting.android.hybridview.component.CompPage;
import com.ximalaya.ting.android.hybridview.component.Component;

/**
 * Loading, progress and error overlay of a hybrid container. hide(state) hides it only while it
 * shows that state (200 loading, 400 error; 300 always hides).
 */
public interface TipView {
    void showLoading();

    void showLoading(int resId, String tip);

    void showProgressBar();

    void publishProcess(int dynamicRes, long totalSize);

    void hide(int state);

    void showError(String errorMsg, int showButton, int code);

    void showError(String errorMsg, View.OnClickListener clickListener, int code);

    void showTips(String tips, int showButton, int code);

    void showOldCompEntrance(Component component, CompPage page, View.OnClickListener oldCompBack);

    void initZero();
}
