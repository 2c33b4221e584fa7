package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * The outcome of signing out.
 */
public interface ILoginOutCallBack {
    void onSuccess();

    void onFail(int code, String message);
}
