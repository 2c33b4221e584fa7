/*
 * Turns upload-engine callbacks for album recordings into app actions. Each callback that carries
 * an AlbumToUploadObject is forwarded as a map event ("uploadStart", "uploadProgress",
 * "uploadFinish" or "uploadError", each with the record id) to the optional XMEventChannel. When
 * the file transfer finishes, onUploadFinish reads the file id from the upload response and posts
 * it, with the record's metadata, to /api/upload/submit. A successful submit deletes the local
 * audio files and the database row; a failure marks the record with uploadFlag 2 and keeps it.
 * Success and every uploadError path end in uploadNext, which drops the record from
 * AlbumObjectUploaderManager's queue and then either starts another record or reports the end
 * through UploadStatusCallback.
 */
package com.ximalaya.ting.android.mountains.utils.upload;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordEntry;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioSqlHelper;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMEventChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.upload.listener.IObjectUploadListener;
import com.ximalaya.ting.android.upload.model.IToUploadObject;
import com.ximalaya.ting.android.upload.model.UploadItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumUploadListener implements IObjectUploadListener {

    private XMEventChannel eventChannel;
    /**
     * Receives uploadStart for each album object that starts, and uploadFinish once uploadNext has
     * nothing left to start; while it is null, both notifications are skipped.
     */
    private UploadStatusCallback uploadStatusCallback;


    public void setEventChannel(XMEventChannel eventChannel) {
        this.eventChannel = eventChannel;
    }

    public void setUploadStatusCallback(UploadStatusCallback uploadStatusCallback) {
        this.uploadStatusCallback = uploadStatusCallback;
    }

    @Override
    public void onUploadStart(IToUploadObject iToUploadObject) {
        Log.d("todo", "onUploadStart() called with: iToUploadObject = [" + iToUploadObject + "]");
        uploadStart(iToUploadObject);
    }

    /**
     * Public so it can also be called directly; it ignores objects that are not
     * AlbumToUploadObject, and it sends the event before it notifies the status callback.
     */
    public void uploadStart(IToUploadObject iToUploadObject) {
        if (iToUploadObject instanceof AlbumToUploadObject) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("event", "uploadStart");
            msg.put("id", ((AlbumToUploadObject) iToUploadObject).currentRecord.id);
            event(msg);
            if (uploadStatusCallback != null) {
                uploadStatusCallback.uploadStart((AlbumToUploadObject) iToUploadObject);
            }
        }
    }

    @Override
    public void onUploadProgress(IToUploadObject iToUploadObject, int uploadProgress) {
        Log.d("todo", "onUploadProgress() called with: iToUploadObject = [" + iToUploadObject + "], uploadProgress = [" + uploadProgress + "]");
        // The engine's progress value is passed through unchanged under "data"; objects that are
        // not album uploads produce no event.
        if (iToUploadObject instanceof AlbumToUploadObject) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("event", "uploadProgress");
            msg.put("data", uploadProgress);
            msg.put("id", ((AlbumToUploadObject) iToUploadObject).currentRecord.id);
            event(msg);
        }
    }

    @Override
    public void onItemUploadFinish(IToUploadObject iToUploadObject, UploadItem uploadItem) {
    }

    @Override
    public void onUploadFinish(IToUploadObject iToUploadObject) {
        Log.d("todo", "onUploadFinish() called with: iToUploadObject = [" + iToUploadObject + "]");
        // Detaching happens first, before the type check, so it occurs even for objects that are
        // not AlbumToUploadObject.
        AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).removeUploadListener();
        if (iToUploadObject instanceof AlbumToUploadObject) {
            AlbumToUploadObject albumToUploadObject = (AlbumToUploadObject) iToUploadObject;
            // The id is captured now because the HTTP callback runs later and uses it for the
            // database delete, the finish event and uploadNext.
            int currentId = albumToUploadObject.currentRecord.id;
            String response = albumToUploadObject.getResponse();
            IHttpService httpService = ServiceManager.getInstance().getService("http");
            String audioId = "";
            // Expects a response shaped like {"callbackData":{"fileId":...}}; a null, malformed or
            // incomplete response is swallowed, audioId keeps its initial value, and the submit is
            // still sent.
            try {
                audioId = new JSONObject(response).getJSONObject("callbackData").getString("fileId");
            } catch (Exception e) {
            }

            // The record's fromId is sent under the key "formId", along with imageId, audioId and
            // tags. businessParams is added only when qfChapterId is non-empty; for example,
            // chapter 12 gives "qfChapterId=12". A JSONException here is only printed, so a partly
            // filled body may still be posted.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("formId", ((AlbumToUploadObject) iToUploadObject).currentRecord.fromId);
                jsonObject.put("imageId", ((AlbumToUploadObject) iToUploadObject).currentRecord.imageId);
                jsonObject.put("audioId", audioId);
                jsonObject.put("tags", ((AlbumToUploadObject) iToUploadObject).currentRecord.tags);
                String chapterId = ((AlbumToUploadObject) iToUploadObject).currentRecord.qfChapterId;
                if (!TextUtils.isEmpty(chapterId)) {
                    jsonObject.put("businessParams", "qfChapterId=" + chapterId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // Posted as a JSON string with caching disabled; the result is handled asynchronously
            // in the callback below.
            httpService.httpPostString(Environment.getUrl("/api/upload/submit"),
                    jsonObject.toString(), null, CacheType.DISABLED, headers, new HttpFactory.Callback() {
                        @Override
                        public void onSuccess(BaseHttpTask.ResponseValueDefault rvd) {
                            // A null response is ignored: no toast, no event and no call to
                            // uploadNext.
                            if (rvd != null) {
                                try {
                                    JSONObject resultJson = new JSONObject(rvd.rawBodyStr());
                                    // Only code 0 counts as success; the files are deleted before
                                    // the database row, and the channel is notified before the
                                    // queue advances.
                                    if (resultJson.optInt("code") == 0) {
                                        deleteFiles((AlbumToUploadObject) iToUploadObject);
                                        CustomToast.showSuccToast("上传成功", Toast.LENGTH_SHORT);
                                        AudioSqlHelper.create().delete(currentId);
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("event", "uploadFinish");
                                        map.put("id", currentId);
                                        event(map);
                                        uploadNext(currentId);
                                    } else {
                                        // Any other code shows the server's msg, and uploadError
                                        // falls back to its default text when msg is empty.
                                        uploadError((AlbumToUploadObject) iToUploadObject, resultJson.optString("msg"), -1);
                                    }
                                } catch (JSONException e) {
                                    uploadError((AlbumToUploadObject) iToUploadObject, "submit解码失败", -1);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            uploadError((AlbumToUploadObject) iToUploadObject, "submit失败", -1);
                        }
                    });
        }
    }

    /**
     * Each of the two paths is deleted only if it is non-empty and the file exists; the result of
     * delete is not checked.
     */
    private void deleteFiles(AlbumToUploadObject uploadObject) {
        String m4aPath = uploadObject.currentRecord.m4aPath;
        if (!TextUtils.isEmpty(m4aPath)) {
            File file = new File(m4aPath);
            if (file.exists()) {
                file.delete();
            }
        }
        String audioPath = uploadObject.currentRecord.audioPath;
        if (!TextUtils.isEmpty(audioPath)) {
            File file = new File(audioPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Shared failure path. errCode -2 suppresses the toast, but every other step still runs: the
     * record is flagged with uploadFlag 2 and saved back to the database, an uploadError event is
     * sent, and the queue advances. Submit failures pass -1, so they always show a toast.
     */
    private void uploadError(AlbumToUploadObject uploadObject, String msg, int errCode) {
        if (errCode != -2) {
            CustomToast.showErrorToast(TextUtils.isEmpty(msg) ? "上传失败，请稍后重试" : msg, Toast.LENGTH_SHORT);
        }
        uploadObject.currentRecord.uploadFlag = 2;
        AudioSqlHelper.create().update(uploadObject.currentRecord);
        eventError(uploadObject, "上传失败");

        uploadNext(uploadObject.currentRecord.id);
    }

    /**
     * Removes id first, then asks the manager for the item after id, falling back to the first
     * remaining item. For example, if getNextItemById(7) returns null while 3 is still queued, 3
     * is uploaded next. uploadFinish fires only when there is nothing left to start.
     */
    private void uploadNext(int id) {
        AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).removeUploadItem(id);
        if (AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).getUploadItemSize() > 0) {
            AudioRecordEntry item = AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).getNextItemById(id);
            if (item == null) {
                item = AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).getFirstUploadItem();
            }
            if (item != null) {
                AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).uploadFile(item, false);
            } else {
                if (uploadStatusCallback != null) {
                    uploadStatusCallback.uploadFinish();
                }
            }
        } else {
            if (uploadStatusCallback != null) {
                uploadStatusCallback.uploadFinish();
            }
        }
    }

    @Override
    public void onUploadError(IToUploadObject iToUploadObject, int errorCode, String errorMsg) {
        // Detached before anything else, as in onUploadFinish. Album uploads go through
        // uploadError with the engine's code, and then a Throwable holding the code and message is
        // posted to Bugly's CrashReport.
        AlbumObjectUploaderManager.getInstance(MainApplication.getInstance()).removeUploadListener();
        if (iToUploadObject instanceof AlbumToUploadObject) {
            uploadError((AlbumToUploadObject) iToUploadObject, errorMsg, errorCode);
            CrashReport.postCatchedException(new Throwable("errorCode:" + errorCode + "errorMsg:" + errorMsg));
        }
        // A 401 logs the user out for any upload object, after the error handling above.
        if (errorCode == 401) {
            IAccountService accountService = ServiceManager.getInstance().getService("account");
            accountService.toLogout();
        }
    }


    /**
     * Always sends the same fixed text under "data"; the engine's or server's own message appears
     * only in the toast.
     */
    private void eventError(AlbumToUploadObject uploadObject, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "uploadError");
        map.put("data", msg);
        map.put("id", uploadObject.currentRecord.id);
        event(map);
    }

    /**
     * Single exit for every event; when no channel has been set, events are dropped.
     */
    private void event(Map<String, Object> map) {
        if (eventChannel != null) {
            eventChannel.success(map);
        }
    }

    /**
     * Lets the owner follow the queue: uploadStart for each record that starts, and uploadFinish
     * when uploadNext finds nothing more to upload.
     */
    public interface UploadStatusCallback {
        void uploadStart(AlbumToUploadObject uploadObject);

        void uploadFinish();
    }
}
