/*
 * Serves a packaged asset to the ijk player from memory. getSize reads the whole asset into a byte
 * array on its first call, and readAt copies from that array. getSize must therefore be called
 * before readAt, because mMediaBytes is null until then.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class RawDataSourceProvider implements IMediaDataSource {

    private AssetFileDescriptor mDescriptor;

    private byte[] mMediaBytes;

    public RawDataSourceProvider(AssetFileDescriptor afd) {
        mDescriptor = afd;
    }

    @Override public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // A position at or past the end reports end of stream.
        if (position >= mMediaBytes.length) return -1;
        // Clamps the copy to the bytes left. Example: with 1000 bytes, position 900 and size 200,
        // 100 bytes are copied.
        if (position + size >= mMediaBytes.length) {
            size = (int) (mMediaBytes.length - position);
            if (size > buffer.length) {
                size = buffer.length;
            }
        }
        System.arraycopy(mMediaBytes, (int) position, buffer, offset, size);
        return size;
    }

    @Override public long getSize() throws IOException {
        // The reported size comes from the descriptor, not from the length of the loaded array.
        long size = mDescriptor.getLength();
        if (mMediaBytes == null) {
            mMediaBytes = readBytes(mDescriptor.createInputStream());
        }
        return size;
    }

    @Override public void close() throws IOException {
        if(mDescriptor != null) {
            mDescriptor.close();
        }
        mDescriptor = null;
        mMediaBytes = null;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and collects them into one array.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Logs the error and returns null if openFd throws.
     */
    public static RawDataSourceProvider create(Context context, String assetKey) {
        try {
            AssetFileDescriptor fileDescriptor = context.getAssets().openFd(assetKey);
            return new RawDataSourceProvider(fileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
