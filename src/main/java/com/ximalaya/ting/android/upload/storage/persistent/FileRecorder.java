/*
 * Saves and loads resumable-upload progress records as JSON files, one per key, in a
 * "ting/upload_record" directory. That directory sits under the app's external Documents
 * directory, or under the external storage root when that is unavailable. Each key is SHA-1 hashed
 * into a hex file name. set writes the Gson form of an UploadFileRecord, get reads it back but
 * deletes and ignores it if older than two days, and del removes it. One lazily created instance
 * is shared; if its constructor cannot make or find the directory, all three operations do nothing
 * and get returns null.
 */
package com.ximalaya.ting.android.upload.storage.persistent;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.upload.ObjectUploadManager;
import com.ximalaya.ting.android.upload.model.UploadFileRecord;
import com.ximalaya.ting.android.upload.storage.IRecorder;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;

public final class FileRecorder implements IRecorder {

    private static final String UPLOAD_PATH = "ting" + File.separator + "upload_record" + File.separator;
    private boolean mIsFileMade;
    /**
     * Evaluated once when the singleton is built, so ObjectUploadManager.mContext must be set
     * before the first getSingleInstance call to get the app-specific Documents directory. The
     * Documents path also requires API 19 (KITKAT) or later.
     */
    public String mFileRecordDirectory = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && ObjectUploadManager.mContext != null
            && ObjectUploadManager.mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) != null ?
            ObjectUploadManager.mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsolutePath())
            + File.separator + UPLOAD_PATH;

    /**
     * mIsFileMade ends true only when the path already is a directory or mkdirs created it; a
     * plain file at that path disables the recorder.
     */
    private FileRecorder() {
        File file = new File(mFileRecordDirectory);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                mIsFileMade = false;
            } else {
                mIsFileMade = true;
            }
        } else {
            if (!file.isDirectory()) {
                mIsFileMade = false;
            } else {
                mIsFileMade = true;
            }
        }
    }

    /**
     * The holder class is initialised on the first getSingleInstance call, so construction is lazy
     * and happens once under the JVM's class-initialisation guarantee.
     */
    private static final class SingleInstanceHolder {
        public static final FileRecorder mSingleInstance = new FileRecorder();
    }

    public static FileRecorder getSingleInstance() {
        return SingleInstanceHolder.mSingleInstance;
    }

    /**
     * Produces 40 lowercase hex characters from the SHA-1 digest of the key's platform-default
     * bytes, or null if hashing throws.
     */
    private static String hash(String source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] input = messageDigest.digest(source.getBytes());
            //转换为16进制
            StringBuffer sb = new StringBuffer();
            int i = 0;
            while (i < input.length) {
                byte value = input[i];
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. Byte
                // 0x05 gives "105", which becomes "05"; byte -1 gives 255 + 256 = "1ff", which
                // becomes "ff".
                sb.append(Integer.toString((value & 0xFF) + 0x100, 16).substring(1));
                i++;
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void set(String key, UploadFileRecord uploadRecord) {
        if (!mIsFileMade)
            return;

        String uploadRecordString = null;
        try {
            uploadRecordString = new Gson().toJson(uploadRecord);
            Logger.i("cf_test", "uploadRecordString:" + uploadRecordString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A serialisation failure leaves any earlier record file for this key untouched.
        if (TextUtils.isEmpty(uploadRecordString)) {
            return;
        }

        File file = new File(mFileRecordDirectory, hash(key));
        FileOutputStream outputStream = null;
        try {
            // Opening without append overwrites any previous record for the same key.
            outputStream = new FileOutputStream(file);
            outputStream.write(uploadRecordString.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public UploadFileRecord get(String key) {
        if (!mIsFileMade)
            return null;

        File file = new File(mFileRecordDirectory, hash(key));
        byte[] data = null;
        int length = 0;
        FileInputStream fis = null;
        try {
            // Expiry is checked before reading. A missing file reports lastModified 0, so it
            // counts as out of date and get returns null.
            if (outOfDate(file)) {
                file.delete();
                return null;
            }
            // The whole file is read with a single read call into an array sized from its length.
            data = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            length = fis.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A zero-length file reads 0 bytes and an IOException leaves length at 0; either way no
        // record is returned.
        if (length == 0) {
            return null;
        }

        String jsonString = new String(data);
        try {
            Type type = new TypeToken<UploadFileRecord>() {
            }.getType();
            return new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean outOfDate(File file){
        long now = System.currentTimeMillis();
        // 保存两天
        long overTime = 172800000;
        // Age is measured from the last modification, so each set call restarts the two-day
        // window.
        return file.lastModified() + overTime < now;
    }

    @Override
    public void del(String key) {
        if (!mIsFileMade)
            return;

        File file = new File(mFileRecordDirectory, hash(key));
        // Deleting a missing file simply returns false, and the result is ignored.
        file.delete();
    }
}
