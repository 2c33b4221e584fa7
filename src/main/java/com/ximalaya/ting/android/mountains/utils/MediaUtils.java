/*
 * Starts the system camera, gallery picker and crop activities for a result, and registers image
 * files with the media store. Each launch uses one of the three request codes, so the calling
 * Activity's onActivityResult can tell which flow finished. The crop helpers create and return the
 * output File before the crop has run, so the caller must keep it and read it only after the
 * ACTION_FROM_CROP result. screenshot saves part of a View's drawing cache as a PNG under the
 * public Pictures directory and then hands that file to addImageToGallery, which picks a broadcast
 * or a MediaScannerConnection client depending on the Android version.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class MediaUtils {
    private static final String TAG = "MediaUtils";
    /**
     * Request codes passed to startActivityForResult by the launch methods below; the Activity
     * matches them in onActivityResult.
     */
    public static final int ACTION_FROM_CAMERA = 33;
    public static final int ACTION_FROM_ALBUM = 34;
    public static final int ACTION_FROM_CROP = 35;

    /**
     * 从拍照中获取
     */
    public static void getFromCamera(Activity activity, File tempFile) {
        // The camera writes its photo into tempFile through the Uri built by
        // FileUtils.getUriFromFile, so the caller keeps tempFile and reads it once the
        // ACTION_FROM_CAMERA result arrives.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//记得给写入Uri权限
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri;
            uri = FileUtils.getUriFromFile(activity.getApplicationContext(), tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(intent, ACTION_FROM_CAMERA);
        } catch (Exception e) {
            // Only a SecurityException shows a toast; any other failure is just printed, and the
            // caller gets no sign that nothing was launched.
            if (e instanceof SecurityException) CustomToast.showErrorToast("此设备没有照相功能" , Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    /**
     * 从相册里面取照片
     */
    public static void getFromPhotos(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The picked image comes back as the data Uri of the result Intent under request code
            // ACTION_FROM_ALBUM.
            activity.startActivityForResult(intent, ACTION_FROM_ALBUM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops the image at uri to a square of size by size pixels into a new temp file whose name is
     * the current time in milliseconds plus ".jpg".
     */
    public static File startCutPic(Activity activity, Uri uri, int size) {
        File file = FileUtils.createTempFile(activity.getApplicationContext(), System.currentTimeMillis()+".jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("output", Uri.fromFile(file));
        intent.putExtra("crop", "true");
        // On HUAWEI devices the aspect ratio is sent as 9998:9999 in place of 1:1, while outputX
        // and outputY still ask for size by size.
        if (Build.MANUFACTURER.contains("HUAWEI")) {//华为特殊处理
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
            Log.d("super", "这个是华为手机----");
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            Log.d("super", "这个是LowB手机---");
        }
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//记得给写入Uri权限
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, ACTION_FROM_CROP);
        return file;
    }

    /**
     * 裁减图片
     *
     * @param maxWidth  最大宽
     * @param maxHeight 最大高
     * @return file 裁减完后
     */
    public static File startMaxSizeCutPic(Activity activity, File originFile, Uri uri, int maxWidth, int maxHeight) {
        // The output name is the current time in milliseconds plus ".jpg".
        String displayName = System.currentTimeMillis() + ".jpg";
        File file;
        // On Android 11 (R) and later the output goes to the 主播版 folder under the public Pictures
        // directory through FileUtils.fileIsExistCreate; older versions use an app temp file.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            file = FileUtils.fileIsExistCreate(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + "/主播版/" + displayName);
        } else {
            file = FileUtils.createTempFile(activity.getApplicationContext(), displayName);
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("output", Uri.fromFile(file));
        intent.putExtra("crop", "true");
        // When either bound is zero or negative, only the original file's dimensions are decoded
        // (inJustDecodeBounds allocates no pixels) and the shorter side becomes a square; e.g. a
        // 1080x1920 photo gives maxWidth = maxHeight = 1080.
        if (maxWidth <= 0 || maxHeight <= 0) {
            //默认取width和height中较小的值做正方形
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originFile.getAbsolutePath(), options);
            maxWidth = Math.min(options.outWidth, options.outHeight);
            maxHeight = maxWidth;
        }
        Log.d("todo", "finalWidth = " + maxWidth + " finalHeight = " + maxHeight);
        if (Build.MANUFACTURER.contains("HUAWEI")) {//华为特殊处理
            // On HUAWEI devices only a square request is turned into 9998:9999; a non-square one
            // such as 800x600 is passed as aspect 800:600, the same as on other devices.
            intent.putExtra("aspectX", maxWidth == maxHeight ? 9998 : maxWidth);
            intent.putExtra("aspectY", maxWidth == maxHeight ? 9999 : maxHeight);
            Log.d("super", "这个是华为手机----");
        } else {
            intent.putExtra("aspectX", maxWidth);
            intent.putExtra("aspectY", maxHeight);
            Log.d("super", "这个是LowB手机---");
        }
        intent.putExtra("outputX", maxWidth);
        intent.putExtra("outputY", maxHeight);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//记得给写入Uri权限
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, ACTION_FROM_CROP);
        return file;
    }

    /**
     * 将图片存到gallery中
     */
    public static Uri writeImageToContextProvider(Context context, String filePath, int height, int width) {
        // Returns Uri.EMPTY for a null context or empty path, but returns null when the resolver
        // insert yields null, so callers must check for both.
        if (context == null || TextUtils.isEmpty(filePath)) return Uri.EMPTY;
        Log.d(TAG, "writeImageToContextProvider path = " + filePath);
        //多个属性进行设置.
        ContentValues contentValues = new ContentValues(4);
        // The DATA column points the new row at the existing file path; the image bytes are not
        // written here.
        contentValues.put(MediaStore.Images.ImageColumns.DATA, filePath);
        //设置图片图文件的类型. MimeType
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.ImageColumns.WIDTH, width);
        contentValues.put(MediaStore.Images.ImageColumns.HEIGHT, height);

        //向系统的数据库中插入一条数据. EXTERNAL内部外部存储器
        ContentResolver resolver = context.getContentResolver();
        Uri insertUri;
        //判断外部状态是否可用.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d(TAG, "writeImageToContextProvider EXTERNAL_CONTENT_URI path = " + filePath);
            insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (insertUri != null) {
                Logger.d(TAG, "writeImageToContextProvider EXTERNAL_CONTENT_URI uri = " + insertUri.toString());
            }
        } else { //内部的SD卡
            Log.d(TAG, "writeImageToContextProvider INTERNAL_CONTENT_URI path = " + filePath);
            insertUri = resolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, contentValues);
        }
        return insertUri;
    }

    /**
     * 从给定的View中截取一张图片, 并保存到图片目录.
     *
     * @param imageView 目标View
     * @param savePath  图片目录下的保存路径
     * @param x         截取区域左边
     * @param y         截取区域上边
     * @param width     截取区域宽度
     * @param height    截取区域高度
     * @return 返回保存文件后的路径. 如果失败返回null.
     */
    public static String screenshot(Activity activity, View imageView, String savePath,
                                    int x, int y, int width, int height) {
        // Returns null for a null Activity or View or an empty savePath, and also for a null
        // drawing cache, a null crop or any exception below.
        if (activity == null || imageView == null || TextUtils.isEmpty(savePath))
            return null;

        // Enabling and building the drawing cache renders the View into a Bitmap that
        // getDrawingCache then returns.
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();
        Bitmap bitmap = imageView.getDrawingCache();
        if (bitmap != null) {
            Bitmap screenshot;
            File file;
            FileOutputStream fileOutputStream = null;
            try {
                // createBitmap throws when the region reaches outside the cache bitmap, e.g. x =
                // 400 with width = 200 on a 500-pixel-wide View; the catch turns this into a null
                // result.
                screenshot = Bitmap.createBitmap(bitmap, x, y,
                        width, height);
                /* 保存文件 */
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        savePath);
                if (screenshot == null) {
                    return null;
                }
                // Missing parent folders are created first; if that fails, the FileOutputStream
                // constructor throws and null is returned.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 does not change the output.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The stream is closed on every path, including the early returns from inside the
                // try.
                FileUtils.closeQuietly(fileOutputStream);
            }
            String path = file.getPath();
            // The gallery is told about the file only after the stream has been flushed and
            // closed, so the full PNG is already on disk.
            addImageToGallery(activity.getApplicationContext(), file);
            return path;
        }
        return null;
    }

    public static void addImageToGallery(Context context, File file) {
        // A null or missing file is skipped without any error.
        if ((file != null) && (file.exists())) {
            // KitKat and older get a scan-file broadcast with the Uri from
            // FileUtils.getUriFromFile; newer versions scan through a MediaScannerConnection.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri uri = FileUtils.getUriFromFile(context, file);
                intent.setData(uri);
                context.sendBroadcast(intent);
            } else {
                addImageToGalleryAfterKitkat(context, file);
            }
        }
    }

    /**
     * 描述：将指定的文件发送到媒体库
     *
     * @param context 上下文对象
     * @param file    媒体文件
     */
    private static void addImageToGalleryAfterKitkat(Context context,
                                                     File file) {
        //连接媒体中心
        MediaScanner conn = new MediaScanner(context, file);
        //执行下一句代码后会回调
        conn.connect();
    }

    /**
     * 描述：媒体中心 扫描 对象
     */
    private static class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        //媒体扫包连接对象
        private MediaScannerConnection conn;
        //目标文件
        private File file;

        /**
         * 描述：媒体扫描链接
         */
        MediaScanner(Context context, File file) {
            this.conn = new MediaScannerConnection(context, this);
            this.file = file;
        }

        private void connect() {
            this.conn.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The scan uses MIME type image/png, which matches the PNG files written by
            // screenshot.
            this.conn.scanFile(file.getAbsolutePath(), "image/png");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            //扫描结束注销
            this.conn.disconnect();
        }
    }
}
