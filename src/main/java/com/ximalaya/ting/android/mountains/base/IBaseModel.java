/*
 * Model side of the presenter link; BasePresenter calls setPresenter when it is constructed.
 */
package com.ximalaya.ting.android.mountains.base;

public interface IBaseModel<T> {
    void setPresenter(T presenter);
}
