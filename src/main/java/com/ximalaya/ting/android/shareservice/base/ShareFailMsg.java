package com.ximalaya.ting.android.shareservice.base;

/**
 * Why a share failed: 1 error, 2 cancel, 6 platform failure, 99 client not installed.
 */
public class ShareFailMsg {

    private int errorCode;
    private String errorMsg;

    public ShareFailMsg(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
