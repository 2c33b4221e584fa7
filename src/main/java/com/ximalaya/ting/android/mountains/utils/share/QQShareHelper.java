/*
 * Builds QQ share requests as Bundles of keys and hands them to ShareService: link or music
 * shares, multi-image Qzone shares, and local image shares. sharePicToQQ first makes sure the
 * image is a local file, copying it into external cache or downloading it into app cache, before
 * sharePic sends it. Each model registers this helper as its SDK lifecycle listener, and
 * setTencentIUIListener stores the given listener in a static field read by getIUiListener, so the
 * most recently set listener wins across instances. Results reach the caller's callback, with
 * failure code 1 and cancel code 2.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.PackageUtil;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.shareservice.ShareModel;
import com.ximalaya.ting.android.shareservice.ShareService;
import com.ximalaya.ting.android.shareservice.base.ISDKShareLifeCycleListener;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;
import com.ximalaya.ting.android.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * qq 分享工具类
 */
public class QQShareHelper implements ISDKShareLifeCycleListener{

    /**
     * Static, so one slot shared by every instance; each onClickShareToQQ call overwrites it.
     */
    private static IUiListener uiListener;

    public QQShareHelper() {

    }

    /**
     * share type
     */
    private int getShareType(String type) {
        // "qq" maps to 0; any other value, null included, maps to 1, which becomes the
        // QQShareModel constructor argument.
        if ("qq".equals(type)) {
            return 0;
        } else {
            return 1;
        }
    }

