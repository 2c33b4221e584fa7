/*
 * Contract for the loading, error and content indicator that XMReactView lays over its React
 * content.
 */
package com.ximalaya.reactnative.widgets;

import android.view.View;

public interface TipView2 {
    /**
     * 显示加载状态
     */
    void showLoading();

    /**
     * 显示错误状态
     */
    void showError(String msg);

    /**
     * 显示正常状态
     */
    void showContent();

    /**
     * 获取展示提示性信息的View
     */
    View getTipView();
}
