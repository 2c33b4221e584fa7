/*
 * Helpers for the hybrid web page. They cover deleting a temporary image and turning a picked
 * content URI into a file URI. They also launch the camera, album, video or file pickers with
 * request codes and extract a URL's host to check it against a domain. A further helper probes the
 * TTS engine and turns accessibility off on API 17 when the probe fails. openCamera stores its
 * output URI in the static tempUri.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.ximalaya.ting.android.mountains.pages.dialog.IFileUploadAction;
import com.ximalaya.ting.android.mountains.pages.dialog.IPhotoAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.HybridFragment;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;

public class WebUtil {
    private static final String TAG = "WebUtil";

    /**
     * Holds the output URI of the most recent openCamera call. It is cleared at the start of each
     * call.
     */
    public static Uri tempUri;

    public static void deleteTempImg(Uri tempImg) {
        // 删除图片
        if (tempImg != null) {
            // File(URI) accepts only absolute file: URIs, so tempImg must use that scheme; a
            // content: URI makes this constructor throw.
            File img = new File(URI.create(tempImg.toString()));
            if (img.exists()) {
                img.delete();
            }
        }
    }

    @SuppressLint("NewApi")
    public static Uri getRealUri(Context context, Uri fileUri) {

        // DocumentsContract exists from KitKat on, so document URIs are recognised only there.
        // Other URIs take the direct query branch.
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        String path = null;
        if (isKitKat && DocumentsContract.isDocumentUri(context, fileUri)) {
            String wholeID = DocumentsContract.getDocumentId(fileUri);
            // The document id is read as "type:id", and the second colon-separated part is used as
            // the MediaStore _ID. An id with no colon names no image, so null is returned.
            String[] idParts = wholeID.split(":");
            if (idParts.length < 2) {
                return null;
            }
            String id = idParts[1];

            // Looks the id up in external images. For example, document id image:42 queries _ID =
            // 42 and reads its DATA path.
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(fileUri, projection, null, null, null);
            // A null cursor returns the given URI unchanged, while a cursor without a DATA value
            // falls through to return null.
            if (cursor == null) {
                return fileUri;
            }
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, and the path
                // then stays null.
                if (column_index != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }
        // A found path is turned into a file: URI; an empty or missing path yields null.
        if (!TextUtils.isEmpty(path)) {
            return Uri.fromFile(new File(path));
        } else {
            return null;
        }
    }

    public static void openCamera(HybridFragment fragment, int onlyAccessAlbum) {
        tempUri = null;
        // Each capture gets a new file under ting/images in external storage, named by the current
        // millisecond.
        String path = Environment.getExternalStorageDirectory() + "/ting/images" + File.separator
                + System.currentTimeMillis() + ".jpg";
        File file = new File(path);
        // For a missing file, its parent folders are created. An existing file of the same name is
        // deleted before the camera writes to it.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        } else if (file.exists()) {
            file.delete();
        }

        tempUri = FileProviderUtil.fromFile(file);
        // Request code IMAGE_FROM_CAMERA marks album-only mode and 0 the default, so the result
        // handler can tell them apart.
        int cameraRequestCode = onlyAccessAlbum == 1 ? IPhotoAction.IMAGE_FROM_CAMERA : 0;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image to this URI instead of returning
        // a thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.replaceUriIfNeed(tempUri));
        // Started from the activity, not the fragment, so the result is delivered to the
        // activity's onActivityResult.
        fragment.getActivity().startActivityForResult(cameraIntent, cameraRequestCode);
    }

    public static void chosePic(HybridFragment fragment, int onlyAccessAlbum) {
        Intent dataIntent = new Intent(Intent.ACTION_PICK, null);
        dataIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Nothing is started unless onlyAccessAlbum is 1.
        if (onlyAccessAlbum == 1) {
            fragment.startActivityForResult(dataIntent, IPhotoAction.IMAGE_FROM_PHOTOS);
        }
    }

    public static void choseVideo(HybridFragment fragment) {
        Intent dataIntent = new Intent(Intent.ACTION_PICK, null);
        dataIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        fragment.startActivityForResult(dataIntent, IFileUploadAction.VIDEO_UPLOAD);
    }

    public static void choseFile(HybridFragment fragment, int onlyAccessAlbum) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");
        fragment.startActivityForResult(fileIntent, IFileUploadAction.FILE_UPLOAD);
    }

    public static String getHost(String urlStr) {
        urlStr = urlStr.toLowerCase();
        String fullHttp = "";
        if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
            fullHttp = urlStr;
        } else {
            fullHttp = "http://" + urlStr;
        }

        String host = "";
        try {
            URI uri = new URI(fullHttp);
            host = uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // URI.getHost returns null when it cannot read a server authority, and a parse failure
        // keeps the empty default. Both cases end as an empty host.
        if (host == null) {
            host = "";
        }
        // A host such as index.html, which comes from a bare file name, is treated as no host.
        if (host.endsWith(".html")||host.endsWith(".htm")){
            host="";
        }
        return host;
    }

    /**
     * 校验URL不需要https
     *
     * @param verifyHost
     * @param urlStr
     * @return
     */
    public static boolean verifyHost(String verifyHost, String urlStr) {
        // Matches when the URL's host equals the domain or is a subdomain of it, ignoring any
        // leading dot on verifyHost. For example, .example.com accepts a.example.com and
        // example.com but rejects notexample.com, because the suffix check needs the dot.
        String host = getHost(urlStr);
        Logger.d(TAG, "host:" + host);
        // A URL with no readable host never matches.
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String domain = verifyHost.trim().toLowerCase();
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        // A blank or lone-dot verifyHost is refused rather than matched.
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * 开启/关闭无障碍功能
     *
     * @param b true开启 false关闭
     */
    private static void switchAccessibility(Context context, boolean b) {
        // Acts only on API 17, where it calls the hidden setState of AccessibilityManager by
        // reflection with 1 or 0. Any failure is logged and ignored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (null == context) {
                return;
            }
            try {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                Class saClass = accessibilityManager.getClass();
                Method setState = saClass.getDeclaredMethod("setState", int.class);
                Logger.log("WebUtil_switchAccessibility " + (b ? "开" : "关"));
                setState.setAccessible(true);
                setState.invoke(accessibilityManager, b ? 1 : 0);
            } catch (Exception e) {
                Logger.log("WebUtil_Exception" + e.getMessage());
            }
        }
    }

    private static TextToSpeech.OnInitListener onInitListener;

    /**
     * 检测TTS引擎是否可用
     */
    public static void checkTTSEngine(final Context context) {
        Logger.log("WebUtil_checkTTSEngine ");
        // A one-element array lets the listener reach the engine, which is created and assigned
        // after the listener.
        final TextToSpeech[] tts = new TextToSpeech[1];
        onInitListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // TextToSpeech.ERROR is -1, so any other status counts as a working engine.
                boolean success = -1 != status;
                Logger.log("WebUtil_checkTTSEngine是否成功 " + success);
                // The engine serves only as a probe, so it is shut down whether or not init
                // succeeded.
                if (tts[0] != null) {
                    tts[0].shutdown();
                }
                // Only a failed init turns accessibility off, and switchAccessibility does so only
                // on API 17.
                if (!success) {
                    switchAccessibility(context, false);
                } else {
                    onInitListener = null;
                }
            }
        };
        tts[0] = new TextToSpeech(context, onInitListener);
    }
}
