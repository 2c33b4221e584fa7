package com.ximalaya.android.recordmodule.listener;

/**
 * 成功监听
 */
public interface SuccessListener {
    /**
     * 成功
     */
    void success();
}
