/*
 * The contract between the splash screen's view, presenter and model. Each role is typed to the
 * presenter through its generic base interface. The presenter's methods pair with the view's
 * navigation calls, such as toHome with goHome and errorToast with toastError. The model answers
 * token checks, login parameters and platform setup asynchronously through callbacks, while
 * isLogin answers directly.
 */
package com.ximalaya.ting.android.mountains.pages.splash;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.base.IBaseModel;
import com.ximalaya.ting.android.mountains.base.IBasePresenter;
import com.ximalaya.ting.android.mountains.base.IBaseView;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;

public interface ISplashTask {
    interface ISplashView extends IBaseView<ISplashPresenter> {
        void goHome();

        void goLogin();

        void toastError(String errMsg);

        void toFlutter();

        void showPermissionTipDialog();
    }

    interface ISplashPresenter extends IBasePresenter {
        void toHome();

        void toLogin();

        void errorToast(String errMsg);

        void toFlutter();

        void toInitPlatform(Context context, IGetDataCallBack<Void> callBack);

        void requestPermission(Activity activity, String[] permissions);

        /**
         * The signature matches Activity.onRequestPermissionsResult, so the view can forward the
         * system callback unchanged.
         */
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    interface ISplashModel extends IBaseModel<ISplashPresenter> {
        boolean isLogin();

        void checkToken(IGetDataCallBack<Void> callBack);

        void getLoginParams(ResponseUtils.IHandleCallback<LoginParam> callBack);

        void initPlatform(Context context, IGetDataCallBack<Void> callBack);
    }
}
