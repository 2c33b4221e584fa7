/*
 * Contract a presenter drives: it receives its presenter, toggles loading, and shows or hides an
 * error with a click listener.
 */
package com.ximalaya.ting.android.mountains.base;

import android.view.View;

public interface IBaseView<T> {

    void setPresenter(T presenter);

    void showLoading();

    void hideLoading();

    void showError(int errorId, int errorCode, String errorMsg, View.OnClickListener onClickListener);

    void hideError();
}
