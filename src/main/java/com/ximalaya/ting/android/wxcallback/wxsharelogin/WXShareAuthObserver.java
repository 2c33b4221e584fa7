package com.ximalaya.ting.android.wxcallback.wxsharelogin;

/**
 * Waits for the WeChat answer to the request with the given transaction.
 */
public abstract class WXShareAuthObserver {

    private final String transaction;

    public WXShareAuthObserver(String transaction) {
        this.transaction = transaction;
    }

    public String getTransaction() {
        return transaction;
    }

    /**
     * @param success   the user completed the share or sign-in
     * @param code      the sign-in code, or the error text on failure
     * @param errorCode WeChat's BaseResp.ErrCode
     */
    public abstract void onResult(boolean success, String code, int errorCode);
}
