/*
 * Keeps its shared state in static fields: the application context, the configuration and the
 * singleton. getConfiguration returns null until getSingleInstance has run once. mCurUploadObject
 * is written by the caller's thread and by the worker, so it is volatile. clearCurrent only clears
 * it if it still holds the finishing object. Each listener callback is posted to the main thread,
 * so it runs after the worker has moved on. A failed file ends its whole object with one
 * onUploadError, and the files after it are not tried.
 */
package com.ximalaya.ting.android.upload;

import android.content.Context;

import com.google.gson.Gson;
import com.ximalaya.ting.android.upload.common.XmUploaderConstants;
import com.ximalaya.ting.android.upload.http.IProgressHandler;
import com.ximalaya.ting.android.upload.http.ResponseInfo;
import com.ximalaya.ting.android.upload.http.UploadClient;
import com.ximalaya.ting.android.upload.listener.IObjectUploadListener;
import com.ximalaya.ting.android.upload.model.IToUploadObject;
import com.ximalaya.ting.android.upload.model.MkFileResponse;
import com.ximalaya.ting.android.upload.model.UploadFileRecord;
import com.ximalaya.ting.android.upload.model.UploadItem;
import com.ximalaya.ting.android.upload.storage.Configuration;
import com.ximalaya.ting.android.upload.utils.AsyncRun;
import com.ximalaya.ting.android.upload.utils.StringMap;
import com.ximalaya.ting.android.upload.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the files of an IToUploadObject one after another, each in blocks: a token for the file
 * (which also names the upload host), one mkblk request per block (its MD5 checked against the
 * server's), then mkfile with the blocks' contexts and the file's MD5. After each block the record
 * is saved, so a stopped upload resumes at the first block the server does not hold. Uploads run
 * one at a time on a worker thread; listeners hear of them on the main thread.
 */
public final class ObjectUploadManager {
    /**
     * Static, so it is set once by the first getSingleInstance call and holds the application
     * context whenever there is one.
     */
    public static Context mContext;
    private static volatile Configuration sConfiguration;
    private static volatile ObjectUploadManager sInstance;

    private final List<IObjectUploadListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread makes queued uploads run strictly in the order upload() was called.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile IToUploadObject mCurUploadObject;
    private volatile IUpCancellationSignal mUpCancellationSignal;

    private ObjectUploadManager() {
    }

    /**
     * Locks on every call. The first call fixes the context and, if none is set yet, a default
     * configuration.
     */
    public static ObjectUploadManager getSingleInstance(Context context) {
        synchronized (ObjectUploadManager.class) {
            if (sInstance == null) {
                mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                sInstance = new ObjectUploadManager();
                // Keeps a configuration already present in the static field instead of replacing
                // it.
                if (sConfiguration == null) {
                    sConfiguration = new Configuration.Builder().build();
                }
            }
        }
        return sInstance;
    }

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    /**
     * Static, so it affects the whole process. A file already in progress keeps the configuration
     * uploadItem copied when it began.
     */
    public void setConfiguration(Configuration configuration) {
        sConfiguration = configuration;
    }

    /**
     * Read once per file in uploadItem, so a new signal takes effect from the next file.
     */
    public void setUpCancellationSignal(IUpCancellationSignal signal) {
        mUpCancellationSignal = signal;
    }

    public IToUploadObject getCurUploadObject() {
        return mCurUploadObject;
    }

    /**
     * Null and duplicate listeners are ignored, so no listener hears an event twice.
     */
    public void addUploadListener(IObjectUploadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * The copy-on-write list lets this run while a notification is iterating.
     */
    public void removeUploadListener(IObjectUploadListener listener) {
        mListeners.remove(listener);
    }

    /** Marks the object as the current upload and tells the listeners it starts. */
    public void onUploadStart(final IToUploadObject object) {
        mCurUploadObject = object;
        notifyListeners(new Event() {
            @Override
            public void send(IObjectUploadListener listener) {
                listener.onUploadStart(object);
            }
        });
    }

    /**
     * Queues the object on the worker thread and returns at once.
     */
    public void upload(final IToUploadObject object) {
        // Makes a queued object visible through getCurUploadObject before the worker picks it up,
        // unless another upload is already current.
        if (mCurUploadObject == null) {
            mCurUploadObject = object;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set again when the task really starts, because an earlier task may have cleared
                // or replaced the field.
                mCurUploadObject = object;
                uploadObject(object);
            }
        });
    }

    private void uploadObject(final IToUploadObject object) {
        List<UploadItem> items = object.getUploadItems();
        // A null or empty item list ends with an invalid-argument error before any network call.
        if (items == null || items.isEmpty()) {
            finishWithError(object, ResponseInfo.invalidArgument("nothing to upload", null));
            return;
        }
        for (final UploadItem item : items) {
            // The strategy decides per upload type whether a file URL or only an upload id marks
            // the item as done.
            boolean needUrl = sConfiguration.mNeedFileUrlStrategy.isNeedFileUrlType(item.getUploadType());
            // Skips items that already have their result, so running the same object again only
            // sends unfinished files.
            if (needUrl ? !StringUtils.isNullOrEmpty(item.getFileUrl()) : item.getUploadId() != 0) {
                continue;
            }
            ResponseInfo info;
            try {
                info = uploadItem(object, item, needUrl);
            } catch (IOException e) {
                info = ResponseInfo.fileError(e, null);
            }
            // The first failing item stops the object. Files already finished keep their results.
            if (!info.isOK()) {
                finishWithError(object, info);
                return;
            }
            notifyListeners(new Event() {
                @Override
                public void send(IObjectUploadListener listener) {
                    listener.onItemUploadFinish(object, item);
                }
            });
        }
        // Cleared before the finish event is posted, so a listener that starts a new upload does
        // not find this object still current.
        clearCurrent(object);
        notifyListeners(new Event() {
            @Override
            public void send(IObjectUploadListener listener) {
                listener.onUploadFinish(object);
            }
        });
    }

    /**
     * Returns a ResponseInfo for every expected failure instead of throwing. Only file I/O errors
     * propagate as IOException.
     */
    private ResponseInfo uploadItem(final IToUploadObject object, UploadItem item, boolean needUrl) throws IOException {
        // Copied once, so every block and the mkfile of this file use the same block size and
        // recorder even if the configuration is replaced meanwhile.
        Configuration configuration = sConfiguration;
        UploadClient client = configuration.mUploadClient;
        IUpCancellationSignal signal = mUpCancellationSignal;
        // A null path becomes an empty one, which is not a file and so fails the next check.
        File file = new File(item.getFilePath() == null ? "" : item.getFilePath());
        if (!file.isFile()) {
            return ResponseInfo.fileError(new IOException("file not found: " + item.getFilePath()), null);
        }
        final long fileSize = file.length();
        // An empty file is reported as a zero-size error and never sent.
        if (fileSize == 0) {
            return ResponseInfo.zeroSize(null);
        }
        if (client == null) {
            return ResponseInfo.invalidArgument("no http client configured", null);
        }
        // The record key comes from the item's upload key and the file.
        String recordKey = configuration.mKeyGenerator.gen(item.getUploadKey(), file);
        UploadFileRecord record = configuration.mRecorder.get(recordKey);
        // A saved record is reused only if the file's size and modification time and the block
        // size all match. Otherwise a new token is fetched and the file starts from its first
        // block.
        if (record == null || record.fileSize != fileSize || record.modifyTime != file.lastModified()
                || record.blockSize != configuration.mBlockSize) {
            ResponseInfo tokenInfo = post(client, XmUploaderConstants.getUploadTokenUrl(file.getName(), fileSize, item.getUploadType()),
                    null, 0, new StringMap(), null, fileSize, null, signal);
            if (!tokenInfo.isOK()) {
                return tokenInfo;
            }
            record = new UploadFileRecord();
            record.fileSize = fileSize;
            record.modifyTime = file.lastModified();
            record.blockSize = configuration.mBlockSize;
            // optString gives "" when the token response lacks a field.
            record.token = tokenInfo.response.optString("token");
            record.uploadHost = tokenInfo.response.optString("uploadHost");
        }
        object.setUploadHost(record.uploadHost);
        StringMap headers = new StringMap().put("Authorization", record.token);
        // Bytes of earlier files of the same object, so progress covers the whole object, not just
        // this file.
        final long before = object.getHadUploadedSize();
        // At least 1, so the percent division never divides by zero.
        final long total = Math.max(object.getTotalSize(), 1);
        // An array so the anonymous handler can update it. Starting at -1 makes the first progress
        // call always report.
        final int[] lastPercent = {-1};
        int blockSize = configuration.mBlockSize;
        // Rounds up. A 10,485,760-byte file in 4,194,304-byte blocks gives 3 blocks, the last one
        // 2,097,152 bytes long.
        int blockCount = (int) ((fileSize + blockSize - 1) / blockSize);
        // The buffer is reused for every block, so a file smaller than one block gets a buffer of
        // its own size.
        byte[] block = new byte[(int) Math.min(blockSize, fileSize)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Starts after the blocks whose contexts are already saved, which is how a resumed
            // upload skips finished blocks.
            for (int i = record.contexts.size(); i < blockCount; i++) {
                // Checked before each block. A cancel keeps the record, so the next run resumes
                // here.
                if (signal != null && signal.isCancelled()) {
                    return ResponseInfo.cancelled(record.token);
                }
                // The long cast keeps block index times block size from overflowing int on large
                // files.
                final long offset = (long) i * blockSize;
                int length = (int) Math.min(blockSize, fileSize - offset);
                // Seeks on every block, because a resumed upload begins in the middle of the file.
                in.seek(offset);
                in.readFully(block, 0, length);
                IProgressHandler progress = new IProgressHandler() {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // With nothing uploaded before, block 1 at offset 4,194,304 and 1,048,576
                        // bytes written of 10,485,760 total gives 50. It is capped at 100.
                        final int percent = (int) Math.min(100, (before + offset + bytesWritten) * 100 / total);
                        // Posts only when the whole percent changes, which limits the number of
                        // main-thread messages.
                        if (percent != lastPercent[0]) {
                            lastPercent[0] = percent;
                            notifyListeners(new Event() {
                                @Override
                                public void send(IObjectUploadListener listener) {
                                    listener.onUploadProgress(object, percent);
                                }
                            });
                        }
                    }
                };
                // The block's byte length is appended to the mkblk URL.
                ResponseInfo blockInfo = post(client, XmUploaderConstants.getMkBlockUrl(record.uploadHost) + length,
                        block, length, headers, record.token, fileSize, progress, signal);
                if (!blockInfo.isOK()) {
                    if (blockInfo.statusCode == ResponseInfo.REQUEST_TOKEN_INVALIDE) {
                        // the server no longer knows this token: the next try starts with a new one
                        configuration.mRecorder.del(recordKey);
                    }
                    return blockInfo;
                }
                // Hashes only the length bytes sent, because the buffer may still hold the tail of
                // a longer earlier block.
                if (!StringUtils.md5Hex(java.util.Arrays.copyOf(block, length)).equals(blockInfo.response.optString("md5"))) {
                    return ResponseInfo.getMd5ErrorInfo();
                }
                // Saved after every block, so each block is sent at most once across restarts.
                record.contexts.add(blockInfo.response.optString("ctx"));
                configuration.mRecorder.set(recordKey, record);
            }
        }
        String name = file.getName();
        // Takes the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives
        // "".
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        // Contexts are joined in block order, the order they were added.
        byte[] body = String.join(",", record.contexts).getBytes(StandardCharsets.UTF_8);
        // The MD5 of the whole file is sent along, so the server can check the joined result.
        StringMap fileHeaders = new StringMap().put("Authorization", record.token)
                .put(UploadClient.ContentTypeHeader, "text/plain").put("X-File-MD5", StringUtils.md5Hex(file));
        ResponseInfo fileInfo = post(client, XmUploaderConstants.getMakeNoVideoFileUrl(record.uploadHost, fileSize, extension),
                body, body.length, fileHeaders, record.token, fileSize, null, signal);
        if (!fileInfo.isOK()) {
            if (fileInfo.statusCode == ResponseInfo.REQUEST_SUCCESS) {
                // the server no longer joins these blocks: start this file over next time
                configuration.mRecorder.del(recordKey);
            }
            return fileInfo;
        }
        // A finished file's record is deleted, so uploading it again starts fresh with a new
        // token.
        configuration.mRecorder.del(recordKey);
        // Gson maps the mkfile JSON into MkFileResponse, which supplies the URL, upload id and
        // duration stored below.
        MkFileResponse made = new Gson().fromJson(fileInfo.response.toString(), MkFileResponse.class);
        fileInfo.setMkFileResponse(made);
        fileInfo.isMakeFile = true;
        object.setUploadResponse(fileInfo.response);
        // The file URL is stored only for types the strategy marked as needing one. Otherwise only
        // the upload id and duration are stored.
        if (needUrl) {
            object.setFileUploadUrl(item.getUploadKey(), made.fileUrl, made.uploadId, made.duration);
        } else {
            object.setFileUploadId(item.getUploadKey(), made.uploadId, made.duration);
        }
        return fileInfo;
    }

    /** One request, tried again up to the configured count while its failure allows a retry. */
    private ResponseInfo post(UploadClient client, String url, byte[] data, int size, StringMap headers, String token,
                              long totalSize, IProgressHandler progress, IUpCancellationSignal signal) {
        // One first try, then up to mRetryMaxTime more while needRetry allows. With 3 retries, at
        // most 4 requests are made.
        ResponseInfo info = client.syncPost(url, data, 0, size, headers, token, totalSize, progress, signal);
        for (int retry = 0; retry < sConfiguration.mRetryMaxTime && info.needRetry(); retry++) {
            info.retryCount = retry + 1;
            info = client.syncPost(url, data, 0, size, headers, token, totalSize, progress, signal);
        }
        return info;
    }

    private void finishWithError(final IToUploadObject object, ResponseInfo info) {
        clearCurrent(object);
        // If the HTTP status was a success but the body was not OK, the body's ret code is
        // reported instead of the status.
        final int code = info.statusCode == ResponseInfo.REQUEST_SUCCESS ? info.ret : info.statusCode;
        final String message = info.error;
        notifyListeners(new Event() {
            @Override
            public void send(IObjectUploadListener listener) {
                listener.onUploadError(object, code, message);
            }
        });
    }

    /**
     * Clears only if the field still holds this object, so a newer current upload is kept.
     */
    private void clearCurrent(IToUploadObject object) {
        if (mCurUploadObject == object) {
            mCurUploadObject = null;
        }
    }

    private void notifyListeners(final Event event) {
        // Listeners always run on the main thread, after the worker has moved on.
        AsyncRun.runInMain(new Runnable() {
            @Override
            public void run() {
                for (IObjectUploadListener listener : mListeners) {
                    event.send(listener);
                }
            }
        });
    }

    private interface Event {
        void send(IObjectUploadListener listener);
    }
}
