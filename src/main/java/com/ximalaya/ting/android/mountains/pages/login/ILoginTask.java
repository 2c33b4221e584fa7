/*
 * Declares the contracts for the login screen's model–view–presenter split, plus the callback that
 * carries an authorization outcome back. The view asks the presenter to log in. The presenter
 * calls the model's login with an ILoginCallback, and the model's outcome returns through that
 * callback to the view's success, error or cancel methods. Activity results travel from the view
 * to the presenter to the model's loginResult so the authorization flow can finish.
 */
package com.ximalaya.ting.android.mountains.pages.login;

import android.app.Activity;
import android.content.Intent;

import com.ximalaya.ting.android.mountains.base.IBaseModel;
import com.ximalaya.ting.android.mountains.base.IBasePresenter;
import com.ximalaya.ting.android.mountains.base.IBaseView;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuth2AccessToken;

interface ILoginTask {
    interface ILoginModel extends IBaseModel<ILoginPresenter>{
        /**
         * 去登录
         *
         */
        void login(Activity activity, String appKey, String redirectUrl, ILoginCallback callback);


        /**
         * 处理登录回调
         */
        void loginResult(int requestCode,int resultCode,Intent data);

        /**
         * 返回是否已经登录
         */
        boolean isLogin();

        /**
         * 更新账号信息
         */
        void updateAccount();

    }
    interface ILoginPresenter extends IBasePresenter {
        /**
         * 去登录
         *
         */
        void toLogin(Activity activity, String appKey, String redirectUrl);
        /**
         * Must receive every activity result the view gets; the model decides which request codes
         * matter.
         */
        void onActicityResult(int requestCode, int resultCode, Intent data);
    }
    interface ILoginView extends IBaseView<ILoginPresenter> {
        /**
         * 登录成功
         *
         */
        void onLoginSuccess();
        /**
         * 失败
         *
         */
        void showError(int code, String message);
        /**
         * 取消登录
         */
        void showCancel();

        /**
         * 回到主页
         */
        void goHome();
    }
    interface ILoginCallback {
        void onLoginSuccess(XmlyAuth2AccessToken xmlyAuth2AccessToken);

        void onLoginFail(Exception e);
        void onLoginCancel();
    }
}
