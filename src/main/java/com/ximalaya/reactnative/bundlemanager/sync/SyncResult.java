package com.ximalaya.reactnative.bundlemanager.sync;

/**
 * Outcome of a sync: 1 done, 2 download failed, 3 to retry, 4 install failed, 5 store failed,
 * 6 no such bundle, 7 server unreachable.
 */
public class SyncResult {
    public static final int SUCCESS = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int RETRY = 3;
    public static final int INSTALL_FAILED = 4;
    public static final int STORE_FAILED = 5;
    public static final int NOT_FOUND = 6;
    public static final int SERVER_FAILED = 7;

    private final int code;

    public SyncResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
