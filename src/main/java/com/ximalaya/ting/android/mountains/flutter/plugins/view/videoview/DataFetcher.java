/*
 * Streams one video resource over HTTP on a background thread, starting at a byte offset. Each
 * chunk goes into the memory cache as a BufferItem, optionally into a disk cache, and, for
 * playlist and segment links, into an M3u8Manager. start stops and joins any earlier thread,
 * records the link and offset, then launches a thread that runs run. run first serves bytes
 * already on disk, then reconnects with a Range header from the current offset until end of
 * stream, a stop, or a failure. The fetch thread blocks on two conditions of one lock: permission
 * to use mobile data, and a refreshed link after a 403. onAllowMobileNetwork, updateUrl, start and
 * release signal these conditions.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sina.util.dnscache.DNSCache;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.FileUtils;
import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.NetworkUtils;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

public class DataFetcher implements VideoDataSource.OnAllowMobileNetworkListener, VideoDataSource.UpdateUrlListener, Runnable {

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    public static final int SOCKET_TIME_OUT = 20000;

    private String mUrl;
    /**
     * Offset of the next byte to emit. It advances after every chunk from the network or the disk,
     * and a Content-Range reply can overwrite it.
     */
    private long mStart = -1;
    /**
     * Total length of the resource. It stays -1 until the disk cache or a Content-Range header
     * supplies it.
     */
    private long mSize = -1;
    /**
     * Accumulators for the speed sample. They are reset once 800 ms of read time has been
     * gathered.
     */
    private long mNetReadLength;
    private long mNetReadTime;

    /**
     * Bytes per millisecond. For example, 80000 bytes read in 800 ms gives 100.0.
     */
    private volatile double mNetSpeed;

    private boolean mIsDiskCacheEnable;
    private DiskCacheManager mDiskCacheManager = new DiskCacheManager();
    private M3u8Manager mM3u8Manager;

    /**
     * Set by release and consumed in run's finally block. It makes run drop the M3u8Manager
     * instead of parsing it.
     */
    private volatile boolean mReleased;
    private volatile boolean mStopped;
    /**
     * Bytes made available since the current run began, counting network chunks plus the disk
     * cache's reported availability. It is reset to 0 at the start of each run.
     */
    private volatile long mAvailableSize;

    private Lock mLock = new ReentrantLock();
    private Condition mNotMobileNetwork = mLock.newCondition();
    private Condition mUpdateUrl = mLock.newCondition();
    private Thread mThread;

    private MemoryCacheManager mMemoryCacheManager;

    private volatile boolean mIsNeedPause;
    /**
     * Monitor that checkIfNeedPause waits on while mIsNeedPause is true.
     */
    private Object mPauseLock = new byte[1];

    public DataFetcher(MemoryCacheManager manager) {
        mMemoryCacheManager = manager;
    }

    /**
     * Waits through DataFetcherManager for this link before doing anything else. The previous
     * thread is then stopped and joined, so this instance never has two fetch threads.
     */
    public void start(String url, long start) {
        DataFetcherManager.getSingleInstance().waitForDataFetcher(url);

        if (mMemoryCacheManager != null) {
            mMemoryCacheManager.close();
        }

        // mStopped must be set before wakeWaiting, so an old thread that returns from await sees
        // the stop and exits.
        mStopped = true;
        wakeWaiting();
        if (mThread != null && mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        VideoDataSource.getInstance().addOnAllowMobileNetworkListener(this);

        mUrl = url;
        mStart = start;
        // The flag is cleared only after the old thread has ended; clearing it earlier would let
        // that thread keep fetching.
        mStopped = false;

        if (mMemoryCacheManager != null) {
            mMemoryCacheManager.open();
        }

        // The new thread is started before registration, so the manager always sees a running
        // fetcher.
        mThread = new Thread(this, "Video DataFetcher");
        mThread.start();

        DataFetcherManager.getSingleInstance().registerDataFetcher(url, this);
    }

    /**
     * Blocks the caller until the current fetch thread ends. It returns at once if no thread is
     * running.
     */
    public void join() {
        if (mThread != null && mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Blocks here, before any I/O, while a pause is requested.
        checkIfNeedPause();

        try {
            // The checks are substring matches. A playlist link creates or reuses the manager. A
            // segment link is tracked only if a manager survives from an earlier playlist. Any
            // other link drops the manager.
            if (this.mUrl.contains(".m3u8")) {
                if (mM3u8Manager == null) {
                    mM3u8Manager = new M3u8Manager();
                }
                mM3u8Manager.m3u8(mUrl);
            } else if (this.mUrl.contains(".ts")) {
                if (mM3u8Manager != null) {
                    mM3u8Manager.ts(mUrl);
                }
            } else {
                mM3u8Manager = null;
            }

            mAvailableSize = 0;
            // Whether the disk cache is used is decided per link from the configuration, on every
            // run.
            this.mIsDiskCacheEnable = VideoDataSource.getInstance().getConfig().isDiskCacheEnable(mUrl);

            if (mIsDiskCacheEnable) {
                mDiskCacheManager.open(this.mUrl);

                // A size already recorded on disk lets a fully cached resource finish without
                // touching the network.
                this.mSize = mDiskCacheManager.getVideoSize();
                if (mM3u8Manager != null) {
                    mM3u8Manager.setTsLength(mSize);
                }
            }

            // Pushes any cached bytes at mStart and advances mStart past them before the first
            // request.
            readFromDiskCache();

            // Ends when the cache covered everything. For example, with mSize 5000 and all bytes
            // on disk, mStart reaches 5000 and no connection is made.
            if (this.mStart > 0 && this.mStart == this.mSize) {
                return;
            }

            // lastRequestTime starts at 0, so the first transient failure never sleeps.
            int retryCount = 0;
            long lastRequestTime = 0;

            while (!mStopped) {
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                try {
                    if (this.mStopped) {
                        return;
                    }

                    // connect may move mStart to the start reported in Content-Range.
                    connection = connect();
                    inputStream = connection.getInputStream();

                    while (true) {
                        if (this.mStopped) {
                            return;
                        }

                        // Checked before every read, so a switch to mobile data pauses the
                        // download mid-stream.
                        waitNotMobileNetwork();
                        if (this.mStopped) {
                            return;
                        }

                        long startTime = System.currentTimeMillis();
                        // A new buffer is allocated for each read, sized to one memory-cache item.
                        byte[] buffer = new byte[MemoryCacheManager.ITEM_SIZE];
                        int length = inputStream.read(buffer, 0, buffer.length);
                        if (length == -1) {
                            return;
                        }

                        mNetReadLength += length;
                        long endTime = System.currentTimeMillis();
                        mNetReadTime += (endTime - startTime);

                        // Speed is sampled only after at least 800 ms of read time. Short bursts
                        // are accumulated rather than reported.
                        if (mNetReadTime >= 800) {
                            mNetSpeed = mNetReadLength / (double) mNetReadTime;

                            mNetReadLength = 0;
                            mNetReadTime = 0;
                        }

                        // Playlist bytes are appended for later parsing, while segment bytes are
                        // only counted toward the buffered length.
                        if (mM3u8Manager != null) {
                            if (mM3u8Manager.getCurrentState() == M3u8Manager.STATE_M3U8) {
                                mM3u8Manager.append(buffer, length);
                            } else if (mM3u8Manager.getCurrentState() == M3u8Manager.STATE_TS) {
                                mM3u8Manager.plusBufferLength(length);
                            }
                        }

                        mAvailableSize += length;
                        if (mIsDiskCacheEnable) {
                            mDiskCacheManager.write(buffer, mStart, length);
                        }
                        if (mMemoryCacheManager != null) {
                            // Each item is tagged with the link and the offset of its first byte.
                            BufferItem item = new BufferItem(this.mUrl, this.mStart);
                            item.write(buffer, length);
                            mMemoryCacheManager.putBufferItem(item);
                        }

                        this.mStart += length;
                        // After advancing, the disk cache is checked at the new offset. If it had
                        // data, mStart has jumped past it and the open stream no longer matches
                        // the offset.
                        boolean written = readFromDiskCache();

                        if (written) {
                            if (this.mStart > 0 && this.mStart == this.mSize) {
                                return;
                            }
                            // the disk cache moved the read position, so reconnect from the new offset
                            break;
                        }
                    }
                } catch (SocketException | SocketTimeoutException | SSLException | UnknownHostException e) {
                    // Transient network errors are retried. The failure that occurs when
                    // retryCount is already 10 (the eleventh in a row) posts an error item and
                    // ends the fetch.
                    if (retryCount == 10) {
                        if (mMemoryCacheManager != null) {
                            BufferItem item = new BufferItem(e);
                            mMemoryCacheManager.putBufferItem(item);
                        }
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    // Consecutive failures less than a second apart are spaced out by a one-second
                    // sleep.
                    if (currentTime - lastRequestTime < 1000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    retryCount ++;
                    lastRequestTime = currentTime;
                } catch (IOException e) {
                    if (mMemoryCacheManager != null) {
                        BufferItem item = new BufferItem(e);
                        mMemoryCacheManager.putBufferItem(item);
                    }
                    return;
                } catch (XimalayaException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every pass, including the break that reconnects from a new offset.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    FileUtils.close(inputStream);
                }
            }
        } finally {
            if (mIsDiskCacheEnable) {
                mDiskCacheManager.close();
            }
            // A released fetcher drops its manager and clears the flag for the next start.
            // Otherwise the playlist is parsed only once it has been downloaded completely.
            if (mReleased) {
                mM3u8Manager = null;
                mReleased = false;
            } else if (mM3u8Manager != null) {
                if (mStart > 0 && mStart == mSize) {
                    mM3u8Manager.parse();
                }
            }
        }
    }

    private void checkIfNeedPause() {
        // The loop rechecks the flag after every wake-up, so the thread resumes only when the
        // pause has really ended.
        while (mIsNeedPause) {
            synchronized (mPauseLock) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once when mobile data is allowed or the device is not on a mobile network.
     * Otherwise it waits for the memory cache to drain, asks for permission, and blocks until
     * onAllowMobileNetwork(true), start or release signals, then rechecks.
     */
    private void waitNotMobileNetwork() {
        // The condition is rechecked after every wake-up, because the permission or the network
        // type may have changed meanwhile.
        while (!VideoDataSource.getInstance().isAllowMobileNetwork()) {
            if (NetworkUtils.isMobileNetwork()) {
                // Buffered data is allowed to drain before permission is requested, so playback
                // continues until the memory cache is empty.
                if (mMemoryCacheManager != null) {
                    mMemoryCacheManager.waitForEmpty();
                }

                if (mStopped) {
                    return;
                }

                // The waiting thread is woken by onAllowMobileNetwork(true) or by wakeWaiting.
                VideoDataSource.getInstance().requestAllowMobileNetwork();

                mLock.lock();
                try {
                    mNotMobileNetwork.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mLock.unlock();
                }

                if (mStopped) {
                    return;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns true only if at least one chunk was pushed from disk. The reported availability is
     * added to mAvailableSize once, and then chunks are read at mStart until the cache returns 0
     * or the fetch is stopped.
     */
    private boolean readFromDiskCache() {
        if (!mIsDiskCacheEnable) {
            return false;
        }

        boolean ret = false;
        // A value of 0 means nothing is cached at the current offset, so the network path is kept.
        long available = mDiskCacheManager.getAvailableSize(mStart);
        if (available == 0) {
            return false;
        }

        mAvailableSize += available;

        while (!mStopped) {
            byte[] data = new byte[MemoryCacheManager.ITEM_SIZE];
            int length = mDiskCacheManager.read(data, mStart);
            if (length == 0) {
                return ret;
            }

            // Cached segment bytes are not counted here. Only playlist content is appended.
            if (mM3u8Manager != null) {
                if (mM3u8Manager.getCurrentState() == M3u8Manager.STATE_M3U8) {
                    mM3u8Manager.append(data, length);
                }
            }

            if (mMemoryCacheManager != null) {
                BufferItem item = new BufferItem(this.mUrl, this.mStart);
                item.write(data, length);
                mMemoryCacheManager.putBufferItem(item);
            }

            mStart += length;
            ret = true;
        }

        return ret;
    }

    //查询出有效的域名获取ip，通过http请求
    private HttpURLConnection connect() throws IOException, XimalayaException {
        // Each row is used as {link to open, value for the Host header}. With no rows, the
        // original link is tried once with no Host override.
        String[][] availableHost = DNSCache.getInstance().getDomainServerIp(this.mUrl);
        if (availableHost == null || availableHost.length == 0) {
            availableHost = new String[][]{{this.mUrl, null}};
        }
        return getHttpURLConnection(availableHost);
    }

    @NonNull
    private HttpURLConnection getHttpURLConnection(String[][] availableHost) throws IOException, XimalayaException {
        int length;
        HttpURLConnection connection = null;
        if (availableHost == null || availableHost.length == 0) {
            return connection;
        }
        length = availableHost.length;

        //然后遍历列表获取http请求连接
        for (int i = 0; i < availableHost.length; i++) {
            try {
                int responseCode;
                //get连接
                connection = (HttpURLConnection) new URL(availableHost[i][0]).openConnection();
                connection.setConnectTimeout(SOCKET_TIME_OUT);
                connection.setReadTimeout(SOCKET_TIME_OUT);
                connection.setUseCaches(true);

                // When the link points at an IP address, the Host header carries the original
                // domain.
                if (availableHost[i][1] != null) {
                    connection.setRequestProperty("Host", availableHost[i][1]);
                    connection.setRequestProperty("httpdnsType", "ip");
                } else {
                    connection.setRequestProperty("httpdnsType", "domain");
                }
                //获取ua
                connection.setRequestProperty("User-Agent", getUserAgent());
                // The range is open-ended from the current offset. For example, mStart 1048576
                // sends "bytes=1048576-".
                connection.setRequestProperty("RANGE", "bytes=" + this.mStart + "-");
                responseCode = connection.getResponseCode();
                // On 403 the thread blocks until updateUrl, start or release signals. The listener
                // is registered and tokenExpired is called while holding mLock, so a signal sent
                // from another thread waits for the lock and cannot arrive before await. After
                // waking, the 403 still falls to the status check below.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    this.mLock.lock();
                    try {
                        VideoDataSource.getInstance().addUpdateUrlListener(this);
                        VideoDataSource.getInstance().tokenExpired();
                        this.mUpdateUrl.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        this.mLock.unlock();
                    }
                }

                // A failing candidate is disconnected unless it is the last one. After the last
                // candidate, the loop ends and that connection is returned.
                if (responseCode < 200 || responseCode >= 400) {
                    if (i < length - 1) {
                        connection.disconnect();
                    }
                    continue;
                }

                // For "bytes 1000-4999/5000", mSize becomes 5000, the range text becomes
                // "1000-4999", and mStart becomes 1000. This keeps the offset in line with the
                // bytes actually sent.
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange != null) {
                    int pos = contentRange.lastIndexOf('/');
                    this.mSize = Long.parseLong(contentRange.substring(pos + 1));
                    if (this.mM3u8Manager != null) {
                        this.mM3u8Manager.setTsLength(this.mSize);
                    }

                    if (mIsDiskCacheEnable) {
                        this.mDiskCacheManager.setVideoSize(this.mSize);
                    }

                    String range = contentRange.substring(0, pos);
                    pos = range.indexOf(' ');
                    if (pos >= 0) {
                        range = range.substring(pos + 1);
                    }

                    pos = range.indexOf('-');
                    // pos > 0 requires a non-empty start value, so a form such as "-500" leaves
                    // mStart unchanged.
                    if (pos > 0) {
                        try {
                            this.mStart = Long.parseLong(range.substring(0, pos));
                        } catch (NumberFormatException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                return connection;
            } catch (Exception e1) {
                e1.printStackTrace();
                // The failed IP is reported to the DNS cache so that later lookups can avoid it.
                DNSCache.getInstance().setBadIp(availableHost[i][1], availableHost[i][0], this.mUrl);
                // Earlier candidates are always disconnected. On the last candidate, the
                // connection is disconnected only for an IOException, which is then rethrown.
                if (connection != null && (i < length - 1 || e1 instanceof IOException)) {
                    connection.disconnect();
                }

                // 最后一次还是失败，抛异常
                if ((i == (length - 1)) && e1 instanceof IOException) {
                    throw e1;
                }
            }
        }
        return connection;
    }

    /**
     * Unregisters both listeners and stops the thread without joining it. mReleased tells run's
     * finally block to drop the M3u8Manager.
     */
    public void release() {
        VideoDataSource.getInstance().removeOnAllowMobileNetworkListener(this);
        VideoDataSource.getInstance().removeUpdateUrlListener(this);

        mReleased = true;
        mStopped = true;

        if (mMemoryCacheManager != null) {
            mMemoryCacheManager.close();
        }

        wakeWaiting();
    }

    /**
     * Wakes a fetch thread waiting for mobile data to be allowed or for a new link.
     */
    private void wakeWaiting() {
        mLock.lock();
        try {
            mNotMobileNetwork.signalAll();
            mUpdateUrl.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Stops without waking waiters or unregistering listeners. The thread notices at its next stop
     * check.
     */
    public void close() {
        if (mMemoryCacheManager != null) {
            mMemoryCacheManager.close();
        }

        mStopped = true;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * Playlist progress comes from the manager. Otherwise, for example, mStart 2000,
     * mAvailableSize 500 and mSize 5000 give (2500*100)/5000 = 50.
     */
    public int getBufferPercentage() {
        if (mM3u8Manager != null) {
            return mM3u8Manager.getBufferPercentage();
        }

        long result = mStart + mAvailableSize;
        return (int) (result * 100 / mSize);
    }

    /**
     * Read-and-reset. Each call returns the latest sample and clears it, so a call with no new
     * sample since the previous one returns 0.
     */
    public double getNetSpeed() {
        double ret = mNetSpeed;
        mNetSpeed = 0f;
        return ret;
    }

    @Override
    public void onAllowMobileNetwork(boolean allow) {
        if (allow) {
            mLock.lock();
            try {
                mNotMobileNetwork.signalAll();
            } finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public void updateUrl(String url) {
        VideoDataSource.getInstance().removeUpdateUrlListener(this);

        mLock.lock();
        try {
            mUpdateUrl.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Builds "qf_" + version + "(" + URL-encoded model + ",Android" + SDK level + ")". For
     * example, version 1.2.3, model "ABC 1" and SDK 30 give "qf_1.2.3(ABC+1,Android30)".
     */
    public String getUserAgent() throws XimalayaException {
        StringBuilder builder = new StringBuilder();
        builder.append("qf_");
        builder.append(getVersionName());
        builder.append("(");
        try {
            builder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // ignored
        }

        builder.append(",").append("Android" + Build.VERSION.SDK_INT).append(")");

        return builder.toString();
    }

    public String getVersionName() throws XimalayaException {
        String ver = null;
        try {
            ver = MainApplication.getInstance()
                    .getPackageManager()
                    .getPackageInfo(
                            MainApplication.getInstance().getPackageName(),
                            0).versionName;
            if (!TextUtils.isEmpty(ver)) {
                String[] arr = ver.split("\\.");
                if (arr != null && arr.length > 3) {
                    StringBuilder build = null;
                    for (int i =0; i < 3; i++) {
                        if (build == null) {
                            build = new StringBuilder();
                            build.append(arr[i]);
                        } else {
                            build.append(".");
                            build.append(arr[i]);
                        }
                    }

                    if (build != null) {
                        ver = build.toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new XimalayaException(600, "getVersionNameError");
        }
        if(TextUtils.isEmpty(ver)){
            throw new XimalayaException(600, "getVersionNameError");
        }
        return ver;
    }
}
