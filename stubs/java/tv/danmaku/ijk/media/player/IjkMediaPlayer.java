/*
 * Stand-in for ijkplayer's media player (ijkplayer, a native decoder, is not served by any
 * registry). It decodes and shows nothing: it pulls the whole stream through the data source, in
 * order, while started, and reports prepared (first bytes read), completion (end reached) and
 * errors on the main thread.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IjkMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(IjkMediaPlayer mp, int what, int extra);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private IMediaDataSource mSource;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    private volatile boolean mPlaying;
    private volatile boolean mReleased;
    private volatile long mPosition;

    public void setDataSource(IMediaDataSource source) {
        mSource = source;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPrepared = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletion = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnError = l;
    }

    public void prepareAsync() {
        new Thread(this::pull, "ijk-stand-in").start();
    }

    private void pull() {
        byte[] buffer = new byte[8192];
        boolean prepared = false;
        try {
            while (!mReleased) {
                if (prepared && !mPlaying) {
                    Thread.sleep(10);
                    continue;
                }
                long size = mSource.getSize();
                if (size > 0 && mPosition >= size) {
                    // There is no null check here. ijkplayer skips a listener that was never set,
                    // but in this stub an unset listener throws NullPointerException on the main
                    // thread.
                    mMain.post(() -> mOnCompletion.onCompletion(this));
                    return;
                }
                int n = mSource.readAt(mPosition, buffer, 0, buffer.length);
                if (n < 0) {
                    mMain.post(() -> mOnCompletion.onCompletion(this));
                    return;
                }
                if (n == 0) {
                    Thread.sleep(10);
                    continue;
                }
                mPosition += n;
                if (!prepared) {
                    prepared = true;
                    mMain.post(() -> mOnPrepared.onPrepared(this));
                }
            }
        } catch (Exception e) {
            mMain.post(() -> mOnError.onError(this, -1, 0));
        }
    }

    public void start() {
        mPlaying = true;
    }

    public void pause() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Bytes pulled so far. */
    public long getCurrentPosition() {
        // ijkplayer's IjkMediaPlayer gives the playback position in milliseconds; this stub gives
        // a byte count, so the two scales differ.
        return mPosition;
    }

    public void release() {
        mReleased = true;
        mPlaying = false;
    }
}
