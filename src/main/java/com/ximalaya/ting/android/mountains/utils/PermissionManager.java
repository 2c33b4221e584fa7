/*
 * Requests Android runtime permissions behind an explanatory dialog and reports the outcome
 * through IPermissionListener. checkPermission first collects the permissions that are not
 * granted. It then registers a result handler through the caller's ISetRequestPermissionCallBack
 * and shows a dialog whose button starts the system request. The caller must forward the
 * Activity's permission results to that registered IPermissionsResult. The handler then reports
 * either the still-denied map or success, and may show a second dialog that lists the denied
 * permissions and offers a button to open the app's settings page.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限申请管理
 */
public class PermissionManager {

    /**
     * Passed to requestPermissions and matched in the result handler. Results that carry any other
     * code are ignored.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;

    /**
     * 权限检查
     *
     * @param permissions key 权限，value权限描述
     * @param tip         申请权限弹窗的提示文案
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermission(@NonNull Activity activity,
                                          @NonNull ISetRequestPermissionCallBack requestPermissionCallBack,
                                          @NonNull Map<String, Integer> permissions,
                                          @Nullable IPermissionListener permissionListener,
                                          @Nullable String tip) {
        // Any invalid argument reports the whole given map as rejected, which may be null, and
        // returns false.
        if (null == activity || activity.isFinishing() || null == requestPermissionCallBack
                || permissions == null || permissions.isEmpty()) {
            if (null != permissionListener) {
                permissionListener.userReject(permissions);
            }
            return false;
        }

        // Holds the ungranted permissions for which no rationale is offered. This also covers
        // permissions never asked before, since the rationale check returns false for those too.
        final Map<String, Integer> absPermissions = new HashMap<>();

        //需求弹窗的权限
        List<String> needRequestPermission = new ArrayList<>();
        // Starts with every ungranted permission and its description id. Granted entries are
        // removed when results arrive, and whatever remains is passed to userReject.
        final Map<String, Integer> rejectMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            String permission = entry.getKey();
            // If checking a permission throws, that permission is skipped, so it is neither
            // requested nor reported.
            try {
                int grantResult = ContextCompat.checkSelfPermission(activity.getBaseContext(), permission);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    needRequestPermission.add(permission);
                    rejectMap.put(permission, entry.getValue());
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {//已经禁止，二次申请需要打开设置
                        absPermissions.put(permission, entry.getValue());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns true only when every permission was already granted. In that case the listener
        // hears of success right away and no dialog is shown.
        if (ToolUtil.isEmptyCollects(needRequestPermission)) {
            if (permissionListener != null) {
                permissionListener.havedPermissionOrUseAgree();
            }
            return true;
        }

        requestPermissionCallBack.setPermission(new IPermissionsResult() {
            @Override
            public void onRequestPermissionsResult(@NonNull Activity targetActivity, int requestCode, @NonNull String[] permissionsRequest, @NonNull int[] grantResults) {
                // If the results belong to a different Activity or a finishing one, the whole
                // original map is reported as rejected.
                if (targetActivity != activity || (targetActivity == null || targetActivity.isFinishing())) {
                    if (permissionListener != null) {
                        permissionListener.userReject(permissions);
                    }
                } else {
                    if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
                        Set<Integer> rejectSet = new HashSet<>();
                        // The length check keeps the index i within permissionsRequest while
                        // walking grantResults.
                        if (null != grantResults && grantResults.length > 0 && null != permissionsRequest && permissionsRequest.length >= grantResults.length) {
                            //遍历用户权限返回结果
                            for (int i = 0; i < grantResults.length; i++) {
                                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                    //收集用户首次拒绝的权限
                                    if (permissions.containsKey(permissionsRequest[i])) {
                                        rejectSet.add(permissions.get(permissionsRequest[i]));
                                    }
                                }
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    absPermissions.remove(permissionsRequest[i]);
                                    rejectMap.remove(permissionsRequest[i]);
                                }
                            }

                        }
                        //用户两次拒绝，需要引导用户打开应用权限设置页面授权。
                        for (Map.Entry<String, Integer> entry : absPermissions.entrySet()) {
                            rejectSet.add(entry.getValue());
                        }
                        if (null != permissionListener) {
                            if (rejectMap.size() > 0) {
                                permissionListener.userReject(rejectMap);
                            } else {
                                permissionListener.havedPermissionOrUseAgree();
                            }
                        }

                        // Each value in rejectSet is used as a string resource id. If the set is
                        // empty, no dialog appears.
                        showPermissionToast(targetActivity, rejectSet);
                    }
                }
            }
        });

        try {
            showPermissionDialog(activity, tip, needRequestPermission.toArray(new String[needRequestPermission.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // false means the request is still pending, and the outcome arrives only through the
        // listener.
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void showPermissionDialog(final Activity activity, String tips, final String[] permission, final int requestCode) {
        new DialogBuilder<>(activity).setMessage(tips)
                .setTitle("权限申请")
                .setOkBtn("我知道了", new DialogBuilder.DialogCallback() {
                    @Override
                    public void onExecute() {
                        // The system permission prompt appears only after the user taps this
                        // button.
                        activity.requestPermissions(permission, requestCode);
                    }
                }).showWarning();
    }

    private static void showPermissionToast(@Nullable final Activity activity, @Nullable Set<Integer> denyPermission) {
        if (ToolUtil.isEmptyCollects(denyPermission)) {
            return;
        }
        StringBuilder sb = new StringBuilder();

        for (Integer perm : denyPermission) {
            if (null == perm) {
                continue;
            }
            // Each description id is resolved to text. The lines are joined with CRLF, and a
            // settings hint is added at the end.
            sb.append(activity.getResources().getString(perm)).append("\r\n");
        }
        if (sb.length() == 0) {
            return;
        }
        sb.append("请在【设置-应用信息页-权限】中重新授权");

        new DialogBuilder<>(activity).setMessage(sb.toString())
                .setOkBtn("去设置", new DialogBuilder.DialogCallback() {
                    @Override
                    public void onExecute() {
                        try {
                            showInstalledAppDetails(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .showConfirm();
    }

    private static void showInstalledAppDetails(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            // NEW_TASK allows startActivity to be called with any Context, not only an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    /**
     * userReject gets a map from permission to description id. havedPermissionOrUseAgree means
     * every requested permission is granted.
     */
    public interface IPermissionListener {
        void userReject(Map<String, Integer> rejectMap);

        //使用交给界面处理，
        void havedPermissionOrUseAgree();
    }

    public interface IPermissionsResult {
        void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * The caller keeps the given handler and must call it from its own onRequestPermissionsResult.
     */
    public interface ISetRequestPermissionCallBack {
        void setPermission(IPermissionsResult permissionsResult);
    }
}