    public void onClickShareToQQ(final ShareWrapContentModel shareContentModel, final Activity activity, final ShareManager.ShareResultCallBack shareResultCallBack) {
        // The callback must be non-null, since it is used to report this early failure with code
        // 1.
        if (shareContentModel == null || activity == null || activity.isFinishing()) {
            shareResultCallBack.onShareFail(new ShareFailMsg(1, "页面已关闭"));
            return;
        }
        ShareModel.QQShareModel qqShareModel = new ShareModel.QQShareModel(getShareType(shareContentModel.type));
        Bundle params = new Bundle();
        // imageUrl is added only when non-empty, so link shares may go out without an image.
        if (!TextUtils.isEmpty(shareContentModel.imageUrl)) {
            params.putString("imageUrl",
                    shareContentModel.imageUrl);
        }
        // Music with a non-empty musicUrl gives req_type 2 with audio_url; anything else gives 1,
        // e.g. mediaType "music" with an empty musicUrl still falls back to 1.
        if ("music".equals(shareContentModel.mediaType) && !TextUtils.isEmpty(shareContentModel.musicUrl)) {
            params.putInt("req_type", 2);
            params.putString("audio_url", shareContentModel.musicUrl);
        } else {
            params.putInt("req_type", 1);
        }
        // String concatenation turns a null url into the text "null" instead of leaving the key
        // null.
        params.putString("targetUrl", "" + shareContentModel.url);
        params.putString("title", shareContentModel.title);
        params.putString("summary", shareContentModel.content);
        params.putString("appName", PackageUtil.getAppName(activity));

        qqShareModel.setBundle(params);
        qqShareModel.setSdkShareLifeCycleListener(this);
        // Because this helper was just registered as the lifecycle listener, this call stores the
        // anonymous listener in the static uiListener, where getIUiListener hands it out.
        qqShareModel.getSdkShareLifeCycleListener().setTencentIUIListener(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                shareResultCallBack.onShareSuccess();
            }

            @Override
            public void onError(UiError uiError) {
                // An SDK error becomes failure code 1 with the SDK's own message; cancel below
                // uses code 2.
                shareResultCallBack.onShareFail(new ShareFailMsg(1, uiError.errorMessage));
            }

            @Override
            public void onCancel() {
                shareResultCallBack.onShareFail(new ShareFailMsg(2, "分享取消！"));
            }
        });
        // The type string selects the share target inside ShareService and also chose the model
        // type above.
        ShareService.getInstance().share(shareContentModel.type, activity, qqShareModel, shareResultCallBack);
    }

    /**
     * Unlike onClickShareToQQ there is no null or finishing check, so shareContentModel and
     * activity must be valid.
     */
    public void shareQQZoneContent(ShareWrapContentModel shareContentModel, Activity activity, final ShareManager.ShareResultCallBack shareResultCallBack) {
        /**
         * 分享一个多图文混合
         */
        Bundle params = new Bundle();
        ShareModel.QQShareModel qqShareModel = new ShareModel.QQShareModel(getShareType(shareContentModel.type));
        params.putInt("req_type", 1);
        // With a title, title and summary are both set; without one, the content text becomes the
        // title and no summary is sent.
        if (!TextUtils.isEmpty(shareContentModel.title)) {
            params.putString("title", shareContentModel.title);//标题
            params.putString("summary", shareContentModel.content);//摘要
        } else {
            params.putString("title", shareContentModel.content);//标题
        }
        params.putString("targetUrl", shareContentModel.url); //目标Url

        ArrayList<String> imageUrls = new ArrayList<String>();
        // Only a non-empty value not starting with "/" is kept; a local path such as
        // "/sdcard/a.jpg" or an empty value is replaced by the fixed default image.
        if (!TextUtils.isEmpty(shareContentModel.imageUrl) && !shareContentModel.imageUrl.startsWith("/")) {
            imageUrls.add(shareContentModel.imageUrl);
        } else {
            imageUrls.add("http://static.example/css/img/common/track_640.jpg");
        }
        params.putStringArrayList("imageUrl", imageUrls);
        qqShareModel.setBundle(params);
        qqShareModel.setSdkShareLifeCycleListener(this);
        ShareService.getInstance().share(shareContentModel.type, activity, qqShareModel, shareResultCallBack);
    }

    public void sharePicToQQ(ShareWrapContentModel shareWrapContentModel, Activity activity, String imgPath, final IShareResultCallBack shareResultCallBack) {
        Uri uri = Uri.parse(imgPath);
        if ("file".equals(uri.getScheme())) {
            imgPath = uri.getEncodedPath();
        }
        // A leading "/" means a local file, handled fully in this branch; any other string is
        // treated as a remote image URL.
        if (imgPath.startsWith("/")) {
            //不是network or http
            File file = new File(imgPath);
            if (file.exists()) {

                //文件拷贝到 cacheDir
                try {
                    // Files already under the external storage root are shared in place; others
                    // are copied to a "capture" folder in the external cache under the same file
                    // name.
                    if (!file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        String fileName = file.getName();
                        File targetCacheFile = new File(activity.getExternalCacheDir().getAbsolutePath(), File.separator + "capture" + File.separator);
                        if (!targetCacheFile.exists()) {
                            targetCacheFile.mkdirs();
                        }
                        targetCacheFile = new File(targetCacheFile.getAbsolutePath(), fileName);
                        FileInputStream fis = null;
                        FileOutputStream fos = null;
                        try {
                            fis = new FileInputStream(file);
                            fos = new FileOutputStream(targetCacheFile);
                            FileUtils.copyStream(fis, fos);
                            // file is switched to the copy only after copyStream returns, so a
                            // failed copy leaves the original path.
                            file = targetCacheFile;
                            fis.close();
                            fos.flush();
                            fos.close();
                        } finally {
                            // closeQuietly closes the streams when an exception skipped the
                            // explicit close calls above.
                            StreamUtils.closeQuietly(fis);
                            StreamUtils.closeQuietly(fos);
                        }
                    }
                } catch (Exception e) {
                    // Any copy error, including a null external cache dir, is only printed; the
                    // share still proceeds.
                    e.printStackTrace();
                }

                // Shares the copy if it succeeded, otherwise the original file.
                sharePic(shareWrapContentModel, activity, file.getAbsolutePath(), shareResultCallBack);
            } else {
                shareResultCallBack.onShareFail(new ShareFailMsg(1, "文件不存在"));
            }
            return;
        }
        // Remote images are cached in the share folder under a name from checkAndChangePicName; an
        // existing cached file is reused without downloading.
        final String picName = FileUtils.checkAndChangePicName(imgPath);
        final String path = activity.getCacheDir().getAbsolutePath() + "/share/";
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        final File file = new File(path + picName);
        if (file.exists()) {
            sharePic(shareWrapContentModel, activity, file.getAbsolutePath(), shareResultCallBack);
        } else {
            try {
                // The download is asynchronous; onSuccess rechecks that the activity is still open
                // before writing.
                ShareUtils.getImageBytesByUrl(activity, imgPath, new IDataCallBack<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        if (activity.isFinishing()) {
                            shareResultCallBack.onShareFail(new ShareFailMsg(1, "页面已关闭"));
                            return;
                        }
                        FileOutputStream os = null;
                        try {
                            try {
                                os = new FileOutputStream(file);
                                os.write(bytes);
                                sharePic(shareWrapContentModel, activity, file.getAbsolutePath(), shareResultCallBack);
                            } catch (Exception e) {
                                // A failed write deletes the partial file so a later call does not
                                // reuse a broken cache entry.
                                file.delete();
                                shareResultCallBack.onShareFail(new ShareFailMsg(1, "网络异常"));
                            }
                        } finally {
                            StreamUtils.closeQuietly(os);
                        }

                    }

                    @Override
                    public void onError(int code, String message) {
                        shareResultCallBack.onShareFail(new ShareFailMsg(1, "网络异常"));
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown synchronously while starting the download, reported
                // like a network error.
                shareResultCallBack.onShareFail(new ShareFailMsg(1, "网络异常"));
            }
        }
    }

    /**
     * 分享到QQ的图片
     */
    private void sharePic(ShareWrapContentModel shareContentModel, Activity activity, String imgPath, IShareResultCallBack shareResultCallBack) {
        Bundle params = new Bundle();
        // Local image share: req_type 5 with the file path; appName here is the package name, not
        // the app label used in onClickShareToQQ.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imgPath);
        params.putString("appName", activity.getPackageName());
        params.putInt("cflag", 2);

        ShareModel.QQShareModel qqShareModel = new ShareModel.QQShareModel(getShareType(shareContentModel.type));
        qqShareModel.setBundle(params);
        qqShareModel.setSdkShareLifeCycleListener(this);
        ShareService.getInstance().share(shareContentModel.type, activity, qqShareModel, shareResultCallBack);
    }

    /**
     * Returns the listener last stored by any instance, or null before any has been set.
     */
    public static IUiListener getIUiListener() {
        return uiListener;
    }

    @Override
    public void setTencentIUIListener(IUiListener iUiListener) {
        // Writes the static field through the instance, so every QQShareHelper sees the new
        // listener.
        this.uiListener = iUiListener;
    }
}
