/*
 * Coordinates uploads of recorded audio entries through the upload library's ObjectUploadManager,
 * using one static instance. uploadFile queues an entry in recordUploadList and raises the
 * uploading flag. updateTask then clears the stop flag, attaches the AlbumUploadListener and
 * starts the upload. This class is the listener's status callback: uploadStart and uploadFinish
 * fan out to the callbacks registered with addUploadStatusCallback, and on finish the queue is
 * emptied and the flag lowered. stopUpload cancels through the mIsStop flag that the cancellation
 * signal reports.
 */
package com.ximalaya.ting.android.mountains.utils.upload;

import android.content.Context;
import android.os.Build;

import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordEntry;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioSqlHelper;
import com.ximalaya.ting.android.mountains.service.http.HttpUtil;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.upload.IUpCancellationSignal;
import com.ximalaya.ting.android.upload.ObjectUploadManager;
import com.ximalaya.ting.android.upload.collect.ILocationFetcher;
import com.ximalaya.ting.android.upload.common.XmUploaderConstants;
import com.ximalaya.ting.android.upload.http.UploadClient;
import com.ximalaya.ting.android.upload.model.IToUploadObject;
import com.ximalaya.ting.android.upload.storage.Configuration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;

public class AlbumObjectUploaderManager implements AlbumUploadListener.UploadStatusCallback {
    private static AlbumObjectUploaderManager instance;
    private final Context context;
    private AlbumUploadListener albumUploadListener;
    private ObjectUploadManager objectUploadManager;
    //上传列表
    private volatile List<AudioRecordEntry> recordUploadList = new CopyOnWriteArrayList<>();

    private List<AlbumUploadListener.UploadStatusCallback> uploadCallbacks = new ArrayList<>();

    /**
     * Raised when uploadFile queues an entry and lowered in uploadFinish; stopUpload does not
     * touch it directly.
     */
    private volatile AtomicBoolean isUploadingFlag = new AtomicBoolean(false);

    private volatile boolean mIsStop = false;//中止上传标志位

    /**
     * Adds the app's cookie, accept and user-agent headers to requests built by the upload client.
     */
    static class DefaultHeader implements UploadClient.IHeaderAdder {

        private static DefaultHeader instance = new DefaultHeader();

        public static DefaultHeader getInstance() {
            return instance;
        }

        @Override
        public Request.Builder addHeader(Request.Builder builder) throws Exception {
            builder.header("Cookie", HttpUtil.getDefaultCookie())
                    .header("Cookie2", "$version=1")
                    .header("Accept", "*/*")
                    .header("user-agent", getUserAgent());
            return builder;
        }

        /**
         * Builds, for example, "ting_V(AB+1,Android30)" for version name V, model "AB 1" and SDK
         * 30. URLEncoder turns the space into '+', and an encoding failure just leaves the model
         * out.
         */
        public String getUserAgent() {
            StringBuilder sb = new StringBuilder();
            sb.append("ting_");
            sb.append(DeviceUtil.getVersionName());
            sb.append("(");
            try {
                sb.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            } catch (UnsupportedEncodingException e) {

            }
            sb.append(",");
            sb.append("Android" + Build.VERSION.SDK_INT).append(")");
            return sb.toString();
        }
    }

    /**
     * Polled by the upload library; it reports true from stopUpload until the next updateTask
     * resets mIsStop.
     */
    private IUpCancellationSignal mIUpCancellationSignal = new IUpCancellationSignal() {
        @Override
        public boolean isCancelled() {
            return mIsStop;
        }
    };



    /**
     * Public, so callers can bypass getInstance and get a separate instance with its own listener
     * and queue.
     */
    public AlbumObjectUploaderManager(Context context) {
        this.context = context;
        albumUploadListener = new AlbumUploadListener();
        albumUploadListener.setUploadStatusCallback(this);
    }


    public static AlbumObjectUploaderManager getInstance(Context context) {
        // Sets the uploader environment on every call, before the lock. The context from the first
        // call is kept for the instance's lifetime, and later ones are ignored.
        XmUploaderConstants.setmEnvironmentId((Environment.isTest())?XmUploaderConstants.ENVIRONMENT_TEST:XmUploaderConstants.ENVIRONMENT_ON_LINE);
        synchronized (AlbumObjectUploaderManager.class) {
            if (instance == null) {
                instance = new AlbumObjectUploaderManager(context);
            }
        }
        return instance;
    }

    private ObjectUploadManager getObjectUploadManager() {
        if (objectUploadManager == null) {
            objectUploadManager = ObjectUploadManager.getSingleInstance(context);
            Configuration config = ObjectUploadManager.getConfiguration();
            // A configuration that already holds both a header adder and an upload client is left
            // as is. Otherwise it is replaced with one using DefaultHeader, an empty location and
            // the client from BaseCall.
            if (config.mHeaderAdder == null || config.mUploadClient == null) {
                objectUploadManager.setConfiguration(
                        new Configuration.Builder()
                                .headerAdder(DefaultHeader.getInstance())
                                .locationFetcher(new ILocationFetcher() {
                                    @Override
                                    public String getLocation() {
                                        return "";
                                    }
                                })
                                .okHttpClient(BaseCall.getInstanse().getOkHttpClient(null))
                                .build());

            }


        }
        return objectUploadManager;
    }

    public AlbumUploadListener getAlbumUploadListener() {
        return albumUploadListener;
    }

