package com.ximalaya.android.recordmodule.listener;

import com.ximalaya.android.recordmodule.BaseThread;

/**
 * 用来监听线程中任务的执行
 */
public interface ThreadListener {

    /**
     * 线程执行事件
     */
    void onThreadEvent(BaseThread thread, BaseThread.ThreadEvent event);

    /**
     * 线程执行中异常相关错误信息
     */
    void onThreadError(BaseThread thread, Throwable error);

}
