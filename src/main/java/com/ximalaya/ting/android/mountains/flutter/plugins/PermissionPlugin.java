/*
 * Answers the XMPermission channel's permission checks and requests against the registrar's
 * activity. The check calls answer booleans from ContextCompat, while the single audio and storage
 * requests are delegated to requestPermissionDirectly with result.success as the callback.
 * requestPermission asks for phone state, storage and camera together under request code 25 and
 * keeps its Result so onRequestPermissionsResult can answer success when every one is granted or
 * an error otherwise. toSetting opens the app's system details page and exit ends the process.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机相关操作
 */
public class PermissionPlugin extends XMMethodChannel.XMMethodCallHandler {

    /**
     * The pending result is held weakly here and strongly in requestPermissionResult, so it
     * stays reachable until the system responds.
     */
    private WeakReference<MethodChannel.Result> requestPermission;
    /**
     * Strong reference to the pending requestPermission reply; set on each request and cleared
     * once code 25 is handled.
     */
    private MethodChannel.Result requestPermissionResult;
    private final static String TAG = PermissionPlugin.class.getName();
    public final static String NAME = "XMPermission";

    public PermissionPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        // Checked once here so every branch below can use registrar.activity() directly.
        if (registrar.activity() == null) {
            result.error("error", "registrar.activity() == null", null);
            return;
        }
        Object arguments = call.arguments;
        switch (call.method) {
            case "requestAudioPermission":
                // The method reference makes whatever value requestPermissionDirectly hands its
                // callback the success value sent to Dart.
                requestPermissionDirectly(Manifest.permission.RECORD_AUDIO, result::success);
                break;
            case "requestWriteExternalStoragePermission":
                requestPermissionDirectly(Manifest.permission.WRITE_EXTERNAL_STORAGE, result::success);
                break;
            case "hasWriteExternalStoragePermission":
                // Only reports the current grant state; no prompt is shown.
                result.success(ContextCompat.checkSelfPermission(registrar.activity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                break;
            case "hasAudioPermission":
                result.success(ContextCompat.checkSelfPermission(registrar.activity(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                break;
            case "requestPermission":
                requestPermission(result);
                break;
            case "toSetting":
                toSetting(result);
                break;
            case "exit":
                exit(result);
                break;
        }
    }

    /**
     * 跳转到系统权限设置页面
     */
    private void toSetting(MethodChannel.Result result) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI selects this app's own details page; the intent carries
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setData(Uri.parse("package:" + registrar.activity().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            registrar.activity().startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            result.error("跳转失败", e.getMessage(), null);
        }
    }

    /**
     * 程序直接退出
     */
    private void exit(MethodChannel.Result result) {
        System.exit(0);
        result.success(null);
    }

    /**
     * 权限申请
     *
     * @param result 回调
     */
    private void requestPermission(MethodChannel.Result result) {
        // Each call replaces the previous pending Result, so only the latest request is answered
        // by onRequestPermissionsResult.
        requestPermission = new WeakReference<>(result);
        requestPermissionResult = result;
        // Below API 23 permissions are granted at install time, so the request is answered with
        // success immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            String[] requestPermissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            for (String permission : requestPermissions) {
                if (!TextUtils.isEmpty(permission)) {
                    // Only permissions currently denied are requested: if storage is already
                    // granted, only phone state and camera are asked for.
                    if (ContextCompat.checkSelfPermission(registrar.activity(), permission) == PackageManager.PERMISSION_DENIED) {
                        permissionList.add(permission);
                    }
                }
            }
            // When nothing is denied the reply is sent at once and no system dialog or callback
            // follows.
            if (permissionList.isEmpty()) {
                Log.w(TAG, "requestPermission: all permissiom has granted");
                result.success(null);
                return;
            }
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            registrar.activity().requestPermissions(permissions, 25);
        } else {
            Log.i(TAG, "requestPermission: 6.0一下 不需要动态请求权限");
            result.success(null);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 25 is the code requestPermission uses; other codes go straight to the base handler.
        if (requestCode == 25) {
            List<String> permissionList = new ArrayList<>();
            // grantResults is read in step with permissions; any single denial fails the whole
            // request, while an empty array leaves the list empty and is answered as success.
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    Log.w(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED " + grantResults[i]);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");
                    permissionList.add(permissions[i]);
                }
            }
            if (!permissionList.isEmpty()) {
                if (requestPermission != null && requestPermission.get() != null) {
                    requestPermission.get().error("权限申请失败", "", null);
                }
            } else {
                if (requestPermission != null && requestPermission.get() != null) {
                    requestPermission.get().success(null);
                }
            }
            // Dropping the strong reference leaves only the weak one, so the answered Result can
            // be collected.
            requestPermissionResult = null;
        }
        // The base handler's return value is passed through even when code 25 was handled here.
        return super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