    public <T extends IToUploadObject> AlbumObjectUploaderManager updateTask(T item) {
        ObjectUploadManager objectUploadManager = getObjectUploadManager();
        // Cleared before starting, so a stop requested for an earlier upload does not cancel this
        // one.
        mIsStop = false;
        objectUploadManager.setUpCancellationSignal(mIUpCancellationSignal);
        // Re-attached on each task because stopUpload detaches it.
        addUploadListener();
        objectUploadManager.onUploadStart(item);
        objectUploadManager.upload(item);
        return this;
    }

    public boolean isInCacheDraft(int id) {
        // Scans every entry with flag 1 from the database, on each call.
        List<AudioRecordEntry> audioRecordEntries = AudioSqlHelper.create().queryAllByFlag(1);
        for (int i = 0; i < audioRecordEntries.size(); i++) {
            if(audioRecordEntries.get(i).id == id) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param audioRecordEntry  被上传录音数据
     * @param addToUploadList   是否需要 将上传文件状态添加到 recordUploadList 里面 为 true 的时候是需要添加到列表中 否则只走上传文件
     */

    public void uploadFile(AudioRecordEntry audioRecordEntry , boolean addToUploadList) {
        // With addToUploadList true, the entry starts only if its id is not already queued and is
        // found in the draft table; otherwise the call does nothing. Calling twice for id 7 queues
        // and uploads it once.
        if(!isContainsRecordId(audioRecordEntry.id) && isInCacheDraft(audioRecordEntry.id) && addToUploadList) {
            recordUploadList.add(audioRecordEntry);
            isUploadingFlag.set(true);

            updateTask(new AlbumToUploadObject(audioRecordEntry));
        }
        // With addToUploadList false, the queue and flag are left alone, and the upload starts
        // only when the manager has no current upload object.
        if (!addToUploadList) {
            ObjectUploadManager manager = getObjectUploadManager();
            if (manager.getCurUploadObject() != null) {
                return;
            } else {
                updateTask(new AlbumToUploadObject(audioRecordEntry));
            }

        }



    }


    /**
     * 停止上传
     */
    public void stopUpload() {
        // Set before the error is reported, so the cancellation signal already reads true.
        mIsStop = true;
        IToUploadObject curObj = getObjectUploadManager().getCurUploadObject();
        if (curObj != null) {
            albumUploadListener.onUploadError(curObj, -2, "取消上传");
        }
        // Detached last, so later events from the upload manager no longer reach the listener
        // until updateTask attaches it again.
        removeUploadListener();
    }


    /**
     * 注册监听
     *
     */
    public void addUploadStatusCallback(AlbumUploadListener.UploadStatusCallback uploadStatusCallback) {
        // Duplicates, by equals, are ignored, so each callback is notified once per event.
        if (!uploadCallbacks.contains(uploadStatusCallback)) {
            uploadCallbacks.add(uploadStatusCallback);
        }
    }

    /**
     * 注销监听
     *
     */
    public void removeUploadStatusCallback(AlbumUploadListener.UploadStatusCallback uploadStatusCallback) {
        uploadCallbacks.remove(uploadStatusCallback);
    }

    /**
     * 是否在上传中
     * @return flag
     */
    public boolean isUploading() {
        return isUploadingFlag.get();
    }

    /**
     *  关闭监听
     */
    public void removeUploadListener() {
        ObjectUploadManager objectUploadManager = getObjectUploadManager();
        objectUploadManager.removeUploadListener(albumUploadListener);
    }

    /**
     * 打开监听
     */
    public void addUploadListener() {
        getObjectUploadManager().addUploadListener(albumUploadListener);
    }

    /**
     * 根据ID 移除上传文件
     */
    public void removeUploadItem(int id) {
        for (int j = 0; j < recordUploadList.size(); j++) {
            if(recordUploadList.get(j).id == id) {
                // Only the first entry with the id is removed; breaking at once also avoids
                // skipping an element after the index shift.
                recordUploadList.remove(j);
                break;
            }
        }
    }

    public int getUploadItemSize() {
        return recordUploadList.size();
    }


    /**
     * 检测audioRecordEntry 是否存在于上传列表中
     * @param audioId 查找的id 值
     */
    private boolean isContainsRecordId(int audioId) {
        for (int i = 0; i < recordUploadList.size(); i++) {
            if (recordUploadList.get(i).id == audioId) {
                return true;
            }
        }
        return false;
    }

    /**
     * For queued ids [5, 8, 9], 8 gives 9, while 9 gives null, as does an id not in the queue.
     */
    public AudioRecordEntry getNextItemById(int audioId) {
        for (int i = 0; i < recordUploadList.size(); i++) {
            if (recordUploadList.get(i).id == audioId && i < recordUploadList.size() - 1) {
                return recordUploadList.get(i + 1);
            }
        }
        return null;
    }
    /**
     * Null on an empty queue.
     */
    public AudioRecordEntry getFirstUploadItem() {
        if(recordUploadList.size() > 0)
            return recordUploadList.get(0);
        return null;
    }

    /**
     * 上传开始
     */
    @Override
    public void uploadStart(AlbumToUploadObject albumToUploadObject) {
        for (AlbumUploadListener.UploadStatusCallback callback : uploadCallbacks) {
            callback.uploadStart(albumToUploadObject);
        }
    }


    /**
     * 上传结束
     */
    @Override
    public void uploadFinish() {
        // State is reset before the callbacks run, so they already see isUploading() false and an
        // empty queue.
        isUploadingFlag.set(false);
        recordUploadList.clear();
        for (AlbumUploadListener.UploadStatusCallback callback  : uploadCallbacks) {
            if(callback !=null)
                callback.uploadFinish();
        }
    }
}
