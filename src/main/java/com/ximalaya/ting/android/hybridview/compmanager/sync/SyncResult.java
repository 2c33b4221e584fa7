package com.ximalaya.ting.android.hybridview.compmanager.sync;

/**
 * How a component sync ended: 0 installed or up to date, else an error with its message.
 */
public class SyncResult {
    public final int code;
    public final String msg;

    public SyncResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
