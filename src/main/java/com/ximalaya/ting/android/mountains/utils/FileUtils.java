/*
 * File-system helpers for storage space, cache-located temp files, URI-to-path lookup, stream
 * copying, recursive size and delete, and cache names for pictures. Space figures come from
 * StatFs, which uses the long getters from API 18 and the int getters below that. Temp files go
 * under the external cache directory when storage is mounted and the internal one otherwise.
 * createTempFileUri chains getTempFile, then createTempFile, then getUriFromFile.
 * getFilePathFromUri sends this app's provider URIs to ContentUriToFileManager and every other
 * content URI to a MediaStore images lookup.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.player.MD5;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * 文件管理工具类
 *
 **/
public class FileUtils {

    public static final int DEFAULT_BUFFER_SIZE = 8192;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressWarnings("deprecation")
    public static long getAvailableMemorySize(String path) {
        if (!TextUtils.isEmpty(path)) {
            StatFs stat;
            try {
                stat = new StatFs(path);
                long blockSize = getBlockSize(stat);
                long availableBlocks = getAvailableBlocks(stat);

                return availableBlocks * blockSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 获取SDCard剩余内存
     */
    public static long getSDCardAvailableSize() {
        // Returns 0 when external storage is not mounted.
        if (isExternalStorageAvailable()) {
            return getAvailableMemorySize(Environment.getExternalStorageDirectory().toString());
        }
        return 0;
    }

    /**
     * 获取 Sd卡总空间大小
     */
    @SuppressWarnings("deprecation")
    public static long getSDCardTotalSize() {
        // Uses the same mounted check and gives 0 when StatFs throws.
        if (isExternalStorageAvailable()) {
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().toString());
                return getTotalBlockSize(stat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressWarnings("deprecation")
    private static long getBlockSize(StatFs stat) {
        long blockSizeLong;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSizeLong = stat.getBlockSize();
        } else {
            blockSizeLong = stat.getBlockSizeLong();
        }
        return blockSizeLong;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressWarnings("deprecation")
    private static long getAvailableBlocks(StatFs stat) {
        long availableBlocksLong;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocksLong = stat.getAvailableBlocks();
        } else {
            availableBlocksLong = stat.getAvailableBlocksLong();
        }
        return availableBlocksLong;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressWarnings("deprecation")
    public static long getTotalBlockSize(StatFs stat) {
        long bytesLong;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = getBlockSize(stat);
            long blockCountLong = stat.getBlockCount();
            return blockSize * blockCountLong;
        } else {
            bytesLong = stat.getTotalBytes();
        }
        return bytesLong;
    }

    public static boolean isExternalStorageAvailable() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取缓存路径
     */
    public static File getCacheDirFile(Context context) {
        // External cache when storage is mounted, internal cache otherwise, and null for a null
        // context.
        if (context != null) {
            if (isExternalStorageAvailable()) {
                return context.getExternalCacheDir();
            } else {
                return context.getCacheDir();
            }
        }
        return null;
    }

    /**
     * 返回指定文件名的缓存文件地址。
     */
    public static File getTempFile(Context context, String name) {
        // Returns only a File handle inside the cache directory; the file itself is not created
        // here. An empty name or a missing cache directory gives null.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        File cacheFile = getCacheDirFile(context);
        if (cacheFile == null) {
            return null;
        }
        //不存在时创建文件夹，存在且为文件时标记退出时删除并尝试创建文件夹
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        } else if (cacheFile.isFile()) {
            // A plain file sitting at the cache path is marked for deletion at exit before mkdirs
            // is called.
            cacheFile.deleteOnExit();
            cacheFile.mkdirs();
        }
        cacheFile = new File(cacheFile, name);
        return cacheFile;
    }

    public static File createTempFile(Context context, String name) {
        File tempFile = getTempFile(context, name);
        if (tempFile == null) {
            return null;
        }
        //已存在时标记为退出时删除
        if (tempFile.exists()) {
            tempFile.deleteOnExit();
        }

        try {
            //创建临时文件
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempFile;
    }

    /**
     * Returns null when the temp file cannot be placed or context is null. Otherwise the URI
     * follows the API rules of getUriFromFile.
     */
    public static Uri createTempFileUri(Context context, String path) {
        Uri uriFile = null;
        File file = createTempFile(context, path);
        if (file != null && context != null) {
            uriFile = getUriFromFile(context, file);
        }
        return uriFile;
    }

    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the same authority as FileProviderUtil.FILE_PROVIDER_HOST, so URIs from both
            // classes point at one provider authority.
            return CommonFileProvider.getUriForFile(context,
                    "com.ximalaya.ting.android.mountains.utils.CommonFileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void copyStream(InputStream from, OutputStream to)
            throws IOException {
        copyStream(from, to, DEFAULT_BUFFER_SIZE);
    }

    public static String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        Context context = MainApplication.getInstance().getApplicationContext();
        // A null or non-content scheme is treated as a file URI, and its path is returned as is.
        if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("content")) {
            return uri.getPath();
        } else {
            // On N and later, URIs whose host is this app's provider authority are resolved by
            // ContentUriToFileManager, because MediaStore does not know those files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && uri.getHost().contains("com.ximalaya.ting.android.mountains.utils.CommonFileProvider")) {
                return ContentUriToFileManager.getInstance().getFilePathFromUrl(context, uri);
            } else {
                return getUriPath(context, uri);
            }
        }
    }

    @SuppressLint("NewApi")
    private static String getUriPath(Context context, Uri uri) {
        String path = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Any document URI is treated as an image. An id such as "image:42" gives "42", which is
        // looked up by _ID in the external images table; an id without a colon returns null.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // 使用‘:’分割
            String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
            if (idParts.length < 2) {
                return null;
            }
            String id = idParts[1];
            String[] columns = {MediaStore.Images.Media.DATA};
            String selection = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection,
                        new String[]{id}, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(columns[0]);
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            return path;
        } else {
            String column = MediaStore.Images.Media.DATA;
            String[] projection = {column};
            Cursor cursor = null;
            try {
                // Other content URIs are asked directly for the DATA column. A null cursor falls
                // back to the URI path. A missing column or an empty cursor throws, and the catch
                // turns that into a null result.
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null) {
                    return uri.getPath();
                } else {
                    int columnIndex = cursor.getColumnIndexOrThrow(column);
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            return path;
        }
    }

    /**
     * Reads into a buffer of the given size until end of stream. Neither stream is flushed or
     * closed here; the caller owns both.
     */
    public static void copyStream(InputStream from, OutputStream to, int size)
            throws IOException {
        byte[] buffer = new byte[size];
        for (; ; ) {
            int count = from.read(buffer);
            if (count == -1) {
                break;
            }
            to.write(buffer, 0, count);
        }
    }

    /**
     * 关闭流
     */
    public static void closeQuietly(Closeable stream) {
        // Null streams and any exception from close are ignored.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取文件的大小,包括多层文件夹.
     */
    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        return getFileSize(new File(path));
    }

    /**
     * 获取文件的大小,包括多层文件夹.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.canRead()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        Stack<File> dirs = new Stack<>();
        dirs.push(file);

        while (!dirs.empty()) {
            File dir = dirs.pop();
            if (dir == null) {
                continue;
            }
            if (dir.isFile()) {
                size += dir.length();
                continue;
            }
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            for (File child : files) {
                if (child != null) {
                    if (child.isFile()) {
                        size += child.length();
                    } else {
                        dirs.push(child);
                    }
                }
            }
        }
        return size;
    }

    public static boolean deleteDir(String dirPath) {
        return deleteDir(new File(dirPath));
    }

    /**
     * Deletes children depth-first so that each directory is empty before its own delete. Any path
     * containing "download" is kept, though its children are still visited. The result is true for
     * every non-null argument, even when a deletion fails.
     */
    public static boolean deleteDir(File dirFile) {
        if(dirFile == null){
            return false;
        }
        if (dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDir(file);
                }
            }
            if(!dirFile.getPath().contains("download")) {
                dirFile.delete();
            }
        }else{
            if(!dirFile.getPath().contains("download")) {
                dirFile.delete();
            }
        }

        return true;
    }

