/*
 * Process-wide slot for at most one share-result listener. A page registers itself, share code
 * reports the outcome through shareFinish, and the page clears the slot when it goes away. The
 * holder-class idiom creates the singleton lazily and thread-safely on the first getInstance call.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share;

import androidx.annotation.Nullable;

/**
 * 管理分享完成注册的监听器（需要在处理页面生命周期中解除）
 */
public class ShareResultManager {

    private static class HolderClass {
        private static final ShareResultManager instance = new ShareResultManager();
    }

    public static ShareResultManager getInstance() {
        return HolderClass.instance;
    }

    /**
     * Setting a new listener replaces the previous one, and passing null empties the slot just as
     * clear does.
     */
    private ShareListener mShareListener;

    private ShareResultManager() {
    }

    public void setShareFinishListener(@Nullable ShareListener listener) {
        mShareListener = listener;
    }

    public void clearShareFinishListener() {
        mShareListener = null;
    }

    /**
     * 提供给分享支持处调用
     *
     * @param message 文案
     * @param result  结果
     */
    public void shareFinish(String message, boolean result) {
        // Reading the field once into a local means a clear that runs between the null check and
        // the call cannot cause a NullPointerException.
        ShareListener listener = mShareListener;
        if (listener != null) {
            if (result) {
                listener.onShareSuccess(message);
            } else {
                listener.onShareFail(message);
            }
        }
    }


    public interface ShareListener {

        void onShareSuccess(String message);

        void onShareFail(String message);
    }
}
