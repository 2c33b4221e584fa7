/*
 * Serves the "XMImage" Flutter channel: it picks, crops and uploads images, reports a bitmap's
 * dominant colour, and keeps image bytes in a small file cache. Camera, gallery and crop requests
 * launch another activity, so their Result is parked in callbackMap under the current activity and
 * answered in onActivityResult, which turns the camera file, the gallery query or crop_output_path
 * into the reply. Colour lookups quantise pixels into 15-bit buckets, pick the most frequent
 * bucket that is neither near white nor near black, and fall back to single pixels. Cached bytes
 * live in the app cache's flutter_bmp folder, named by the MD5 of their url.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.pages.dialog.MenuDialog;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.ImageLoadFresco;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;
import com.ximalaya.ting.android.mountains.utils.UploadUtils;
import com.ximalaya.ting.android.player.MD5;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ImagePlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMImage";
    private static final String TAG = "ImagePicker";
    static final String PICKER_CAMERA = "camera";
    static final String PICKER_ALBUM = "photos";
    private static final String PROMISE_RESULT_SUCCESS = Boolean.TRUE.toString();
    /**
     * Error code string "false", used by the picker, crop and permission failures that carry a
     * localised message.
     */
    static final String PROMISE_RESULT_FAIL = Boolean.FALSE.toString();
    private static final int QUANTIZE_WORD_WIDTH = 5;
    /**
     * Five bits per channel: the mask is 31, so a packed colour fits in 15 bits and the histogram
     * needs 32768 buckets.
     */
    private static final int QUANTIZE_WORD_MASK = (1 << QUANTIZE_WORD_WIDTH) - 1;

    public ImagePlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }


    /**
     * Pending Flutter replies for activity-based requests, keyed by the activity that launched
     * them; a second request from the same activity replaces the earlier Result before it is
     * answered.
     */
    protected HashMap<Activity, MethodChannel.Result> callbackMap = new HashMap<>();
    static String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    /**
     * Source menu shown by ChooseImageTask and dismissed by ItemClickListener.
     */
    MenuDialog dialog;
    /**
     * Where the current crop writes; set by clipImage and checked by the crop branch of
     * onActivityResult, so only one crop is tracked at a time.
     */
    private String crop_output_path;


    @Override
    public String getName() {
        return NAME;
    }

    public void chooseImage(MethodCall methodCall, MethodChannel.Result result) {
        String type = methodCall.<String>argument("type");
        int imageCount = methodCall.<Integer>argument("imageCount");

        // Stored before the task is posted so the reply is waiting when the camera or gallery
        // activity returns; with an unknown type it is answered only after the user picks from the
        // menu and that activity returns.
        callbackMap.put(registrar.activity(), result);

        // Showing a dialog and starting activities happen on the UI thread, so the work is posted
        // rather than run inline.
        HandleManager.postOnUIThread(new ChooseImageTask(this, type, result));
    }

    public void clipImage(MethodCall methodCall, MethodChannel.Result result) {
        String path = methodCall.<String>argument("path");
        File infile = new File(path);
        // A missing input file fails at once and parks nothing in callbackMap.
        if (!infile.exists()) {
            result.error(PROMISE_RESULT_FAIL, registrar.context().getString(R.string.promise_reject_params_error), null);
        } else {
            Activity activity = registrar.activity();
            // Starts the crop activity on the file's content Uri; the returned File is where the
            // cropped image should appear, and its path is remembered for onActivityResult.
            File outFile = MediaUtils.startMaxSizeCutPic(activity, infile, FileUtils.getUriFromFile(registrar.context().getApplicationContext(), infile), 0, 0);
            crop_output_path = outFile.getPath();
            callbackMap.put(activity, result);
        }
    }

    public void uploadImage(MethodCall methodCall, MethodChannel.Result result) {
        String uploadUrl = methodCall.<String>argument("uploadUrl");
        boolean original = methodCall.<Boolean>argument("original");
        List<String> imageUrls = methodCall.<List<String>>argument("imageUrls");
        List<String> result_list = new ArrayList<>();
        // Keeps only non-empty urls, e.g. ["", "a.jpg", "b.jpg"] becomes ["a.jpg", "b.jpg"].
        for (int i = 0; i < imageUrls.size(); i++) {
            String url = imageUrls.get(i);
            if (!TextUtils.isEmpty(url)) {
                result_list.add(url);
            }

        }
        // Only the first remaining url is uploaded (a.jpg above); at least one non-empty url is
        // required, since get(0) on an empty list throws IndexOutOfBoundsException.
        String lastUrl = result_list.get(0);
        UploadUtils.uploadImage(uploadUrl, lastUrl, original, new IGetDataCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                result.success(s);
            }

            @Override
            public void onError(int code, String message) {
                // The numeric error code is sent as a string, e.g. 404 becomes "404".
                result.error((code + ""), message, null);
            }
        });
    }


    /**
     * Answers the Result parked for the current activity according to which launch returned;
     * returns false for unknown request codes or when nothing is parked, so other handlers can
     * take the result, and true once a reply has been sent.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case MediaUtils.ACTION_FROM_CAMERA:
                final ArrayList<String> tempPhotos = new ArrayList<>();
                // remove both fetches and clears the pending reply, so one activity result answers
                // it exactly once.
                MethodChannel.Result result = callbackMap.remove(registrar.activity());
                if (result == null) {
                    return false;
                }

                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // Asks FileUtils for the same temp file name the camera was given; the
                        // reply is a one-element list holding its path.
                        File tempFile = FileUtils.createTempFile(registrar.context().getApplicationContext(), TEMP_IMAGE_FILE_NAME);
                        if (null != tempFile && tempFile.exists()) {
                            tempPhotos.add(tempFile.getPath());
                            result.success(tempPhotos);
                        } else {
                            result.error(PROMISE_RESULT_FAIL, registrar.context().getString(R.string.promise_take_photo_failed), null);
                        }
                    } else {
                        result.error(PROMISE_RESULT_FAIL, registrar.context().getString(R.string.promise_take_photo_failed), null);
                    }
                } catch (Exception e) {
                    // Any exception becomes a generic error with code "-1" so the Flutter side
                    // still gets an answer.
                    result.error("-1", "error", null);
                }

                return true;
            case MediaUtils.ACTION_FROM_ALBUM:
                final ArrayList<String> photoList = new ArrayList<>();

                MethodChannel.Result albumResult = callbackMap.remove(registrar.activity());
                if (albumResult == null) {
                    return false;
                }

                try {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // With RESULT_OK but no Uri in the intent, success is still sent, with an
                        // empty list.
                        if (null != data.getData()) {
                            Uri uri = data.getData();
                            // Resolves the picked image to a file path through the MediaStore DATA
                            // column, reading only the first row.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            Cursor cursor = registrar.context().getApplicationContext().getContentResolver().query(uri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                try {
                                    cursor.moveToFirst();

                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    String realPath = cursor.getString(columnIndex);
                                    photoList.add(realPath);
                                } finally {
                                    // Closed in finally so the cursor is released even when
                                    // reading the column throws.
                                    cursor.close();
                                }
                            }
                        }

                        albumResult.success(photoList);
                    } else {
                        albumResult.error(PROMISE_RESULT_FAIL, registrar.context().getString(R.string.promise_select_photo_failed), null);
                    }
                } catch (Exception e) {
                    albumResult.error("-1", "error", null);
                }


                return true;
            case MediaUtils.ACTION_FROM_CROP:
                
                MethodChannel.Result cropResult = callbackMap.remove(registrar.activity());
                if (cropResult == null) {
                    return false;
                }
                try {
                    // Success needs RESULT_OK and a crop output file that exists; the reply is
                    // that single path, not a list.
                    if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(crop_output_path) && new File(crop_output_path).exists()) {
                        cropResult.success(crop_output_path);
                    } else {
                        cropResult.error(PROMISE_RESULT_FAIL, registrar.context().getString(R.string.promise_select_photo_failed), null);
                    }

                } catch (Exception e) {
                    cropResult.error("-1", "error", null);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Routes each channel method name to its handler; each handler replies on result itself,
     * several of them asynchronously.
     */
    @Override
    public void realMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "chooseImage":
                chooseImage(methodCall, result);
                break;
            case "uploadImage":
                uploadImage(methodCall, result);
                break;
            case "clipImage":
                clipImage(methodCall, result);
                break;
            case "cacheImageProvider":
                cacheImageProvider(methodCall, result);
                break;
            case "getVibrantColorByByte":
                getVibrantColorByByte(methodCall, result);
                break;

            case "getMainColor":
                getMainColor(methodCall, result);
                break;


            case "getFileFromCache":
                getFileFromCache(methodCall, result);
                break;

            case "putFile":
                putFile(methodCall, result);
                break;
        }
    }

    /**
     * Treats "data" as raw ARGB_8888 pixels of a fixed 100x100 image, so it must hold at least
     * 100*100*4 = 40000 bytes for copyPixelsFromBuffer; replies with the dominant colour split
     * into a, r, g and b.
     */
    private void getVibrantColorByByte(MethodCall methodCall, final MethodChannel.Result result) {
        byte[] data = methodCall.<byte[]>argument("data");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        getBitmapMainColor(bitmap, new IColorCallBack() {
            @Override
            public void colorCallBack(int color) {
                // E.g. colour 0xFFC86432 is sent as a=255, r=200, g=100, b=50.
                Map<String, Integer> results = new HashMap<>();
                results.put("a", Color.alpha(color));
                results.put("r", Color.red(color));
                results.put("g", Color.green(color));
                results.put("b", Color.blue(color));
                result.success(results);
            }
        });
    }

    /**
     * Loads "url" through Fresco and replies with the dominant colour of the decoded bitmap in the
     * same a/r/g/b map; a null bitmap or a load failure replies with code "fail".
     */
    private void getMainColor(MethodCall methodCall, final MethodChannel.Result result) {
        ImageLoadFresco.LoadImageFrescoBuilder loadImageFrescoBuilder = new ImageLoadFresco.LoadImageFrescoBuilder(registrar.context(), null, methodCall.<String>argument("url"));
        loadImageFrescoBuilder.setBitmapDataSubscriber(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                if (bitmap != null) {
                    getBitmapMainColor(bitmap, new IColorCallBack() {
                        @Override
                        public void colorCallBack(int color) {
                            Map<String, Integer> results = new HashMap<>();
                            results.put("a", Color.alpha(color));
                            results.put("r", Color.red(color));
                            results.put("g", Color.green(color));
                            results.put("b", Color.blue(color));
                            result.success(results);
                        }
                    });
                } else {
                    result.error("fail", "fail", null);
                }
            }

            @Override
            protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<CloseableImage>> dataSource) {
                result.error("fail", "fail", null);
            }
        }).build();
    }

    /**
     * Receives the chosen colour as a packed ARGB int.
     */
    public interface IColorCallBack {
        void colorCallBack(int color);
    }


    /**
     * Tries the histogram pick, then the centre pixel, then the top-right pixel, moving on while
     * the value is 0 (transparent black, also what an empty pick returns) or -1 (opaque white,
     * 0xFFFFFFFF). A final -1 becomes DEFUALT_WHITE_COLOR; a final 0 is passed on as is. A null or
     * recycled bitmap reports 0 without sampling.
     */
    public static void getBitmapMainColor(Bitmap bitmap, IColorCallBack callBack) {
        if (bitmap == null || bitmap.isRecycled()) {
            if (callBack != null) {
                callBack.colorCallBack(0);
            }
            return;
        }
        int mainColor = 0;

        try {
            mainColor = getMainColor(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mainColor == -1 || mainColor == 0) {
            try {
                mainColor = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mainColor == -1 || mainColor == 0 ) {
                try {
                    mainColor = bitmap.getPixel(bitmap.getWidth() - 1, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        if (mainColor == -1) {
            mainColor = DEFUALT_WHITE_COLOR;
        }
        if (callBack != null) {
            callBack.colorCallBack(mainColor);
        }
    }


    /**
     * Reads bits 10 to 14 of a packed 15-bit colour, e.g. 25990 gives 25.
     */
    static int quantizedRed(int color) {
        return (color >> (QUANTIZE_WORD_WIDTH + QUANTIZE_WORD_WIDTH)) & QUANTIZE_WORD_MASK;
    }

    /**
     * Reads bits 5 to 9, e.g. 25990 gives 12.
     */
    static int quantizedGreen(int color) {
        return (color >> QUANTIZE_WORD_WIDTH) & QUANTIZE_WORD_MASK;
    }

    /**
     * Reads bits 0 to 4, e.g. 25990 gives 6.
     */
    static int quantizedBlue(int color) {
        return color & QUANTIZE_WORD_MASK;
    }

    private static int approximateToRgb888(int color) {
        return approximateToRgb888(quantizedRed(color), quantizedGreen(color), quantizedBlue(color));
    }

    /**
     * Widens each 5-bit channel to 8 bits by shifting left 3, so 25, 12, 6 become 200, 96, 48; the
     * low three bits stay zero, so 31 maps to 248, not 255.
     */
    static int approximateToRgb888(int r, int g, int b) {
        return Color.rgb(modifyWordWidth(r, QUANTIZE_WORD_WIDTH, 8),
                modifyWordWidth(g, QUANTIZE_WORD_WIDTH, 8),
                modifyWordWidth(b, QUANTIZE_WORD_WIDTH, 8));
    }

    /**
     * Keeps the top five bits of each channel and packs red highest, e.g. (200, 100, 50) gives
     * 25<<10 | 12<<5 | 6 = 25990; alpha is dropped.
     */
    private static int quantizeFromRgb888(int color) {
        int r = modifyWordWidth(Color.red(color), 8, QUANTIZE_WORD_WIDTH);
        int g = modifyWordWidth(Color.green(color), 8, QUANTIZE_WORD_WIDTH);
        int b = modifyWordWidth(Color.blue(color), 8, QUANTIZE_WORD_WIDTH);
        return r << (QUANTIZE_WORD_WIDTH + QUANTIZE_WORD_WIDTH) | g << QUANTIZE_WORD_WIDTH | b;
    }

    /**
     * 获取图片的主色
     */
    private static int getMainColor(Bitmap bitmap) {
        // Samples only a top-left square whose side is 2% of the bitmap width, e.g. 20x20 = 400
        // pixels for a 1000-pixel-wide image; widths under 50 give side 0, and the bitmap must be
        // at least that side tall or getPixels throws.
        double ratio = 0.02;
        int bitmapWidth = (int) (ratio * bitmap.getWidth());
        // get pixels
        int pixels[] = new int[bitmapWidth * bitmapWidth];
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapWidth);

        // One counter per 15-bit quantised colour, 32768 in all.
        final int[] hist = new int[1 << (QUANTIZE_WORD_WIDTH + QUANTIZE_WORD_WIDTH + QUANTIZE_WORD_WIDTH)];
        for (int color : pixels) {
            int quantizedColor = quantizeFromRgb888(color);
            hist[quantizedColor]++;
        }

        // Scratch array reused by every shouldIgnoreColor call.
        float[] hsl = new float[3];
        int mostRep = Integer.MIN_VALUE;
        int rep = 0;
        // Buckets whose colour is near white or near black are zeroed and skipped; among the rest
        // the lowest-index bucket with the highest count wins, because a tie does not beat the
        // stored count.
        for (int i = 0; i < hist.length; i++) {
            int count = hist[i];
            if (count > 0 && shouldIgnoreColor(i, hsl)) {
                hist[i] = 0;
            } else if (count > 0 && rep < count) {
                rep = count;
                mostRep = i;
            }
        }
        // No surviving bucket, e.g. an all-white sample, returns 0 so the caller falls back to
        // single pixels.
        if (mostRep == Integer.MIN_VALUE) {
            return 0;
        } else {
            // Turns the winning bucket back into an opaque RGB colour whose channels have their
            // low three bits zero.
            return approximateToRgb888(mostRep);
        }


    }

    /**
     * Light grey reported when every fallback ends at opaque white.
     */
    public static final int DEFUALT_WHITE_COLOR = Color.parseColor("#E6E6E6");

    /**
     * Judges a bucket by its widened RGB form, converted to HSL in the caller's array.
     */
    private static boolean shouldIgnoreColor(int color, float[] hsl) {
        int rgb = approximateToRgb888(color);
        ColorUtils.colorToHSL(rgb, hsl);
        return !isAllowed(rgb, hsl);
    }

    public static boolean isAllowed(int color, float[] hsl) {
        return !isWhite(hsl)
                && !isBlack(hsl);
    }

    /**
     * Lightness at or below 1% counts as black.
     */
    private static boolean isBlack(float[] hsl) {
        return hsl[2] <= 0.01f;
    }

    /**
     * Lightness at or above 95% counts as white, e.g. widened 248, 248, 248 has lightness about
     * 0.97 and is ignored.
     */
    private static boolean isWhite(float[] hsl) {
        return hsl[2] >= 0.95f;
    }

    /**
     * Loads the image at "url" and returns the path of its file in Fresco's disk cache.
     */
    private void cacheImageProvider(MethodCall methodCall, final MethodChannel.Result result) {

        // The Fresco load only makes sure the image has been fetched; the reply comes from the
        // disk cache.
        ImageLoadFresco.LoadImageFrescoBuilder loadImageFrescoBuilder = new ImageLoadFresco.LoadImageFrescoBuilder(registrar.context(), null, methodCall.<String>argument("url"));

        loadImageFrescoBuilder.setBitmapDataSubscriber(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Looks the image up in Fresco's main disk cache under a SimpleCacheKey built from
                // the url string; no entry fails the call with "fail".
                com.facebook.binaryresource.BinaryResource resource = Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(Uri.parse(methodCall.<String>argument("url")).toString()));
                if (resource == null) {
                    result.error("fail", "fail", null);
                    return;
                }
                // The resource is cast to a file-backed one, and that file's absolute path is the
                // reply.
                File localFile = ((com.facebook.binaryresource.FileBinaryResource) resource).getFile();
                result.success(localFile.getAbsolutePath());
            }

            @Override
            protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<CloseableImage>> dataSource) {
                result.error("fail", "fail", null);
            }


        }).build();
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality value 100 has no effect.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


    /**
     * Looks in cache/flutter_bmp for the file that putFile named by the MD5 of "url" and replies
     * with its absolute path, or null when the folder or file is missing.
     */
    public void getFileFromCache(MethodCall methodCall, final MethodChannel.Result result) {
        String url = methodCall.<String>argument("url");
        String cachePath = registrar.context().getCacheDir().getAbsolutePath() + "/flutter_bmp/";
        File file = new File(cachePath);
        if (!file.exists()) {
            result.success(null);
            return;
        }
        String fileName = MD5.md5(url);
        File[] list = file.listFiles();
        for (File f :
                list) {
            // Linear scan by exact name; the first match answers.
            if (fileName.equals(f.getName())) {
                result.success(f.getAbsolutePath());
                return;
            }

        }

        result.success(null);
    }

    /**
     * Overwrites file with bytes and closes the stream in finally; an IOException is only printed,
     * so the caller does not learn of a failed write.
     */
    private void writeBytesToFile(byte[] bytes, File file) {
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores "data" in cache/flutter_bmp under the MD5 of "url", replacing any earlier entry for
     * the same url, and replies success(null) whether or not the write succeeded.
     */
    public void putFile(MethodCall methodCall, final MethodChannel.Result result) {
        byte[] bytes = methodCall.<byte[]>argument("data");
        String url = methodCall.<String>argument("url");
        String cachePath = registrar.context().getCacheDir().getAbsolutePath() + "/flutter_bmp/";
        File file = new File(cachePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        String fileName = MD5.md5(url);
        File imageFile = new File(file, fileName);
        writeBytesToFile(bytes, imageFile);
        result.success(null);
    }


    /**
     * Changes a channel's bit width by shifting toward the target and masking to targetWidth bits,
     * e.g. 200 from 8 to 5 bits is 200>>3 = 25, and 25 from 5 to 8 bits is 25<<3 = 200.
     */
    private static int modifyWordWidth(int value, int currentWidth, int targetWidth) {
        int newValue;
        if (targetWidth > currentWidth) {
            newValue = value << (targetWidth - currentWidth);
        } else {
            newValue = value >> (currentWidth - targetWidth);
        }
        return newValue & ((1 << targetWidth) - 1);
    }


}
