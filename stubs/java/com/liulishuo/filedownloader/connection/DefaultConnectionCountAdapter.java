/*
 * Stand-in for the FileDownloader fork's DefaultConnectionCountAdapter: the served 1.7.7 class
 * (this one takes its place on the class path) plus the fork's static downloadPath, the folder
 * under the app's external files dir that downloads go to (RNUtils.getDownloadFileDir).
 */
package com.liulishuo.filedownloader.connection;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

public class DefaultConnectionCountAdapter implements FileDownloadHelper.ConnectionCountAdapter {

    public static String downloadPath = "download";

    @Override
    public int determineConnectionCount(int downloadId, String url, String path, long totalLength) {
        // One connection below 1 MB, one more at 5, 50 and 100 MB.
        if (totalLength < 1024 * 1024) return 1;
        if (totalLength < 5 * 1024 * 1024) return 2;
        if (totalLength < 50 * 1024 * 1024) return 3;
        if (totalLength < 100 * 1024 * 1024) return 4;
        return 5;
    }
}
