/*
 * Fetches a bundle over HTTP into a uniquely named temporary file, then, in a second call,
 * installs that file once its MD5 matches the bundle's expected value. The streaming download
 * reads the body in 4 KB chunks, reports progress to an optional listener and returns the temp
 * file, deleting it on any failure or thread interrupt. The installing download takes that file
 * back and removes the old files first: a base bundle is copied to its file path, any other bundle
 * is unzipped into its base directory. Callers run the streaming download first and pass its
 * result to the installing one.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.content.Context;
import android.os.SystemClock;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.FileUtils2;
import com.ximalaya.reactnative.utils.Logger2;
import com.ximalaya.reactnative.utils.Md5Utils;
import com.ximalaya.reactnative.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * bundle下载  
 * <p>
 * Puts a fetched bundle file in its place once its md5 matches the config: a base bundle is the
 * script itself, a business bundle a zip unpacked into its version directory.
 */
public class BundleDownloader {
    /**
     * 下载进度监听
     */
    public interface ProgressListener {
        /**
         * 下载进度变化
         *
         * @param percent
         *          下载百分比，总长度未知时按 1M 估算
         * @param speed
         *          下载速度（字节/秒），下载完成时为0
         * @param contentLength
         *          本次请求的文件总长度
         */
        void onProgress(int percent, long speed, long contentLength);
    }

    /**
     * Resolved once when the class loads, so ReactNativeEnvironment must already hold the
     * application by then.
     */
    private static final String tmpDir = ReactNativeEnvironment.getApplication().getFileStreamPath("tmp").getAbsolutePath();

    private File downloadDir;
    private Context context;

    /**
     * Only this constructor sets downloadDir, which the streaming download writes into.
     */
    public BundleDownloader() {
        downloadDir = new File(tmpDir);
    }

    public BundleDownloader(Context context) {
        this.context = context;
    }

    /**
     * bundle下载，包含进度回调
     *
     * @param bundle
     *           需要下载的bundle信息
     * @param listener
     *           下载进度回调
     * @return
     *           下载文件
     * @throws Exception
     *           下载失败或被中断时抛出
     */
    public File download(Bundle2 bundle, ProgressListener listener) throws Exception {
        boolean success = false;
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        final Random random = new Random();
        // nextInt(61440) + 4096 lies in 4096..65535, so the hex suffix always has four digits,
        // 1000 to ffff, and two downloads of one version seldom share a file.
        final String suffix = Integer.toHexString(random.nextInt(61440) + 4096);
        File tmp = new File(downloadDir, bundle.getVersion() + "." + suffix);
        if (!tmp.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            tmp.getParentFile().mkdirs();
        }

        try {
            URL httpUrl = new URL(bundle.getUrl());
            String host = httpUrl.getHost();
            connection = (HttpURLConnection) new URL(bundle.getUrl()).openConnection();
            // Make sure the server doesn't rewrite the content encoding
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Set the host
            connection.setRequestProperty("Host", host);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A failure here is only printed, so it never stops the download.
            try {
                connection.getRequestProperties();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            connection.connect();
            //Get the input stream
            input = connection.getInputStream();
            //Get the content size that may be -1
            int contentLength = connection.getContentLength();
            // With the 1 MB guess, a 2 MB body reports percents up to 200 before the final 100.
            if (contentLength == -1) contentLength = 1024 * 1024; // assume 1M if -1 is returned
            //Prepare the output stream
            output = new FileOutputStream(tmp);

            byte buffer[] = new byte[4096];
            int bytes;
            float total = 0;
            long start = SystemClock.elapsedRealtime();
            // The interrupt flag is checked before each read, so a cancel takes effect within one
            // chunk; a read blocked on the network can wait up to the 15 s read timeout.
            while ((!Thread.currentThread().isInterrupted()) &&
                    ((bytes = input.read(buffer, 0, buffer.length)) != -1)) {
                //Write downloaded to filesystem
                output.write(buffer, 0, bytes);
                total += bytes;
                if (listener != null) {
                    long duration = SystemClock.elapsedRealtime() - start;
                    int percent = (int) (total / contentLength * 100.0f);
                    // Bytes per millisecond are truncated before scaling: 10000 bytes in 3 ms
                    // gives 3333 * 1000 = 3333000 bytes/s.
                    long speed = duration > 0 ? (long) (total / duration) * 1000 : 0;
                    listener.onProgress(percent, speed, contentLength);
                }
            }

            // The interrupt reaches the catch below like any other error, so it is logged,
            // rethrown and the temp file is deleted.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            } else {
                if (listener != null) {
                    listener.onProgress(100, 0, contentLength);
                }
                success = true;
                Logger2.info("[down] download success: " + bundle.getBundleName() + " from " + bundle.getUrl());
                // The returned file stays on disk; nothing here deletes it after a success.
                return tmp;
            }
        } catch (Exception e) {
            Logger2.error("[down] fail to download: " + bundle.getBundleName() + " from " + bundle.getUrl(), e);
            throw e;
        } finally {
            // Return the resources
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // success is set only just before the return, so every thrown path, interrupts
            // included, removes the partial file.
            if (!success) {
                //Delete downloaded and temporary file if anything fails
                FileUtils2.delete(tmp);
            }
        }
    }

    /**
     * Returns false without touching the installed files when the MD5 cannot be computed or
     * differs, ignoring case, from the bundle's.
     */
    public boolean download(File file, Bundle2 bundle) throws IOException {
        String md5 = Md5Utils.md5(file);
        if (md5 == null || !md5.equalsIgnoreCase(bundle.getMd5())) {
            Logger2.error("[install] md5 mismatch for " + bundle.getBundleName() + ": " + md5);
            return false;
        }
        // The old directory is deleted before writing, so a failure midway leaves the bundle
        // without files rather than with a mix of versions.
        if (bundle instanceof BaseBundle2) {
            File target = new File(bundle.getFilePath());
            FileUtils2.delete(target.getParentFile());
            target.getParentFile().mkdirs();
            copy(file, target);
        } else {
            File dir = new File(bundle.getBaseDir());
            FileUtils2.delete(dir);
            dir.mkdirs();
            ZipUtils.unzip(file.getAbsolutePath(), dir.getAbsolutePath());
        }
        // The result is the bundle's own check of its installed files, not of this copy or unzip
        // step.
        return bundle.isAvailable();
    }

    /**
     * Overwrites the target; try-with-resources closes both streams even when a read or write
     * throws.
     */
    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
