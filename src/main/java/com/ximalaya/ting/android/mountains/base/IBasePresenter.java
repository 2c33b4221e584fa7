package com.ximalaya.ting.android.mountains.base;

/**
 * presenter 接口
 */
public interface IBasePresenter {

    /**
     * 开始协作，需要在初始化加载完 view 后调用
     */
    void start();

}
