/*
 * Defines the string event names and integer status codes used for track download notifications.
 * The event names are public, while the status codes sit in a package-private nested class.
 */
package com.ximalaya.android.platform.xmDownload;

public class DownConstant {


    public static final String EVENT_PERCENT = "updateDownloadedPercent";//下载进度
    public static final String EVENT_BEGIN = "XMTrackDownloadDidBegan";//开始下载
    public static final String EVENT_PAUSE = "XMTrackDownloadDidPaused";//下载暂停
    public static final String EVENT_CANCEL = "XMTrackDownloadDidCanceled";//下载取消
    public static final String EVENT_FINISH = "XMTrackDownloadDidFinished";//下载完成
    public static final String EVENT_LOADFROMDB = "XMTrackDownloadDidLoadFromDB";//从数据库加载
    public static final String EVENT_READY = "TrackDownloadStatusUpdated";//下载状态更新
    public static final String EVENT_FAILED = "XMTrackDownloadDidFailed";//下载失败


    /**
     * Status codes run from 20 to 27, and ONLY_REGISTER takes 27 even though it is listed first.
     * Code that compares statuses must therefore use the named constants and not rely on their
     * numeric order.
     */
    static class TrackDownloadStatus {
        public static final int ONLY_REGISTER =27;  // 只是注册了，没有进行其他操作
        public static final int PENDING = 20; //未开始
        public static final int DOWNLOADING = 21; // 下载中
        public static final int COMPLETED = 22;  //已完成

        public static final int PAUSE_AUTO = 23;  //自动暂停

        public static final int PAUSR_MANUAL = 24; //手动暂停

        public static final int CANCEL = 25; //已取消

        public static final int FAILED = 26; //下载失败

    }
}
