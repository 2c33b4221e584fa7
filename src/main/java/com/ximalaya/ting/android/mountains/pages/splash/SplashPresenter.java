/*
 * Runs the splash flow between the view and SplashModel, both held by BasePresenter.
 * requestPermission first collects the permissions that are still denied. If there are none, or
 * the device is older than Android 6.0, it asks the model to initialize the platform; otherwise it
 * asks the system, whose answer arrives in onRequestPermissionsResult. There, a full grant starts
 * the same initialization, while any denial shows the view's permission tip dialog. After a
 * successful initialization, handleInitSuccess sends the view to home when an account is logged in
 * and to login otherwise; a failed initialization is shown as a toast.
 */
package com.ximalaya.ting.android.mountains.pages.splash;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BasePresenter;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;

import java.util.ArrayList;
import java.util.List;

public class SplashPresenter extends BasePresenter<ISplashTask.ISplashView, ISplashTask.ISplashModel>
        implements ISplashTask.ISplashPresenter {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult;
     * results carrying any other code are ignored.
     */
    public static final int ACTION_REQUEST_PERMISSION = 25;

    private static final String TAG = SplashPresenter.class.getSimpleName();

    public SplashPresenter(ISplashTask.ISplashView view, ISplashTask.ISplashModel model) {
        super(view, model);
    }

    @Override
    public void toLogin() {
        getView().goLogin();
    }

    @Override
    public void toHome() {
        getView().goHome();
    }

    @Override
    public void toFlutter() {
        getView().toFlutter();
    }

    @Override
    public void errorToast(String msg) {
        // The toast is dropped when no view is attached at the time the error arrives.
        if (getView() != null) {
            getView().toastError(msg);
        }
    }

    @Override
    public void toInitPlatform(Context context, IGetDataCallBack<Void> callBack) {
        getModel().initPlatform(context, callBack);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestPermission(Activity activity, String[] permissions) {
        // Runtime permission checks exist only from API 23; older devices grant manifest
        // permissions at install, so the else branch goes straight to initialization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lacksPermissions = new ArrayList<>();
            for (String permission : permissions) {
                // Empty names are skipped. Example: for {A, "", B} with A granted and B denied,
                // the list becomes [B], so the system is asked for B alone with code 25.
                if (!TextUtils.isEmpty(permission)
                        && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    lacksPermissions.add(permission);
                }
            }
            if (lacksPermissions.isEmpty()) {
                Log.w(TAG, "requestPermission: all permissiom has granted");
                // The application context is passed, so the asynchronous fetch does not hold the
                // activity.
                toInitPlatform(activity.getApplicationContext(), new IGetDataCallBack<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        handleInitSuccess();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        errorToast(msg);
                    }
                });
            } else {
                String[] permissionStrs = lacksPermissions.toArray(new String[]{});
                Log.i(TAG, "requestPermission: 这里需要动态申请" + permissionStrs.length);
                // Nothing else happens here; the flow resumes in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, permissionStrs, ACTION_REQUEST_PERMISSION);
            }
        } else {
            Log.i(TAG, "requestPermission: 6.0一下 不需要动态请求权限");
            toInitPlatform(activity.getApplicationContext(), new IGetDataCallBack<Void>() {
                @Override
                public void onSuccess(Void data) {
                    handleInitSuccess();
                }

                @Override
                public void onError(int code, String msg) {
                    errorToast(msg);
                }
            });
        }
    }

    /**
     * Chooses the next screen from the model's login state: home when an account is logged in,
     * login otherwise.
     */
    private void handleInitSuccess() {
        if (getModel().isLogin()) {
            toHome();
        } else {
            toLogin();
        }
    }

    /**
     * Left empty; the flow here begins with requestPermission.
     */
    @Override
    public void start() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.e("requestPermission", "code:" + requestCode + "permission length:" + permissions.length + "   grant length:" + grantResults.length);
        if (requestCode == SplashPresenter.ACTION_REQUEST_PERMISSION) {
            List<String> deniedPermissions = new ArrayList<>();
            // Each grant result is paired by index with its permission. Example: permissions [A,
            // B] with results [GRANTED, DENIED] give denied = [B] and the tip dialog. Empty
            // arrays, which the system returns when the request is interrupted, leave the list
            // empty and start initialization.
            for (int i = 0; i < permissions.length; i++) {
                //其中一个权限被拒绝 不走下一步
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED " + grantResults[i]);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (!deniedPermissions.isEmpty()) {
                getView().showPermissionTipDialog();
            } else {
                //全部授权
                //重新进行一次初始化
                toInitPlatform(MainApplication.getInstance(), new IGetDataCallBack<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        handleInitSuccess();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        errorToast(msg);
                    }
                });
                Log.w(TAG, "onRequestPermissionsResult: all permissions has granted");
            }
        }
    }


}
