/*
 * Exposes a React Native module named Image that lets script code take or pick a photo, crop an
 * image file and upload an image. chooseImage and clipImage store the caller's promise in
 * callbackMap, keyed by the current activity, and register this module as an activity event
 * listener before launching the system screen on the UI thread. onActivityResult then unregisters
 * the listener, takes the promise for that activity out of the map and settles it according to the
 * request code. When chooseImage shows the menu, the click goes through an AspectJ closure to
 * onItemClick_aroundBody0, which asks for a permission before opening the camera or album.
 * uploadImage needs no activity and settles its promise from an upload callback.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.pages.container.ContainerActivity;
import com.ximalaya.ting.android.mountains.pages.dialog.MenuDialog;
import com.ximalaya.ting.android.mountains.utils.FileUtils;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;
import com.ximalaya.ting.android.mountains.utils.PermissionManager;
import com.ximalaya.ting.android.mountains.utils.RNHelper;
import com.ximalaya.ting.android.mountains.utils.UploadUtils;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * [Image]
 * 1. 选择或拍摄图片
 * 2. 裁剪图片
 * 3. 上传图片
 */
@ReactModule(name = ImageModule.NAME)
public class ImageModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public static final String NAME = "Image";
    private static final String TAG = "ImagePicker";
    private static final String PICKER_CAMERA = "camera";
    private static final String PICKER_ALBUM = "photos";
    /**
     * The rejection code strings are "true" and "false". Every rejection from a parameter,
     * permission or result check in this module uses "false".
     */
    private static final String PROMISE_RESULT_SUCCESS = Boolean.TRUE.toString();
    static final String PROMISE_RESULT_FAIL = Boolean.FALSE.toString();
    /**
     * The camera output file name. chooseImage and the dialog path create the temp file with this
     * name, and the camera branch of onActivityResult rebuilds it by the same name to find the
     * photo.
     */
    static String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    /**
     * Holds at most one pending promise per activity: a second call from the same activity
     * replaces the first. The weak keys let an activity's entry go once the activity is no longer
     * referenced elsewhere.
     */
    protected WeakHashMap<Activity, Promise> callbackMap = new WeakHashMap<>();
    /**
     * Set by clipImage to the crop target path and read by the crop branch of onActivityResult.
     * Only the latest crop is tracked.
     */
    private String crop_output_path;
    /**
     * Kept as a field so onItemClick_aroundBody0 can dismiss the menu after handling a choice.
     */
    MenuDialog dialog;
    /**
     * Static join point descriptors, filled once by the static initializer: tjp_0 describes the
     * MenuDialog.show call and tjp_1 the onItemClick execution.
     */
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    private static JoinPoint.StaticPart ajc$tjp_1 = null;

    static {
        ajc$preClinit();
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("ImageModule.java", ImageModule.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "show", "com.ximalaya.ting.android.mountains.pages.dialog.MenuDialog", "", "", "", "void"),
                147);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onItemClick", "com.ximalaya.ting.android.mountains.rn.modules.ImageModule$1$1",
                        "android.widget.AdapterView:android.view.View:int:long", "parent:view:position:id", "", "void"),
                104);
    }

    public ImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Rejects when imageCount is 0 or when the current activity is not a ContainerActivity.
     * imageCount is only checked and is not passed on, so the camera and album paths each return a
     * single image.
     */
    @ReactMethod
    public void chooseImage(ReadableMap params, final Promise promise) {
        final String type = RNHelper.optStringFromRMap(params, "type");
        int imageCount = RNHelper.optIntFromRMap(params, "imageCount");
        if (imageCount == 0 || !(getCurrentActivity() instanceof ContainerActivity)) {
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        // The promise and listener are registered before the picker is launched, so
        // onActivityResult can find the promise for this activity when the result comes back.
        callbackMap.put(getCurrentActivity(), promise);
        getReactApplicationContext().addActivityEventListener(ImageModule.this);
        // Posted to the UI thread because this work creates and shows a dialog and starts other
        // screens.
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                // A type of "camera" or "photos" skips the menu and also skips the permission
                // check that the menu path does. Any other value, including a missing one, shows
                // the menu.
                if (TextUtils.equals(PICKER_CAMERA, type)) {
                    // take a photo directly
                    MediaUtils.getFromCamera(getCurrentActivity(), FileUtils.createTempFile(getReactApplicationContext().getApplicationContext(), TEMP_IMAGE_FILE_NAME));
                } else if (TextUtils.equals(PICKER_ALBUM, type)) {
                    // pick from the album directly
                    MediaUtils.getFromPhotos(getCurrentActivity());
                } else {
                    // let the user choose between album and camera
                    dialog = new MenuDialog(getCurrentActivity(), R.string.picker_dialog_title, R.array.picker_dialog_select_type, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            try {
                                // The click is routed through ViewClickAspectJ with a closure that
                                // carries the module, the promise, the click arguments and a join
                                // point. The closure's run calls onItemClick_aroundBody0.
                                ViewClickAspectJ.getInstance().aroundOnItemClick(new ImageModule$1$1$AjcClosure1(new Object[]{ImageModule.this, promise, adapterView, view, Conversions.intObject(position), Conversions.longObject(id), Factory.makeJP(ajc$tjp_1, this, this, new Object[]{adapterView, view, Conversions.intObject(position), Conversions.longObject(id)})}).linkClosureAndJoinPoint(69648));
                            } catch (Throwable undeclared) {
                                // Rethrows the caught Throwable unchanged, including checked ones,
                                // through the generic sneakyThrow.
                                throw sneakyThrow(undeclared);
                            }
                        }
                    });
                    dialog.setTitleColor(getCurrentActivity().getResources().getColor(R.color.color_D0D0D0));
                    // This join point for the show call is passed to PluginAgent. The finally
                    // block runs afterDialogShow even if show throws.
                    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, dialog);
                    try {
                        dialog.show();
                    } finally {
                        PluginAgent.aspectOf().afterDialogShow(joinPoint);
                    }
                }
            }
        });
    }

    // rethrows a throwable from the woven advice without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Rejects when the path is empty, size is -1, the file does not exist or no activity is
     * attached. Apart from the -1 check, size is not used. Only width and height reach the crop
     * call.
     */
    @ReactMethod
    public void clipImage(ReadableMap params, final Promise promise) {
        String path = RNHelper.optStringFromRMap(params, "path");
        if (TextUtils.isEmpty(path)) {
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        int size = RNHelper.optIntFromRMap(params, "size");
        if (size == -1) {
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        final File file = new File(path);
        if (!file.exists()) {
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_view_not_attach));
            return;
        }
        final int width = RNHelper.optIntFromRMap(params, "width");
        final int height = RNHelper.optIntFromRMap(params, "height");
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = FileUtils.getUriFromFile(getReactApplicationContext().getApplicationContext(), file);
                // Non-positive sizes become 0: width -5 gives 0, width 300 stays 300. What 0 means
                // is left to MediaUtils.startMaxSizeCutPic.
                int cropWidth = width <= 0 ? 0 : width;
                int cropHeight = height <= 0 ? 0 : height;
                File targetFile = MediaUtils.startMaxSizeCutPic(activity, file, uri, cropWidth, cropHeight);
                // The target path is saved so the crop branch of onActivityResult can check that
                // the output file exists and resolve with it.
                crop_output_path = targetFile.getPath();
                // The promise and listener are registered after the crop screen is started. This
                // still happens before its result is delivered, because the result comes back
                // later through onActivityResult.
                callbackMap.put(activity, promise);
                getReactApplicationContext().addActivityEventListener(ImageModule.this);
            }
        });

    }

    @ReactMethod
    public void uploadImage(ReadableMap params, final Promise promise) {
        // Rejects when the imageUrls key is missing or null. An empty or all-invalid list is
        // caught later by the imgList check.
        if (!params.hasKey("imageUrls") || params.isNull("imageUrls")) {
            Log.e(TAG, "uploadImage:  imageUrls is empty");
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        String uploadUrl = RNHelper.optStringFromRMap(params, "uploadUrl");
        if (TextUtils.isEmpty(uploadUrl)) {
            Log.e(TAG, "uploadImage:  uploadUrl is empty");
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        // original defaults to false when the key is missing or null.
        boolean isOriginal = params.hasKey("original") && !params.isNull("original") ? params.getBoolean("original") : false;

        ReadableArray imageUrls = params.getArray("imageUrls");
        List<String> imgList = new ArrayList<>();
        // Keeps only non-empty string entries. For example, ["", 3, "a.jpg", "b.jpg"] becomes
        // ["a.jpg", "b.jpg"], and only "a.jpg" is uploaded.
        for (int i = 0; i < imageUrls.toArrayList().size(); i++) {
            Object item = imageUrls.toArrayList().get(i);
            if (item instanceof String){
                String imageUrl = (String)item;
                if (!TextUtils.isEmpty(imageUrl)){
                    imgList.add(imageUrl);
                }
            }
        }
        if (imgList.isEmpty()) {
            Log.e(TAG, "uploadImage:  imageUrls is empty");
            promise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        // only the first image is uploaded
        UploadUtils.uploadImage(uploadUrl, imgList.get(0), isOriginal, new IGetDataCallBack<String>() {
            @Override
            public void onSuccess(String url) {
                // Resolves with the URL string that the upload callback returns.
                promise.resolve(url);
            }

            @Override
            public void onError(int code, String message) {
                // The numeric error code becomes the rejection code string, so it differs from the
                // "false" code used by the checks above.
                promise.reject(String.valueOf(code), message);
            }
        });
    }

    /**
     * The body of the menu item click. It first reports the join point to PluginAgent. Position 1
     * asks for the camera permission and then opens the camera, and position 0 asks for the
     * storage permission and then opens the album. Other positions launch nothing. The menu is
     * dismissed after every position.
     */
    static final void onItemClick_aroundBody0(final ImageModule imageModule, final Promise promise, AdapterView adapterView, View view, int position, long id, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onItemLick(joinPoint);
        switch (position) {
            default: {
                break;
            }
            case 1: {
                // The current activity is passed both as the context and, cast, as the permission
                // request callback. The map pairs the requested permission with a string resource
                // for PermissionManager.
                PermissionManager.checkPermission(imageModule.getCurrentActivity(), (PermissionManager.ISetRequestPermissionCallBack) imageModule.getCurrentActivity(), new HashMap<String, Integer>() {
                    {
                        this.put("android.permission.CAMERA", R.string.host_deny_perm_camera);
                    }
                }, new PermissionManager.IPermissionListener() {

                    @Override
                    public void havedPermissionOrUseAgree() {
                        // Uses the same temp file name that the camera branch of onActivityResult
                        // later looks up.
                        MediaUtils.getFromCamera(imageModule.getCurrentActivity(), FileUtils.createTempFile(imageModule.getReactApplicationContext().getApplicationContext(), TEMP_IMAGE_FILE_NAME));
                    }

                    @Override
                    public void userReject(Map<String, Integer> map) {
                        // On denial, the map entry and listener are removed before the promise is
                        // rejected, so no later onActivityResult call finds this promise.
                        imageModule.callbackMap.remove(imageModule.getCurrentActivity());
                        imageModule.getReactApplicationContext().removeActivityEventListener(imageModule);
                        promise.reject(PROMISE_RESULT_FAIL, imageModule.getReactApplicationContext().getString(R.string.promise_take_photo_failed));
                    }
                }, "\u7528\u4e8e\u6536\u96c6\u610f\u89c1\u53cd\u9988");
                break;
            }
            case 0: {
                PermissionManager.checkPermission(imageModule.getCurrentActivity(), (PermissionManager.ISetRequestPermissionCallBack) imageModule.getCurrentActivity(), new HashMap<String, Integer>() {
                    {
                        this.put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.host_deny_perm_storage);
                    }
                }, new PermissionManager.IPermissionListener() {

                    @Override
                    public void havedPermissionOrUseAgree() {
                        // "mounted" is the value of Environment.MEDIA_MOUNTED. The album opens
                        // only when external storage is mounted. Otherwise the promise is rejected
                        // with the no-storage message.
                        if (Environment.getExternalStorageState().equals("mounted")) {
                            MediaUtils.getFromPhotos(imageModule.getCurrentActivity());
                        } else {
                            promise.reject(PROMISE_RESULT_FAIL, imageModule.getReactApplicationContext().getString(R.string.toast_no_sdcard));
                        }
                    }

                    @Override
                    public void userReject(Map<String, Integer> map) {
                        imageModule.callbackMap.remove(imageModule.getCurrentActivity());
                        imageModule.getReactApplicationContext().removeActivityEventListener(imageModule);
                        promise.reject(PROMISE_RESULT_FAIL, imageModule.getReactApplicationContext().getString(R.string.promise_select_photo_failed));
                    }
                }, "\u7528\u4e8e\u4e0a\u4f20\u60a8\u7684\u56fe\u7247\u6587\u4ef6");
            }
        }
        // Runs after the switch for every position, including those that launch nothing.
        imageModule.dialog.dismiss();
    }

    /**
     * Intentionally empty: it is required by ActivityEventListener, and new intents play no part
     * in this module's flows.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * The listener is removed before the switch for every request code, so each registration
     * handles one result. The request code then selects the camera, album or crop branch, and each
     * branch takes its promise out of callbackMap for the given activity.
     */
    @Override
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, Intent data) {
        getReactApplicationContext().removeActivityEventListener(this);
        switch (requestCode) {
            // camera
            case MediaUtils.ACTION_FROM_CAMERA:
                // Removing the entry both fetches the promise and clears it, so the same result
                // cannot settle it twice.
                final Promise cameraPromise = callbackMap.remove(activity);
                if (resultCode != Activity.RESULT_OK) {
                    cameraPromise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_take_photo_failed));
                    return;
                }
                // The photo path does not come from the returned intent: the temp file is rebuilt
                // by name and must exist. On success the promise resolves with a one-element array
                // holding its path.
                File file = FileUtils.createTempFile(getReactApplicationContext().getApplicationContext(), TEMP_IMAGE_FILE_NAME);
                if (file == null || !file.exists()) {
                    cameraPromise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_take_photo_failed));
                    return;
                }
                WritableArray cameraResult = Arguments.createArray();
                cameraResult.pushString(file.getPath());
                cameraPromise.resolve(cameraResult);

                break;
            // image library
            case MediaUtils.ACTION_FROM_ALBUM:
                final Promise albumPromise = callbackMap.remove(activity);
                // A cancelled picker or a null intent rejects. A non-null intent with no usable
                // path still resolves, with an empty array.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    albumPromise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_select_photo_failed));
                    return;
                }
                // The album result resolves with an array. It is empty when the intent has no URI,
                // the query returns no cursor, or the cursor has no row or no DATA column.
                // Otherwise it holds the path read from the DATA column of the first row.
                WritableArray albumResult = Arguments.createArray();
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getReactApplicationContext().getApplicationContext().getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && columnIndex >= 0) {
                                String picturePath = cursor.getString(columnIndex);
                                albumResult.pushString(picturePath);
                            }
                        } finally {
                            // The cursor is closed in finally, so it is released even if reading
                            // the column throws.
                            cursor.close();
                        }
                    }
                }
                albumPromise.resolve(albumResult);
                break;
            // crop
            case MediaUtils.ACTION_FROM_CROP:
                final Promise cropPromise = callbackMap.remove(activity);
                // Rejects when the crop was not confirmed, no target path was recorded, or the
                // output file is missing.
                if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(crop_output_path) || !new File(crop_output_path).exists()) {
                    cropPromise.reject(PROMISE_RESULT_FAIL, getReactApplicationContext().getString(R.string.promise_select_photo_failed));
                    return;
                }
                // Unlike the camera and album branches, crop resolves with a plain path string,
                // not an array.
                cropPromise.resolve(crop_output_path);

                break;

            // Other request codes settle nothing, but the listener has already been removed above.
            default:
                break;
        }
    }
}
