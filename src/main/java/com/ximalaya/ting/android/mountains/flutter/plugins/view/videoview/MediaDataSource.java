/*
 * Supplies bytes to the ijk player through IMediaDataSource by reading from a MemoryCacheManager
 * that a DataFetcher fills. A read at any position other than where the last read ended restarts
 * the fetcher there. The source subscribes to VideoDataSource's URL updates on construction, so a
 * replaced URL applies to later fetches.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class MediaDataSource implements VideoDataSource.UpdateUrlListener, IMediaDataSource {

    private final MemoryCacheManager mMemoryCacheManager;
    private String mUrl;
    private final DataFetcher mDataFetcher;

    /**
     * -1 means no read has happened yet, so the first readAt always starts the fetcher; mSize
     * stays -1 until getSize is called.
     */
    private long mOffset = -1;
    private long mSize = -1;


    public MediaDataSource(String uri) {
        mMemoryCacheManager = new MemoryCacheManager();
        mDataFetcher = new DataFetcher(mMemoryCacheManager);
        mUrl = uri;
        VideoDataSource.getInstance().addUpdateUrlListener(this);
    }

    public void open(String uri, String key) throws IOException {
        mUrl = uri;
        mOffset = -1;
        mSize = -1;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // End of stream is reported only once a positive size is known.
        if (mSize > 0) {
            if (position >= mSize) {
                return -1;
            }
        }
        BufferItem bufferItem = null;
        if (mOffset != position) {
            mOffset = position;
            mDataFetcher.start(mUrl, position);
        }
        bufferItem = mMemoryCacheManager.getBufferItem(mUrl, position);
        if (bufferItem == null) {
            // 0 means no bytes are available yet, which is distinct from -1 for end of stream.
            return 0;
        }
        if (bufferItem.getException() != null) {
            // Fetch errors travel through the cache as items that carry an IOException and are
            // rethrown on the reading thread.
            throw bufferItem.getException();
        }
        int readLength = bufferItem.read(buffer, position, size);
        // Advancing the offset lets the next sequential read continue without restarting the
        // fetcher.
        mOffset += readLength;
        return readLength;
    }

    @Override
    public long getSize() {
        mSize = mDataFetcher.getSize();
        return mSize;
    }

    @Override
    public void close() throws IOException {
        VideoDataSource.getInstance().removeUpdateUrlListener(this);
    }

    /**
     * Unlike close, this also releases the fetcher.
     */
    public void release() {
        mDataFetcher.release();
        VideoDataSource.getInstance().removeUpdateUrlListener(this);
    }

    public String getUri() {
        return mUrl;
    }

    public int getBufferPercentage() {
        return mDataFetcher.getBufferPercentage();
    }

    public double getNetSpeed() {
        return mDataFetcher.getNetSpeed();
    }

    @Override
    public void updateUrl(String url) {
        mUrl = url;
    }

    public DataFetcher getDataFetcher() {
        return mDataFetcher;
    }
}
