/*
 * Pools ShortBuffers in three fixed capacities sized from the device's minimum recording buffer,
 * so audio code can reuse arrays instead of allocating one per chunk. The static block fixes the
 * default size once per class load, and the big and small sizes are four times and a quarter of
 * it. Callers obtain a buffer from the matching pool, or get a fresh allocation when that pool is
 * empty. They must hand it back through recycle, which routes it to a pool by its capacity alone.
 */
package com.ximalaya.android.recordmodule.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import androidx.core.util.Pools;

import java.nio.ShortBuffer;

public class Buffer {
    private static final int DEF_BUFF_SIZE;
    private static final int BIG_BUFF_SIZE; //DEF_BUFF_SIZE*4
    private static final int SMALL_BUFF_SIZE;// DEF_BUFF_SIZE/4
    /**
     * Each pool keeps at most 10 idle buffers; when a pool is full, release returns false and the
     * extra buffer is dropped for the garbage collector.
     */
    private static final Pools.SynchronizedPool<ShortBuffer> sPool = new Pools.SynchronizedPool<>(10);
    private static final Pools.SynchronizedPool<ShortBuffer> sPoolBig = new Pools.SynchronizedPool<>(10);
    private static final Pools.SynchronizedPool<ShortBuffer> sPoolSmall = new Pools.SynchronizedPool<>(10);

    /**
     * 获得SMALL大小的buffer
     */
    public static synchronized ShortBuffer obtainSmall() {
        // acquire returns null when the pool is empty, so the number of buffers in use is
        // unbounded and only idle ones are capped.
        ShortBuffer buffer = sPoolSmall.acquire();
        if (buffer == null) {
            buffer = ShortBuffer.allocate(SMALL_BUFF_SIZE);
        }
        return buffer;
    }

    /**
     * 获得big大小的buffer
     */
    public static synchronized ShortBuffer obtainBig() {
        ShortBuffer buffer = sPoolBig.acquire();
        if (buffer == null) {
            buffer = ShortBuffer.allocate(BIG_BUFF_SIZE);
        }
        return buffer;
    }

    /**
     * 获得大小为DEF_BUFF_SIZE的
     */
    public static synchronized ShortBuffer obtain() {
        ShortBuffer buffer = sPool.acquire();
        if (buffer == null) {
            buffer = ShortBuffer.allocate(DEF_BUFF_SIZE);
        }
        return buffer;
    }

    /**
     * 必须是用{@link #obtain()}、{@link #obtainBig()}或{@link #obtainSmall()}获得的ShortBuffer，
     * 其他长度的buffer会抛出异常
     */
    public static synchronized void recycle(ShortBuffer buffer) {
        if (buffer != null) {
            // Capacity is the only thing that identifies the pool, so the three sizes must stay
            // distinct; because DEF_BUFF_SIZE is at least 2048, the big and small values never
            // equal it.
            if (buffer.capacity() == DEF_BUFF_SIZE) {
                // clear resets position and limit but leaves the old samples in the array, so the
                // next user must not assume zeroed contents.
                buffer.clear();
                try {
                    // SimplePool throws IllegalStateException when the same instance is already
                    // pooled, and swallowing it makes a double recycle harmless.
                    sPool.release(buffer);
                } catch (IllegalStateException exception) {
                    // 已在池中，忽略
                }
            } else if (buffer.capacity() == BIG_BUFF_SIZE) {
                buffer.clear();
                try {
                    sPoolBig.release(buffer);
                } catch (IllegalStateException exception) {
                    // 已在池中，忽略
                }
            } else if (buffer.capacity() == SMALL_BUFF_SIZE) {
                buffer.clear();
                try {
                    sPoolSmall.release(buffer);
                } catch (IllegalStateException exception) {
                    // 已在池中，忽略
                }
            } else {
                // A buffer of any other capacity, such as one allocated directly elsewhere, is
                // cleared and then rejected with IllegalArgumentException instead of being kept.
                buffer.clear();
                throw new IllegalArgumentException("无法回收到缓冲池，不支持的buffer长度：" + buffer.capacity());
            }
        }
    }

    public static synchronized int getDefaultBuffSizeInShort() {
        return DEF_BUFF_SIZE;
    }

    public static synchronized int getSmallBuffSizeInShort() {
        return SMALL_BUFF_SIZE;
    }

    static {
        // Minimum capture size in bytes for 44100 Hz mono 16-bit input; AudioRecord reports errors
        // as negative values, which the check below routes to the fallback.
        int minBuffSizeInByte = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Each 16-bit sample takes two bytes, so shifting right by one turns the byte count into a
        // count of shorts.
        int minBuffSize = minBuffSizeInByte >> 1;
        Log.v("lwb_test", "AudioRecord.getMinBufferSizeInByte = " + minBuffSizeInByte);
        // Example: 3584 bytes gives 1792 shorts, and ceil(1792/2048)=1 makes DEF_BUFF_SIZE 2048;
        // 8200 bytes gives 4100 shorts, which rounds up to 6144.
        if (minBuffSizeInByte > 0) {
            // 向上取整到2048的整数倍
            DEF_BUFF_SIZE = (int) (Math.ceil((minBuffSize * 1.0f / 2048)) * 2048);
        } else {
            DEF_BUFF_SIZE = 2048;
            Log.e("lwb_test", "返回错误的缓存大小，这里使用默认的2048. minBuffSizeInByte:" + minBuffSizeInByte);
        }
        // With DEF_BUFF_SIZE at 2048, BIG is 8192 and SMALL is 512 shorts; since DEF is a multiple
        // of 2048, SMALL is always a multiple of 512.
        BIG_BUFF_SIZE = DEF_BUFF_SIZE << 2;
        SMALL_BUFF_SIZE = DEF_BUFF_SIZE >> 2;
        Log.v("lwb_test", String.format("Buffer,DEF_BUFF_SIZE：%d" +
                        " BIG_BUFF_SIZE:%d" +
                        " SMALL_BUFF_SIZE:%d",
                DEF_BUFF_SIZE,
                BIG_BUFF_SIZE,
                SMALL_BUFF_SIZE));
    }
}
