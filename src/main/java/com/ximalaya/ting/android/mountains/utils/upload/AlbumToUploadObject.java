/*
 * Wraps one audio record as an upload job for the upload library and keeps the server's JSON reply
 * as text.
 */
package com.ximalaya.ting.android.mountains.utils.upload;

import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordEntry;
import com.ximalaya.ting.android.upload.model.ToUploadObject;
import com.ximalaya.ting.android.upload.model.UploadItem;

import org.json.JSONObject;

public class AlbumToUploadObject extends ToUploadObject {

    public AudioRecordEntry currentRecord;
    private String response;

    public AlbumToUploadObject(AudioRecordEntry audioRecordEntry) {
        currentRecord = audioRecordEntry;
        addFileInfo(audioRecordEntry);
    }

    private void addFileInfo(AudioRecordEntry audioRecordEntry) {
        // A null record, or one without an m4a path, gives a job with no upload items.
        if (audioRecordEntry != null && audioRecordEntry.m4aPath != null) {
            addUploadItem(new UploadItem(audioRecordEntry.m4aPath, "audio", "audioId","ting"));
        }
    }


    /**
     * 服务器上传回调 JsonObject
     */
    @Override
    public boolean setUploadResponse(JSONObject result) {
        // Stores the reply for getResponse, which returns null until this runs; result must not be
        // null.
        response = result.toString();
        return true;
    }

    public String getResponse(){
        return response;
    }

}
