/*
 * A bounded producer-consumer queue of BufferItem chunks between the fetching thread and the
 * player's reading thread, all guarded by one ReentrantLock. putBufferItem blocks while the cached
 * bytes are at the current limit. getBufferItem removes items until one covers the requested url
 * and offset, dropping the ones it skips. The limit has hysteresis: once the total reaches the
 * configured maximum it drops to 80% of that, and it returns to the maximum only when the total
 * falls below the lower value. close empties the queue and wakes every waiter; open clears the
 * stopped flag.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MemoryCacheManager {

    public static final int ITEM_SIZE = 200 * 1024;

    private long mCacheSize;

    private boolean mStopped;

    /**
     * Read when the manager is constructed, so VideoDataSource.init must have run before any
     * instance is created.
     */
    private final long MAX_CACHE_SIZE = VideoDataSource.getInstance().getConfig().maxMemoryCacheSize;
    /**
     * Example: a maximum of 10,000,000 bytes gives 8,000,000.
     */
    private final int CORE_CACHE_SIZE = (int) (MAX_CACHE_SIZE * 0.8f);
    private Lock mLock;
    private Condition mNotEmpty;
    private Condition mNotFull;
    private Condition mEmpty;
    /**
     * The current admission limit, either MAX_CACHE_SIZE or CORE_CACHE_SIZE.
     */
    private long mCacheSizeLimit;
    /**
     * The last item handed out. It is served again while it still covers the request, so one chunk
     * can be read in several readAt calls.
     */
    private BufferItem mTakeBufferItem = null;

    private Queue<BufferItem> mCacheQueue;

    public MemoryCacheManager() {
        mCacheSizeLimit = MAX_CACHE_SIZE;
        mCacheQueue = new LinkedList<>();
        mLock = new ReentrantLock();
        mNotEmpty = mLock.newCondition();
        mNotFull = mLock.newCondition();
        mEmpty = mLock.newCondition();
    }

    /**
     * Blocks until the consumer has drained the queue or close is called; an interrupt is logged
     * and the wait resumes.
     */
    public void waitForEmpty() {
        mLock.lock();
        try {
            while (!mStopped && mCacheQueue.size() > 0) {
                try {
                    mEmpty.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public BufferItem getBufferItem(String url, long offset) {
        mLock.lock();
        try {
            // An item carrying an exception sticks: every later call returns it until open or
            // close clears it.
            final boolean fromLast = mTakeBufferItem != null
                    && ((mTakeBufferItem.getException() != null)
                    || mTakeBufferItem.contains(url, offset));
            if (fromLast) {
                return mTakeBufferItem;
            }
            for (; !mStopped; ) {
                BufferItem item = mCacheQueue.poll();
                // Returns null at once when the queue is empty rather than waiting.
                if (item == null) return null;
                if (item.getException() != null) {
                    mTakeBufferItem = item;
                    return mTakeBufferItem;
                }
                // Every polled item is removed and its bytes released, whether it matches or not,
                // which is how stale chunks are thrown away after a seek.
                mCacheSize -= item.getLength();
                // Example with max 10,000,000 and core 8,000,000: after the total reaches
                // 10,000,000 the limit is 8,000,000, so the producer waits until the total drops
                // below 8,000,000, and at that point the limit is restored to the maximum.
                if (mCacheSize < CORE_CACHE_SIZE) {
                    mCacheSizeLimit = MAX_CACHE_SIZE;
                }
                if (mCacheQueue.size() == 0) {
                    mEmpty.signalAll();
                }
                if (mCacheSize < mCacheSizeLimit) {
                    mNotFull.signalAll();
                }
                // 命中
                if (item.contains(url, offset)) {
                    mTakeBufferItem = item;
                    return mTakeBufferItem;
                }
            }
        } finally {
            mLock.unlock();
        }
        return null;
    }

    public void putBufferItem(BufferItem item) {
        mLock.lock();
        try {
            // Error items skip the size limit, so they never block and are not counted in
            // mCacheSize.
            if (item.getException() != null) {
                mCacheQueue.offer(item);
                mNotEmpty.signalAll();
                return;
            }
            while (true) {
                if (mCacheSize >= mCacheSizeLimit) {
                    try {
                        mNotFull.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A producer woken by close returns without queuing its item.
                    if (mStopped) return;
                    continue;
                }
                mCacheSize += item.getLength();
                // The item that crosses the maximum is still queued, so the total can exceed the
                // maximum by up to one item.
                if (mCacheSize >= MAX_CACHE_SIZE) {
                    mCacheSizeLimit = CORE_CACHE_SIZE;
                }
                mCacheQueue.offer(item);
                mNotEmpty.signalAll();
                break;
            }
        } finally {
            mLock.unlock();
        }
    }

    public void open() {
        mLock.lock();
        try {
            mStopped = false;
            mTakeBufferItem = null;
        } finally {
            mLock.unlock();
        }
    }

    public void close() {
        mLock.lock();
        try {
            mStopped = true;
            mTakeBufferItem = null;
            mCacheQueue.clear();
            mCacheSize = 0;
            mCacheSizeLimit = MAX_CACHE_SIZE;

            mNotFull.signalAll();
            mNotEmpty.signalAll();
            mEmpty.signalAll();
        } finally {
            mLock.unlock();
        }
    }
}
