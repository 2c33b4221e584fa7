/*
 * Builds and writes the mix description file, either from four JSON arrays (bgm, effects, music
 * and record) or from a JSON string supplied by the caller. addRecord fills the record array, and
 * setJsonContent makes save write the given string instead of the arrays. save first calls
 * prepareFile, which deletes and recreates the target, and then writes to it. reset empties the
 * arrays and clears the supplied string but keeps the chosen file path.
 */
package com.ximalaya.android.recordmodule.helper;

import android.util.JsonWriter;

import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.android.recordmodule.data.RecordJsonData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合成mixJson
 */
public class MixJsonWriter {

    private JSONArray bgmArray;// bgm音频
    private JSONArray effectsArray; // 音效
    private JSONArray recordArray; // 人声音频
    private JSONArray musicArray; // 音轨
    private String filePath;
    private String jsonContent;

    public MixJsonWriter() {
        reset();
    }
    /**
     * Each call replaces the record array, so after several calls only the last record remains;
     * isPcm is stored as the string "true" or "false".
     */
    public MixJsonWriter addRecord(RecordJsonData data) {
        try {
            this.recordArray = new JSONArray();
            JSONObject record = new JSONObject();
            record.put("file_path", data.filePath);
            record.put("sampleRate", data.sampleRate);
            record.put("nbChannels", data.nbChannels);
            record.put("startTimeMs", data.startTimeMs);
            record.put("endTimeMs", data.endTimeMs);
            record.put("isPcm", String.valueOf(data.isPcm));
            recordArray.put(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void setJsonContent(String jsonContent){
        this.jsonContent = jsonContent;
    }

    public boolean save() {
        boolean success = false;
        try {
            prepareFile();
            // Without supplied content, each array is written as its JSON text inside a string
            // value rather than as a nested array.
            if (jsonContent == null) {
                FileOutputStream out = new FileOutputStream(filePath);
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.beginObject();
                writer.name("effects").value(effectsArray.toString());
                writer.name("bgm").value(bgmArray.toString());
                writer.name("music").value(musicArray.toString());
                writer.name("record").value(recordArray.toString());
                writer.endObject();
                writer.close();
            } else {
                FileWriter writer = new FileWriter(filePath);
                // Parsing first means that text which is not a JSON object throws and save returns
                // false, leaving the recreated file empty.
                JSONObject json = new JSONObject(jsonContent); // 检测字符串是否是json
                writer.write(json.toString()); // 写入文件
                writer.close();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public void reset() {
        bgmArray = new JSONArray();
        musicArray = new JSONArray();
        effectsArray = new JSONArray();
        recordArray = new JSONArray();
        jsonContent = null;
    }


    public void prepareFile() {
        File file;
        try {
            // The default path is mixJson.txt inside the record directory; once set, it is kept
            // for later calls and survives reset.
            if (filePath == null) {
                filePath = RecorderManager.peekInstance().getRecordDir() +
                        File.separator + "mixJson.txt";
            }
            file = new File(filePath);
            // Any existing file is deleted and an empty one created; only IOException is caught
            // here, so other exceptions reach save's catch and make it return false.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String getFilePath(){
        return filePath;
    }


    public JSONArray getRecordArray() {
        return recordArray;
    }
}
