/*
 * Holds string constants named after track download events and, in TrackDownloadStatus, the int
 * codes that RNDownloadHelper.convertTrackStatus returns to describe one track's download state.
 */
package com.ximalaya.android.platform.download.rn;

public class DownConstant {

    public static final String EVENT_BEGIN = "XMTrackDownloadDidBegan";

    public static final String EVENT_READY = "TrackDownloadStatusUpdated";

    public static final String EVENT_FINISH = "XMTrackDownloadDidFinished";

    public static final String EVENT_PERCENT = "updateDownloadedPercent";

    public static final String EVENT_LOADFROMDB = "XMTrackDownloadDidLoadFromDB";

    public static final String EVENT_PAUSE = "XMTrackDownloadDidPaused";

    public static final String EVENT_CANCEL = "XMTrackDownloadDidCanceled";

    public static final String EVENT_FAILED = "XMTrackDownloadDidFailed";

    /**
     * The codes run from 20 to 27. convertTrackStatus maps raw record states onto them: raw 2
     * becomes PAUSR_MANUAL (24), and raw 3, 5 and -2 all become FAILED (26). That mapping never
     * produces PAUSE_AUTO or CANCEL.
     */
    static class TrackDownloadStatus {
        /**
         * 进入下载队列
         */
        public static final int PENDING = 20;

        /**
         * 下载中
         */
        public static final int DOWNLOADING = 21;
        /**
         * 下载完成
         */
        public static final int COMPLETED = 22;
        /**
         * 暂停
         */
        public static final int PAUSE_AUTO = 23;
        /**
         * 手动暂停
         */
        public static final int PAUSR_MANUAL = 24;
        /**
         * 删除
         */
        public static final int CANCEL = 25;
        /**
         * 下载失败
         */
        public static final int FAILED = 26;
        /**
         * 只是注册了，没有下载
         */
        public static final int ONLY_REGISTER = 27;
    }

}
