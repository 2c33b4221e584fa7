/*
 * Downloads an update package in a background service, shows its progress in a notification, and
 * then offers the downloaded file for installation. onStartCommand reads the URL, name, size and
 * MD5 extras and starts a worker thread. The worker picks a folder on external storage and calls
 * download. download resumes from a saved byte offset when it can, writes to a ".temp" file,
 * checks the size and MD5, and renames the file to ".apk". The worker then posts DOWN_OK or
 * DOWN_ERROR to UPHandler on the main thread. UPHandler replaces the notification, starts the
 * installer on success, and stops the service.
 */
package com.ximalaya.ting.android.mountains.widgets.update.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.hybridview.utils.MD5Tool;
import com.ximalaya.ting.android.mountains.pages.main.MainActivity;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.mountains.utils.FileProviderUtil;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.NotificationChannelUtils;
import com.ximalaya.ting.android.opensdk.player.appnotification.XmNotificationCreater;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started service only: onBind returns null, so nothing binds to it, and every download ends in
 * stopSelf from UPHandler.
 */
public class UpdateService extends Service
{
    private static final String TAG = UpdateService.class.getName();
    /**
     * Intent extra keys read by onStartCommand; callers must use these exact strings, including
     * the spelling of the size key's value.
     */
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_APK_SIZE = "kye_apk_size";
    public static final String KEY_APK_NAME = "apk_name";
    public static final String KEY_APK_MD5 = "key_apk_md5";
    public static final int UPGRADE_NORMAL = 0XA3;
    public static final int UPGRADE_ASK = 0;
    public static final int UPGRADE_FORCE = 1;
    public static final int UPGRADE_PERCENT = 2;
    /**
     * Message codes the worker thread sends to UPHandler; any other code only stops the service.
     */
    public static final int DOWN_OK = 3;
    public static final int DOWN_ERROR = 4;
    private Intent mUpdateIntent;
    /**
     * Stays null when external storage is not mounted, and download then returns 0 at once.
     */
    private String mDownloadPath;
    private String mDownloadUrl;
    private String mApkName;
    private String mApkMd5;
    /**
     * Expected byte count from the caller; a download is accepted only when the bytes written end
     * exactly at this value, so a missing extra (0) always fails.
     */
    private int mApkSize;
    /**
     * Starts as the MainActivity intent; on success it is replaced by the installer intent, and
     * the failure notification reuses whichever one is current.
     */
    private PendingIntent mPendingIntent;
    private NotificationManager mNotificationManager;
    /**
     * Shared between createNotification, which builds it, and the progress loop in download, which
     * updates it, so createNotification must run first.
     */
    public NotificationCompat.Builder builder;
    /**
     * Every notification uses this one id, so the progress, success and failure notices replace
     * each other rather than piling up.
     */
    private int mNotificationId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, starts no download; otherwise each start command
        // spawns a new worker thread.
        if (intent != null) {
            mApkName = intent.getStringExtra(KEY_APK_NAME);
            mDownloadUrl = intent.getStringExtra(KEY_DOWNLOAD_URL);
            mApkSize = intent.getIntExtra(KEY_APK_SIZE, 0);
            mApkMd5 = intent.getStringExtra(KEY_APK_MD5);
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            createThread();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts the initial notification at 0 of 100 with zero speed; download calls it only after the
     * HTTP response is accepted and the folder exists.
     */
    private void createNotification() {

        mUpdateIntent = new Intent(this, MainActivity.class);
        mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(this, 0, mUpdateIntent, 0);

        builder = XmNotificationCreater.setSmallIcon(this,
                NotificationChannelUtils.newNotificationBuilder(this))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("更新")
                .setProgress(100, 0, false)
                .setContentText("正在升级... ")
                .setContentInfo(BaseUtil.byteToMb(0))
                .setTicker("喜马拉雅正在升级")			// 通知首次出现在通知栏，带上升动画效果的
                .setContentIntent(mPendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)// 设置该通知优先级
                .setAutoCancel(false);//用户单击通知时不自动取消
        Notification notification = builder.build();
        mNotificationManager.notify(mNotificationId, notification);
    }

    /**
     * Runs the download off the main thread and reports the result as exactly one message to
     * UPHandler.
     */
    private void createThread() {
        // Built on the thread calling onStartCommand (the main thread), so handleMessage runs
        // there while the network work stays on the worker.
        final UPHandler handler = new UPHandler(this);
        final Message msg = new Message();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //判断SD卡是否存在
                    boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                    if (sdCardExist) {
                        File sdDir = Environment.getExternalStorageDirectory();
                        mDownloadPath = sdDir + "/qunfeng/update";
                    }
                    long downloadSize = download(mDownloadUrl, mDownloadPath);
                    // A result of 0 (no path, or the folder could not be created) counts as
                    // failure, as does a size that does not fit in an int.
                    if (downloadSize > 0 && downloadSize < Integer.MAX_VALUE) {
                        //下载成功
                        msg.what = DOWN_OK;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = DOWN_ERROR;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                }
            }
        }, "check-downloadSize");
        thread.start();
    }

    /**
     * Holds the service through a SoftReference and drops the message if the service is gone.
     */
    static class UPHandler extends Handler
    {
        private SoftReference<UpdateService> mRef;

        UPHandler(UpdateService service) {
            mRef = new SoftReference<UpdateService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mRef == null) {
                return;
            }
            UpdateService service = mRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case DOWN_OK:
                    try {
                        // Must match the ".apk" name that download renames the finished temp file
                        // to.
                        File file = new File(service.mDownloadPath + "/" + service.mApkName + ".apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        FileProviderUtil.setIntentDataAndType(service, intent,
                                "application/vnd.android.package-archive", file, true);
                        // Tapping the success notification opens the installer for the downloaded
                        // file.
                        service.mPendingIntent = PendingIntent.getActivity(service, 0, intent, 0);
                        Notification notification = XmNotificationCreater.setSmallIcon(service,
                                NotificationChannelUtils.newNotificationBuilder(service))
                                .setContentTitle(service.mApkName)
                                .setContentText("下载成功，点击安装")
                                .setContentIntent(service.mPendingIntent)
                                .build();
                        service.mNotificationManager.notify(service.mNotificationId, notification);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From Android N on, the data is a content URI, so the installer needs
                            // read permission on it when started directly.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        checkIntentAndStartActivity(service.getBaseContext(), intent);
                    } catch (Exception e) {
                        // A failure to build the installer intent or start it is only logged; the
                        // service still stops below.
                        Logger.d(TAG, "The selected file can't be shared: " + service.mApkName);
                    }
                    service.stopSelf();
                    break;
                case DOWN_ERROR:
                    Notification notification = XmNotificationCreater.setSmallIcon(service,
                            NotificationChannelUtils.newNotificationBuilder(service))
                            .setContentTitle(service.mApkName)
                            .setContentText("下载失败")
                            .setContentIntent(service.mPendingIntent)
                            .build();
                    service.mNotificationManager.notify(service.mNotificationId, notification);
                    service.stopSelf();
                    break;
                default:
                    service.stopSelf();
                    break;
            }
        }

        /**
         * Starts the intent only if some activity can handle it. A non-Activity context needs
         * FLAG_ACTIVITY_NEW_TASK, and a finishing Activity is skipped. It returns false on null
         * input, when nothing resolves, or on an exception.
         */
        private boolean checkIntentAndStartActivity(Context context, Intent intent) {
            if (context == null || intent == null) {
                Logger.e("Warning",
                        "Class: " + "TooUtil" + "." + "checkIntentAndStartActivity()" + " " + "context not null and intent not null");
                return false;
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return false;
                }
            }
            try {
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }
    }

    /**
     * Downloads url into downloadPath/name.temp and returns the total file size. Progress is saved
     * in shared preferences under url+"startPosition" and url+"fileSize", so a later call can
     * resume. Every failure clears that state or the temp file as needed and throws.
     */
    private long download(String url, String downloadPath) throws Exception {
        // Locks on the service, so downloads started by repeated start commands run one after
        // another.
        synchronized (this) {
            if (TextUtils.isEmpty(downloadPath)) {
                return 0L;
            }

            long time;
            long lastTickPosition;
            InputStream inputStream = null;
            RandomAccessFile randomAccessFile = null;
            long startPosition = 0;
            HttpURLConnection connection = null;
            try {
                URL httpurl = new URL(url);
                connection = (HttpURLConnection) httpurl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36");
                connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(20 * 1000);
                long desZipLength = SharedPreferencesUtil.getInstance(this).getLong(url + "fileSize");
                long savedPosition = SharedPreferencesUtil.getInstance(this).getLong(url + "startPosition");
                long tempZipLength = FileUtils.getFileSize(downloadPath + "/" + mApkName + ".temp");
                long endPosition = 0;
                // Resumes only if the saved offset is inside the known total and the temp file
                // holds at least that many bytes. Example: saved 4096, total 10000, temp 8192
                // gives Range bytes=4096-9999.
                if (savedPosition > 0 && savedPosition < desZipLength && savedPosition <= tempZipLength) {
                    //断点续传，只请求剩余部分
                    connection.setRequestProperty("Range", String.format("bytes=%d-%d", savedPosition, desZipLength - 1));
                    startPosition = savedPosition;
                    endPosition = desZipLength;
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    String contentLength = connection.getHeaderField("Content-length");
                    String ranges = connection.getHeaderField("Content-Range");
                    String fileSizeStr;
                    // For a partial response such as "bytes 4096-9999/10000", the text after the
                    // last '/' gives the full size 10000; otherwise Content-length is used.
                    if (!TextUtils.isEmpty(ranges)) {
                        int end = ranges.lastIndexOf('/');
                        fileSizeStr = ranges.substring(end + 1);
                    } else {
                        fileSizeStr = contentLength;
                    }
                    long fileSize = Long.parseLong(fileSizeStr);
                    if (startPosition > 0) {
                        // If the server's full size differs from the saved total, the resume state
                        // and temp file are dropped and the attempt fails, so the next call starts
                        // over.
                        if (endPosition != fileSize) {
                            SharedPreferencesUtil.getInstance(this).removeByKey(url + "startPosition");
                            SharedPreferencesUtil.getInstance(this).removeByKey(url + "fileSize");
                            FileUtils.deleteDir(downloadPath + "/" + mApkName + ".temp");
                            throw new Exception("file size error!");
                        }
                        fileSize = endPosition;
                    } else {
                        // A fresh download records the total so a later call can check a resume
                        // against it.
                        SharedPreferencesUtil.getInstance(this).saveLong(url + "fileSize", fileSize);
                    }
                    File fileDirectory = new File(downloadPath);
                    boolean isPathExits = fileDirectory.exists();
                    if (!isPathExits) {
                        boolean isCreatePath = fileDirectory.mkdirs();
                        if (!isCreatePath) {
                            return 0;
                        }
                    }
                    createNotification();
                    File desFile = new File(downloadPath, mApkName + ".temp");
                    byte[] buffer = new byte[4096];
                    int offset;
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    randomAccessFile = new RandomAccessFile(desFile, "rw");
                    // Writing continues at the resume offset, or at 0 for a fresh download,
                    // keeping the bytes already saved.
                    randomAccessFile.seek(startPosition);
                    time = System.currentTimeMillis();
                    lastTickPosition = 0;
                    while ((offset = inputStream.read(buffer)) != -1) {
                        randomAccessFile.write(buffer, 0, offset);
                        startPosition += offset;
                        // Progress is updated at most about once per second. Each update also
                        // saves the offset, so a resume may re-fetch up to a second of data.
                        if ((System.currentTimeMillis() - time) > 1000) {
                            double writeBytes = startPosition - lastTickPosition;
                            // Percent is offset*100/(size-1). For example, 500 of 1001 bytes gives
                            // 50000/1000 = 50. A result of 0 is shown as 1.
                            int percent = (int) ((startPosition * 100) / (fileSize - 1));
                            if (percent == 0) {
                                percent = 1;
                            }
                            // Bytes per second since the last update. For example, 300000 bytes
                            // over 1200 ms gives 250000.
                            double tickSpeed = writeBytes * 1000 / (System.currentTimeMillis() - time);
                            SharedPreferencesUtil.getInstance(this).saveLong(url + "startPosition", startPosition);
                            lastTickPosition = startPosition;
                            time = System.currentTimeMillis();
                            builder.setProgress(100, percent, false);
                            builder.setContentText("正在下载... ").setContentInfo(BaseUtil.byteToMb(tickSpeed));
                            mNotificationManager.notify(mNotificationId, builder.build());

                        }
                    }
                    // The final offset must equal the caller's expected size; if so, the resume
                    // state is cleared before the MD5 check, since the download itself is
                    // complete.
                    if (startPosition > 0 && startPosition == mApkSize) {
                        SharedPreferencesUtil.getInstance(this).removeByKey(url + "startPosition");
                        SharedPreferencesUtil.getInstance(this).removeByKey(url + "fileSize");
                        String md5 = MD5Tool.md5(desFile);
                        // An empty or mismatched MD5 deletes the temp file, so a bad package is
                        // never renamed to ".apk".
                        if (TextUtils.isEmpty(md5) || !md5.equals(mApkMd5)) {
                            FileUtils.deleteDir(desFile);
                            throw new Exception("download wrong file!");
                        } else {
                            // Any older ".apk" is removed before the rename, and the rename is
                            // tried once more after a second delete before giving up.
                            FileUtils.deleteDir(downloadPath + "/" + mApkName + ".apk");
                            File apkFile = new File(downloadPath, mApkName + ".apk");
                            boolean rename = desFile.renameTo(apkFile);
                            if (!rename) {
                                FileUtils.deleteDir(downloadPath + "/" + mApkName + ".apk");
                                boolean renamedOnRetry = desFile.renameTo(new File(downloadPath, mApkName + ".apk"));
                                if (!renamedOnRetry) {
                                    SharedPreferencesUtil.getInstance(this).removeByKey(url + "startPosition");
                                    SharedPreferencesUtil.getInstance(this).removeByKey(url + "fileSize");
                                    FileUtils.deleteDir(desFile);
                                    throw new Exception("rename file error!");
                                }
                            }
                        }
                    } else {
                        // A short or overlong download clears all state and the temp file, so the
                        // next attempt starts from byte 0.
                        SharedPreferencesUtil.getInstance(this).removeByKey(url + "startPosition");
                        SharedPreferencesUtil.getInstance(this).removeByKey(url + "fileSize");
                        FileUtils.deleteDir(desFile);
                        throw new Exception("file size error!");
                    }
                    return fileSize;
                } else if (HttpURLConnection.HTTP_MOVED_PERM == code
                        || HttpURLConnection.HTTP_SEE_OTHER == code
                        || HttpURLConnection.HTTP_MOVED_TEMP == code) {
                    // Redirect codes that reach here are reported as a changed URL rather than
                    // followed further.
                    throw new Exception("download url change!");
                } else {
                    throw new Exception("network error!");
                }

            } catch (Exception e) {
                // Rethrows with only the message, so createThread reports DOWN_ERROR.
                Logger.d(TAG, e.getMessage());
                e.printStackTrace();
                throw new Exception(e.getMessage());
            } finally {
                // Closes the stream and file and disconnects whether the download succeeded or
                // failed.
                try {
                    if (inputStream != null) inputStream.close();
                    if (randomAccessFile != null) randomAccessFile.close();
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Every activity the service starts goes through the router first; if the router returns
        // null, nothing is started.
        intent = RouterCore.getInstance().route(this, intent);
        if (intent != null) {
            super.startActivity(intent, options);
        }
    }
}
