/*
 * Holds one chunk of video bytes that starts at a known offset of a URL's stream, or holds an
 * IOException in place of data. A data item is filled once by write() and then queried with
 * contains() and read(), and both of those use the stored byte array.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import java.io.IOException;

/**
 * 内存缓存
 */
public class BufferItem {
    public final String url;
    public final long startPosition;

    private byte[] buffer;
    private IOException exception;

    public BufferItem(String url, long startPosition) {
        this.url = url;
        this.startPosition = startPosition;
    }

    /**
     * Error item: url stays null and startPosition is 0, so only getException() has meaning for
     * it.
     */
    public BufferItem(IOException exception) {
        this.exception = exception;

        this.url = null;
        this.startPosition = 0;
    }

    public long getLength() {
        return buffer == null ? 0 : buffer.length;
    }

    public IOException getException() {
        return exception;
    }

    /**
     * Matches only the same url and a half-open range; for example, start 100 with 50 stored bytes
     * covers positions 100 to 149. Requires write() to have run first.
     */
    public boolean contains(String url, long position) {
        boolean result = false;
        if (this.url.equals(url)) {
            result = startPosition <= position && position < startPosition + buffer.length;
        }
        return result;
    }

    /**
     * Example: start 100, 50 stored bytes, position 130, length 40 gives cacheStart 30 and
     * readLength min(20, 40) = 20. Bytes always land at index 0 of the caller's array.
     */
    public int read(byte[] buffer, long position, int length) {
        //根据当前缓存内容的开始位置来计算出要读取到的起始位置
        int cacheStart = (int) (position - startPosition);
        //获得能够读取到的长度
        int readLength = Math.min(this.buffer.length - cacheStart, length);
        System.arraycopy(this.buffer, cacheStart, buffer, 0, readLength);
        return readLength;
    }

    public void write(byte[] buffer, int length) {
        // Copies into a new array of exactly length bytes, so the caller may reuse its own buffer
        // afterwards.
        this.buffer = new byte[length];
        System.arraycopy(buffer, 0, this.buffer, 0, length);
    }
}
