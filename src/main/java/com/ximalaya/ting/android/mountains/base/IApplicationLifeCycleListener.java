package com.ximalaya.ting.android.mountains.base;

/**
 * application life cycle 回调
 */
public interface IApplicationLifeCycleListener {

    /**
     * 打开了 activity，任何前后台切换都会被回调
     */
    void onAppStart();

    /**
     * 切后台，任何前后台切换都会被回调
     */
    void onAppStop();

    /**
     * 打开了 activity 并且可见，对应 active 发生 resume 事件
     */
    void onAppResume();

    /**
     * 界面不可见，对应 active 发生 pause 事件
     */
    void onAppPause();
}
