/*
 * Tracks how much of an HLS playlist is already buffered, counted in seconds of media, and turns
 * that into a percentage. A caller announces each request with m3u8 or ts, streams playlist bytes
 * in with append and then calls parse. The nested parser either records the variant playlist URLs
 * of a master list or fills the selected playlist's segment list with per-segment durations. When
 * a segment request starts, ts either moves to the next segment or rebuilds the buffered position
 * from all earlier segment durations plus whatever of the following segments is already cached on
 * disk. plusBufferLength then adds each downloaded chunk in proportion to the segment's byte
 * length, and getBufferPercentage divides the position by the playlist's total duration.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 解析m3u8, 计算已缓存的比例
 */
public class M3u8Manager {

    /**
     * Marks a segment duration line; the number on it is read by Utils.extractDouble and applies
     * to the next segment URL line.
     */
    public static final String TS_DURATION_PREFIX = "#EXTINF:";

    /**
     * 空闲
     */
    public static final int STATE_IDLE = 0;

    /**
     * M3u8
     */
    public static final int STATE_M3U8 = 1;

    /**
     * Ts
     */
    public static final int STATE_TS = 2;

    /**
     * Kept across segment requests; replaced only when m3u8 is called while the state is not
     * already STATE_M3U8.
     */
    private M3u8Parser mM3u8Parser;

    // global states
    private int mCurrentState = STATE_IDLE;

    // current ts states
    private Ts mTs;

    /**
     * Byte length of the current segment body as given by setTsLength; while it is zero
     * plusBufferLength adds nothing.
     */
    private long mTsLength;

    /**
     * Buffered position in the same units as the #EXTINF durations, measured from the start of the
     * playlist.
     */
    private double mBufferPosition;

    /**
     * 加载m3u8
     *
     * @param selectedUrl 选择的文件
     */
    public void m3u8(String selectedUrl) {
        // Back-to-back playlist requests (a master list, then a variant) share one parser, so the
        // variant URLs parsed from the master are still there when mM3u8Parser.m3u8 looks the
        // variant up.
        if (mCurrentState != STATE_M3U8) {
            mM3u8Parser = new M3u8Parser();
        }
        mCurrentState = STATE_M3U8;
        mM3u8Parser.m3u8(selectedUrl);
    }

    /**
     * 追加 m3u8 字节
     *
     * @param buffer 缓存
     * @param length 长度
     */
    public void append(byte[] buffer, int length) {
        if (mCurrentState == STATE_M3U8 && mM3u8Parser != null) {
            mM3u8Parser.append(buffer, length);
        }
    }

