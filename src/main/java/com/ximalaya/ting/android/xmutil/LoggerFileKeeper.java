/*
 * Appends timestamped log lines to a small rotating set of files in one directory and can bundle
 * those files into a single zip. Files are named prefix plus slot index plus suffix, and there are
 * maxFileNumSize slots. Each write goes through getCurrentLogFile, which reuses the cached file
 * while it is under perFileMaxBytes. Otherwise it takes the first slot that is missing or not
 * full, or truncates the least recently modified full slot. getLogZipFile deletes the old zip,
 * then toZip packs every directory entry whose name starts with the prefix.
 */
package com.ximalaya.ting.android.xmutil;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggerFileKeeper {

    /**
     * Produces the " time:" stamp that logToSd appends to each line.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private String mLogFileDirPath;
    private String mLogFilePrefix;
    private String mLogFileSuffix;
    private String mZipFileName;

    private File mCurrentLogFile;

    /**
     * Number of slot files; with the default 3 the names end in 0, 1 and 2. At 0 no slot exists,
     * so getCurrentLogFile returns null and logToSd throws.
     */
    public int maxFileNumSize = 3;
    /**
     * 10 MiB (10,485,760 bytes). The size is checked before writing, so a file just under the
     * limit can end slightly over it.
     */
    public int perFileMaxBytes = 1024 * 1024 * 10;
    public int bufferSize = DEFAULT_BUFFER_SIZE;

    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * The suffix is set before the early return, so it is ".log" even without a directory. An
     * empty path leaves the other fields null, so logToSd returns false and getLogZipFile returns
     * null.
     */
    LoggerFileKeeper(String logFileDirpath){
        mLogFileSuffix = ".log";
        if(TextUtils.isEmpty(logFileDirpath))
            return;
        mLogFileDirPath = logFileDirpath;
        mLogFilePrefix = "XmUtil_Logger_Info_";
        mLogFileSuffix = ".log";
        mZipFileName = "XmUtil_Logger_All.zip";
    }

    public void LoggerFileKeeper(String logFileDirpath , String logFilePrefix , String zipFileName){
        if(TextUtils.isEmpty(logFileDirpath))
            return;
        mLogFileDirPath = logFileDirpath;
        mLogFilePrefix = logFilePrefix;
        mZipFileName = zipFileName;
    }

    // returns false when no log directory is configured
    public boolean logToSd(String content) throws Throwable {
        // Throws only for an unwritable directory or when no slot can be obtained.
        if(TextUtils.isEmpty(mLogFileDirPath) )
            return false;
        File dir = new File(mLogFileDirPath);
        if(!dir.exists())
            dir.mkdirs();
        if(!dir.canWrite())
            throw new Exception("mLogFileDirPath:"+mLogFileDirPath+",cannot write!!!");
        File logFile = getCurrentLogFile(dir);
        if(logFile == null || !logFile.exists()){
            throw new Exception("mLogFileDirPath:"+mLogFileDirPath+",do not find a log file can write!!!");
        }
        PrintWriter pw = null;
        try {
            String logTime = mDateFormat.format(System.currentTimeMillis());
            // Opens in append mode on every call and closes in the finally block.
            pw = new PrintWriter(new FileWriter(logFile, true));
            // Refreshing the modification time here is what getCurrentLogFile compares when it
            // picks which full slot to recycle.
            logFile.setLastModified(System.currentTimeMillis());
            pw.println(content + " time:" +logTime);
            return true;
        } finally{
            if(pw != null)
                pw.close();
        }
    }

    /**
     * For example, with three slots where 0 and 1 are full and 2 does not exist, slot 2 is created
     * and cached. If all three are full, the one with the oldest modification time is deleted and
     * recreated empty.
     */
    public  File getCurrentLogFile(File dir) throws IOException {
        if(dir == null)
            return null;
        File curLogFile = null;
        // Fast path that skips the directory scan while the cached file still exists and has room.
        if (mCurrentLogFile != null && mCurrentLogFile.exists() && mCurrentLogFile.length() < perFileMaxBytes)
            return mCurrentLogFile;
        File lru = null;
        for (int i = 0; i < maxFileNumSize; i++) {
            String fileName = mLogFilePrefix + i + mLogFileSuffix;
            File logFile = new File(dir, fileName);
            if (logFile.exists()) {
                if (logFile.length() < perFileMaxBytes) {
                    curLogFile = logFile;
                    break;
                } else {
                    // remember the least recently modified full file for reuse
                    if (lru == null || logFile.lastModified() < lru.lastModified())
                        lru = logFile;

                }
            } else {
                curLogFile = logFile;
                // Creates the parent directory because this public method may be called without
                // logToSd having created it.
                if (!curLogFile.getParentFile().exists())
                    curLogFile.getParentFile().mkdirs();
                curLogFile.createNewFile();
                break;
            }
        }
        // Reached only when every slot exists and is full; that slot's old contents are discarded.
        if (curLogFile == null && lru != null) {
            curLogFile = lru;
            curLogFile.delete();
            curLogFile.createNewFile();

        }
        mCurrentLogFile = curLogFile;
        return mCurrentLogFile;
    }


    public  File getLogZipFile() throws FileNotFoundException {
        if(TextUtils.isEmpty(mLogFileDirPath) )
            return null;
        try {
            delLogZipFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File logFileDir = new File(mLogFileDirPath);
        // Listed after the old zip is deleted and before the new one is created, so the output zip
        // never lists itself.
        File[] logs = logFileDir.listFiles();
        File zip = new File(logFileDir.getAbsolutePath() ,mZipFileName );
        FileOutputStream fos = null;
        try {
            fos= new FileOutputStream(zip);
            toZip(logs, fos);
        } catch (FileNotFoundException e) {
            throw e;
        } finally{
            if(fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return zip;
    }

    public  boolean delLogZipFile() {
        if(TextUtils.isEmpty(mLogFileDirPath)  || TextUtils.isEmpty(mZipFileName))
            return false;
        File zip = new File(mLogFileDirPath,mZipFileName );
        if(zip.exists()){
            return zip.delete();
        }
        return false;
    }

    /**
     * Entries are flat, named by the file name only, and only names starting with the prefix are
     * included. Errors are printed rather than thrown, so the caller can receive a partial
     * archive. Closing the ZipOutputStream also closes out.
     */
    public  void toZip(File[] srcFile, OutputStream out) {
        int bufferSize = this.bufferSize;
        ZipOutputStream zipout = null;
        try {
            zipout = new ZipOutputStream(out);
            for (File file : srcFile) {
                if(file != null  && file.getName().startsWith(this.mLogFilePrefix)){
                    // The chunk size comes from the bufferSize field, which defaults to 8192
                    // bytes.
                    byte[] buf= new byte[bufferSize];
                    zipout.putNextEntry(new ZipEntry(file.getName()));
                    int len;
                    FileInputStream input= new FileInputStream(file);
                    try {
                        while((len = input.read(buf)) != -1) {
                            zipout.write(buf, 0, len);
                        }
                        zipout.closeEntry();
                    } finally {
                        input.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(zipout != null)
                    zipout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
