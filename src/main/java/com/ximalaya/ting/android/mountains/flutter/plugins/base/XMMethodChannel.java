/*
 * Builds Flutter method channels from handler classes and gives those handlers shared plumbing.
 * registerFlutterChannels collects classes from a listener into channelMap, keyed by canonical
 * name. registerWith then creates each class through its Registrar constructor and binds it to a
 * MethodChannel named by its getName. Each XMMethodCallHandler forwards activity and permission
 * results from its registrar, runs incoming calls on the main looper with replies wrapped in
 * ProxyMethodResult, and offers permission requests whose answer comes back through
 * onRequestPermissionsResult to a callback held in a static weak reference.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.DialogBuilder;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.ToolUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMMethodChannel {

    /**
     * Key is the registrar name and value is the handler class that registerWith creates; a
     * repeated key replaces the earlier class.
     */
    private Map<String, Class<? extends XMMethodCallHandler>> channelMap = new HashMap<>();

    /**
     * 不支持双重注册
     */
    public void addEventChannelCallHandler(String name, Class<? extends XMMethodCallHandler> handlerClass) {
        channelMap.put(name, handlerClass);
    }

    /**
     * Keys by canonical name, so adding the same class twice leaves one entry.
     */
    public void addEventChannelCallHandler(Class<? extends XMMethodCallHandler> handlerClass) {
        channelMap.put(handlerClass.getCanonicalName(), handlerClass);
    }

    /**
     * A null listener skips collection but still registers what is already in channelMap. A null
     * or empty list returns before registerWith, so nothing is registered on that call. Null
     * entries in the list are skipped.
     */
    public void registerFlutterChannels(IFlutterChannelsListener channelsListener, PluginRegistry registry) {
        if (channelsListener != null) {
            List<? extends Class<? extends XMMethodCallHandler>> xmFlutterMethods = channelsListener.getXMFlutterMethods();
            if (xmFlutterMethods == null || xmFlutterMethods.isEmpty()) {
                return;
            }
            for (Class<? extends XMMethodCallHandler> handlerClass : xmFlutterMethods) {
                if (handlerClass != null) {
                    addEventChannelCallHandler(handlerClass);
                }
            }
        }
        registerWith(registry);
    }

    /**
     * For each entry, asks the registry for a registrar under the key, then reflectively calls the
     * class's constructor that takes exactly one Registrar. The MethodChannel is named by the
     * handler's getName, which may differ from the key. An exception from construction or binding
     * is printed, and only that entry is skipped.
     */
    public void registerWith(PluginRegistry registry) {
        //注册所有的
        for (Map.Entry<String, Class<? extends XMMethodCallHandler>> entry : channelMap.entrySet()) {
            String channelName = entry.getKey();
            Class<? extends XMMethodCallHandler> methodCallHandler = entry.getValue();
            if (methodCallHandler != null) {
                Registrar registrar = registry.registrarFor(channelName);
                try {
                    Object handler = methodCallHandler.getDeclaredConstructor(Registrar.class).newInstance(registrar);
                    if (handler != null && handler instanceof XMMethodCallHandler) {
                        new MethodChannel(registrar.messenger(), ((XMMethodCallHandler) handler).getName()).setMethodCallHandler(((MethodChannel.MethodCallHandler) handler));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the class map only; channels already bound by registerWith keep their handlers.
     */
    public void unRegister() {
        channelMap.clear();
    }

    /**
     * Receives true when the permission is already held or was granted, and false when the system
     * answer lists any denial.
     */
    public interface RequestPermissonsCallback {
        void call(boolean isRealGranted);
    }


    /**
     * 所有的结果都切换到主线程中回调
     */
    public static class ProxyMethodResult implements MethodChannel.Result {

        /**
         * Wrapped result. Each reply is handed to HandleManager.postOnUIThread, and an exception
         * the wrapped result throws there is printed, not passed back to the caller.
         */
        private final MethodChannel.Result result;

        public ProxyMethodResult(MethodChannel.Result result) {
            this.result = result;
        }

        public void success(@Nullable final Object object) {
            HandleManager.postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.success(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void error(final String code, @Nullable final String message, @Nullable final Object details) {
            HandleManager.postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.error(code, message, details);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void notImplemented() {
            HandleManager.postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.notImplemented();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Base for each method handler: subclasses implement realMethodCall and getName, and may
     * override the result callbacks or handleMsg.
     */
    public static abstract class XMMethodCallHandler implements XMActivityResultCallback, IXMMethodCallHandler {

        /**
         * Bound to the main looper. Messages sent to it reach handleMsg after the default
         * handling, and post uses it to queue runnables.
         */
        protected final Handler mLooperHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMsg(msg);
            }
        };
        public final Registrar registrar;

        protected void handleMsg(Message msg) {

        }

        /**
         * The registrar listeners forward to this object's overridable methods, so overriding
         * onActivityResult or onRequestPermissionsResult is enough to receive results delivered
         * through the registrar.
         */
        public XMMethodCallHandler(Registrar registrar) {
            this.registrar = registrar;
            registrar.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return XMMethodCallHandler.this.onActivityResult(requestCode, resultCode, data);
                }
            });
            registrar.addRequestPermissionsResultListener(new PluginRegistry.RequestPermissionsResultListener() {
                @Override
                public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    return XMMethodCallHandler.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }

        /**
         * Returns false by default, leaving the result unclaimed.
         */
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        /**
         * Queues the call onto the main looper instead of running it inline. If realMethodCall
         * throws, the caller receives an error with code unknown error and an empty message rather
         * than no reply.
         */
        @Override
        public void onMethodCall(@NonNull final MethodCall methodCall, @NonNull MethodChannel.Result result) {
            final ProxyMethodResult proxyMethodResult = new ProxyMethodResult(result);
            XMMethodCallHandler.this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        realMethodCall(methodCall, proxyMethodResult);
                    } catch (Exception e) {
                        try {
                            proxyMethodResult.error("unknown error", "", null);
                        } catch (Exception e1) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Receives the ProxyMethodResult, so its replies are posted to the UI thread whichever
         * thread it answers from.
         */
        public abstract void realMethodCall(MethodCall methodCall, @NonNull MethodChannel.Result result);


        /**
         * Static, so all handlers share one pending callback, and a second request before the
         * first answer replaces it. The reference is weak; the requesting handler keeps the
         * callback reachable in permissionCallback until the answer comes.
         */
        private static WeakReference<RequestPermissonsCallback> requestPermissionCallback;
        private RequestPermissonsCallback permissionCallback;
        /**
         * Shared request code; onRequestPermissionsResult ignores any other code.
         */
        private static final int ACTION_REQUEST_PERMISSION = 1111;


        /**
         * Below API 23, or when the permission is already held, the callback gets true at once and
         * the static reference is dropped. Otherwise the system request is shown, and the answer
         * comes through onRequestPermissionsResult.
         */
        public void requestPermissionDirectly(String permission, RequestPermissonsCallback callback) {
            requestPermissionCallback = new WeakReference<>(callback);
            permissionCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = ContextCompat.checkSelfPermission(registrar.activity(), permission);
                if (result == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(registrar.activity(), new String[]{permission}, ACTION_REQUEST_PERMISSION);
                    return;
                } else {
                    callback.call(true);
                    requestPermissionCallback = null;
                }
            } else {
                callback.call(true);
                requestPermissionCallback = null;
            }
        }

        /**
         * Same flow as requestPermissionDirectly, but a missing permission first shows a dialog
         * with prompt, and the system request starts only when its button is tapped. An empty
         * permission string is never checked, so it leaves the denied list empty and the callback
         * gets true at once.
         */
        public void requestPermission(String permission, RequestPermissonsCallback callback, String prompt) {

            List<String> permissons = new ArrayList<>();
            permissons.add(permission);
            requestPermissionCallback = new WeakReference<>(callback);
            permissionCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> noGrantedPermisson = new ArrayList<>();
                for (String temp : permissons) {
                    if (!TextUtils.isEmpty(temp)) {
                        int result = ContextCompat.checkSelfPermission(registrar.activity(), temp);
                        if (result == PackageManager.PERMISSION_DENIED) {
                            noGrantedPermisson.add(temp);
                        }
                    }
                }
                if (!noGrantedPermisson.isEmpty()) {
                    String[] permissionArray = noGrantedPermisson.toArray(new String[]{});
                    showPermissionDialog(registrar.activity(), prompt, permissionArray, ACTION_REQUEST_PERMISSION);
                    return;
                } else {
                    callback.call(true);
                    requestPermissionCallback = null;
                }
            } else {
                callback.call(true);
                requestPermissionCallback = null;
            }
        }

        /**
         * The system request for the given permissions and code is made from the button's
         * callback, not when the dialog is shown.
         */
        private void showPermissionDialog(final Activity activity, String content,
                                          final String[] permission, final int requestCode) {
            new DialogBuilder<>(activity)
                    .setMessage(content)
                    .setTitle("权限申请")
                    .setOkBtn("我知道了", new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            ActivityCompat.requestPermissions(activity, permission, requestCode);
                        }
                    })
                    .showWarning();
        }

        /**
         * 显示申请提示弹框
         *
         * @param permissionsDenied 被拒绝的申请
         */
        private static void showPermissionToast(final Activity activity, List<String> permissionsDenied) {
            // Builds one line per denied permission, using fixed text for record audio, external
            // storage write and camera, and the raw permission name for any other. It then appends
            // a hint to re-grant in settings and shows a confirm dialog whose button opens this
            // app's settings page. Returns early on an empty list.
            if (ToolUtil.isEmptyCollects(permissionsDenied)) return;

            StringBuilder sb = new StringBuilder();
            for (String permission : permissionsDenied) {
                if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    sb.append("录音权限被禁");
                    sb.append("\r\n");
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    sb.append("读写存储权限被禁止");
                    sb.append("\r\n");
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    sb.append("摄像头禁止");
                    sb.append("\r\n");
                } else {
                    sb.append(permission);
                    sb.append("\r\n");
                }

            }
            if (sb.length() == 0) return;
            sb.append("请在【设置-应用信息页-权限】中重新授权");
            new DialogBuilder<>(activity)
                    .setTitle("提示")
                    .setMessage(sb.toString())
                    .setOkBtn("去设置", new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            try {
                                showInstalledAppDetails(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).showConfirm();
        }

        /**
         * Opens this package's application details screen in a new task; the action, flag and data
         * are set only on API 9 and above.
         */
        private static void showInstalledAppDetails(Context context) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
            }
            context.startActivity(intent);
        }

        /**
         * Runs the runnable later on the main looper, even when it is called from the main thread.
         */
        protected void post(Runnable runnable) {
            mLooperHandler.post(runnable);
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Collects each permission whose grant result is not granted. For example, CAMERA and
            // RECORD_AUDIO with results granted and denied give a list holding RECORD_AUDIO, so
            // the callback gets false. Returns true when a callback received the answer; when the
            // weak reference is missing or cleared, the reference is dropped and false is
            // returned.
            if (requestCode == ACTION_REQUEST_PERMISSION) {
                List<String> noPermissionGrantedList = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        noPermissionGrantedList.add(permissions[i]);
                    }
                }
                final RequestPermissonsCallback requestPermissonsCallback = requestPermissionCallback != null ? requestPermissionCallback.get() : null;
                if (requestPermissonsCallback != null) {
                    if (!noPermissionGrantedList.isEmpty()) {
                        requestPermissonsCallback.call(false);
                        return true;
                    } else {
                        requestPermissonsCallback.call(true);
                        return true;
                    }
                } else {
                    requestPermissionCallback = null;
                }
            }
            return false;
        }
    }

    /**
     * getName supplies the MethodChannel name that registerWith uses for the handler.
     */
    public interface IXMMethodCallHandler extends MethodChannel.MethodCallHandler {
        String getName();
    }
}