    /**
     * 解析 m3u8
     */
    public void parse() {
        if (mCurrentState == STATE_M3U8 && mM3u8Parser != null) {
            // The segment list is about to be rebuilt, so the old position and segment no longer
            // apply.
            mBufferPosition = 0;
            mTs = null;
            try {
                mM3u8Parser.parse();
            } catch (Exception e) {
                // A parse failure is only logged; the manager keeps its current state.
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载ts
     *
     * @param selectedUrl 选择的文件
     */
    public void ts(String selectedUrl) {
        // Segment requests before any playlist has been loaded are ignored.
        if (mM3u8Parser == null) return;
        mCurrentState = STATE_TS;
        mTsLength = 0;
        // If the requested URL is the segment right after the current one, the position already
        // holds the earlier bytes counted by plusBufferLength, so only mTs moves. Example: current
        // index 3 of 10 and a request for index 4's URL sets mTs to index 4 and leaves
        // mBufferPosition unchanged.
        if (mTs != null && mTs.m3u8 != null) {
            ArrayList<Ts> tsList = mTs.m3u8.tsList;
            int size = tsList.size();
            if (mTs.index < size - 1) {
                Ts changedTs = mTs.m3u8.get(mTs.index + 1);
                if (changedTs == null) {
                    mTs = null;
                    return;
                }
                if (changedTs.url.equals(selectedUrl)) {
                    // ts进度更新
                    mTs = changedTs;
                    return;
                }
            }
        }
        // 切换到了新的ts
        mTs = null;
        mBufferPosition = 0;
        Ts selectedTs = mM3u8Parser.findTs(selectedUrl);
        if (selectedTs == null || selectedTs.m3u8 == null) return;
        int index = selectedTs.index;

        int len = selectedTs.m3u8.tsList.size();
        // Walks forward from the selected segment. For each one it finds the cache record by the
        // URL passed through Utils.trimParam, sums the sizes of the files in its cache directory
        // and adds duration × cached bytes ÷ recorded size. Example: a 6-second segment with 500
        // of 1000 bytes cached adds 3.0.
        for (; index < len; index++) {
            Ts ts = selectedTs.m3u8.get(index);
            if (ts == null) return;
            Video video = VideoDbHelper.getInstance().queryVideoByUrl(Utils.trimParam(ts.url));
            if (video == null) break;
            File tsDir = new File(VideoDataSource.getInstance().getCacheDir(), video.getCacheDir());
            File[] files;
            if (!tsDir.exists() || (files = tsDir.listFiles()) == null) {
                break;
            }
            long size = 0;
            for (File file : files) {
                size += file.length();
            }
            long videoSize = video.getSize();
            // A recorded size of zero or less adds nothing, which avoids dividing by zero.
            if (videoSize > 0) {
                double progress = size * (double) ts.duration / videoSize;
                mBufferPosition += progress;
            }
            // The walk stops at the first segment whose cached bytes differ from its recorded
            // size, because later segments cannot be contiguous with the playback point.
            if (size != videoSize) break;
        }
        // Every segment before the selected one counts as fully buffered. Example: selecting index
        // 2 after two 5-second segments adds 10.
        for (index = 0; index < selectedTs.index; index++) {
            Ts ts = selectedTs.m3u8.get(index);
            if (ts == null) return;
            mBufferPosition += ts.duration;
        }
        mTs = selectedTs;
    }

    /**
     * 设置ts长度
     *
     * @param length 长度
     */
    public void setTsLength(long length) {
        mTsLength = length;
    }

    /**
     * 增加ts缓存
     *
     * @param length 长度
     */
    public void plusBufferLength(int length) {
        if (mCurrentState == STATE_TS && mTs != null && mTsLength > 0) {
            // Example: a 6-second segment, mTsLength 1,200,000 and a 200,000-byte chunk add 1.0.
            double progress = length * (double) mTs.duration / mTsLength;
            mBufferPosition += progress;
        }
    }

    /**
     * 当前状态
     */
    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * 缓存比例
     */
    public int getBufferPercentage() {
        if (mTs == null || mTs.m3u8 == null) return 0;
        if (mTs.m3u8.duration <= 0) return 0;
        // Example: position 30 and total 120 give 25; the cast truncates toward zero.
        int percentage = (int) (mBufferPosition * 100 / mTs.m3u8.duration);
        return percentage;
    }

    private static class M3u8Parser {
        // for m3u8
        private ArrayList<M3u8> mM3u8List;
        private byte[] mBuffer;
        private M3u8 mM3u8;


        /**
         * Chooses which parsed variant the next parse fills and clears the byte buffer for the new
         * response. If no URL matches, mM3u8 keeps its previous value.
         */
        void m3u8(String selectedUrl) {
            mBuffer = null;
            if (mM3u8List == null) return;
            for (M3u8 m3u8 : mM3u8List) {
                if (m3u8.url.equals(selectedUrl)) {
                    mM3u8 = m3u8;
                    break;
                }
            }
        }

        /**
         * Each call allocates a new array and copies everything so far, so the buffer always holds
         * exactly the appended bytes.
         */
        void append(byte[] buffer, int length) {
            if (mBuffer == null) {
                mBuffer = new byte[length];
                System.arraycopy(buffer, 0, mBuffer, 0, length);
                return;
            }
            byte[] newBuffer = new byte[mBuffer.length + length];
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
            System.arraycopy(buffer, 0, newBuffer, mBuffer.length, length);
            mBuffer = newBuffer;
        }

        void parse() {
            if (mBuffer == null) return;
            // 解析m3u8
            String content = new String(mBuffer);
            // Any ".m3u8" substring makes the content a master list. It replaces mM3u8List
            // entirely, and each line containing ".m3u8" becomes one variant whose URL is the
            // whole line.
            if (content.contains(".m3u8")) {
                mM3u8List = new ArrayList<>();
                String[] lines = content.split("\n");
                for (String line : lines) {
                    if (line.contains(".m3u8")) {
                        M3u8 m3u8 = new M3u8(line);
                        mM3u8List.add(m3u8);
                    }
                }
            } else if (content.contains(".ts")) {
                // 解析ts
                if (mM3u8 == null) return;
                // Cleared so that parsing the same playlist again does not duplicate segments.
                mM3u8.tsList.clear();
                double totalDuration = 0;
                double curDuration = 0;
                int index = 0;
                String[] lines = content.split("\n");
                for (String line : lines) {
                    // A segment line with no #EXTINF line before it reuses the last duration seen,
                    // or 0 if it is the first.
                    if (line.startsWith(TS_DURATION_PREFIX)) {
                        curDuration = Utils.extractDouble(line);
                    } else if (line.contains(".ts")) {
                        Ts ts = new Ts(line, curDuration, index, mM3u8);
                        index++;
                        totalDuration += curDuration;
                        mM3u8.tsList.add(ts);
                    }
                }
                mM3u8.duration = totalDuration;
            }
        }

        /**
         * Linear search across every variant; the first segment whose URL matches wins.
         */
        Ts findTs(String selectedUrl) {
            if (mM3u8List == null) return null;
            for (M3u8 m3u8 : mM3u8List) {
                for (Ts ts : m3u8.tsList) {
                    if (ts.url.equals(selectedUrl)) {
                        return ts;
                    }
                }
            }
            return null;
        }
    }

    private static class M3u8 {
        private final String url;
        double duration;
        final ArrayList<Ts> tsList = new ArrayList<>();
        private M3u8(String url) {
            this.url = url;
        }

        /**
         * Returns null past the end instead of throwing; a negative index still throws.
         */
        Ts get(int index) {
            Ts ts = null;
            if (index < tsList.size()) {
                ts = tsList.get(index);
            }
            return ts;
        }
    }

    /**
     * index is the position in its playlist's tsList, and m3u8 is the back reference that
     * M3u8Manager.ts uses to reach neighbouring segments.
     */
    private static class Ts {
        private final String url;
        final double duration;
        int index;
        M3u8 m3u8;

        private Ts(String url, double duration, int index, M3u8 m3u8) {
            this.url = url;
            this.duration = duration;
            this.index = index;
            this.m3u8 = m3u8;
        }
    }
}