    /**
     *   根据url计算唯一图片名称
     */
    public static String checkAndChangePicName(String pic_url){

        String name = getXmPicName(pic_url);

        if(TextUtils.isEmpty(name)){
            return null;
        }

        StringBuilder ret = new StringBuilder();
        int index = name.lastIndexOf('.');
        if(index==-1){
            ret.append(MD5.md5(pic_url));
            ret.append(".jpg");
        }else{
            ret.append(MD5.md5(pic_url));

            String fileSuffix = name.substring(index);
            ret.append(fileSuffix);
        }

        return ret.toString();
    }

    public static String getXmPicName(String pictureUrl) {
        if (pictureUrl == null || (pictureUrl != null && pictureUrl.isEmpty())) {
            return "";
        }

        int lastIndexSym = pictureUrl.lastIndexOf('?');
        if (lastIndexSym > 0) {
            pictureUrl = pictureUrl.substring(0, lastIndexSym);
        }

        lastIndexSym = pictureUrl.lastIndexOf('!');
        if (lastIndexSym > 0) {
            pictureUrl = pictureUrl.substring(0, lastIndexSym);
        }

        lastIndexSym = pictureUrl.lastIndexOf('/');
        if (lastIndexSym >= 0) {
            pictureUrl = pictureUrl.substring(lastIndexSym + 1);
        }

        return pictureUrl;
    }

    /**
     * Creates missing parent directories and an empty file; failures are only printed, and the
     * File is returned either way.
     */
    public static File fileIsExistCreate(String path){
        File file = new File(path);
        if(!file.exists()){
            try {
                File parentFile = file.getParentFile();
                if(parentFile != null){
                    if(!parentFile.exists()){
                        parentFile.mkdirs();
                    }
                }
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
