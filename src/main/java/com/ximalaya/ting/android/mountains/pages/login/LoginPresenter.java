/*
 * Relays between the login view and the login model. toLogin starts the model's login with a
 * callback that maps success, failure and cancel to view calls, and activity results go straight
 * to the model.
 */
package com.ximalaya.ting.android.mountains.pages.login;

import android.app.Activity;
import android.content.Intent;

import com.ximalaya.ting.android.mountains.base.BasePresenter;
import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuth2AccessToken;

public class LoginPresenter extends BasePresenter<ILoginTask.ILoginView, ILoginTask.ILoginModel> implements ILoginTask.ILoginPresenter {

    /**
     * A user who is already logged in is sent home as soon as the presenter is built, before any
     * button is pressed.
     */
    public LoginPresenter(ILoginTask.ILoginView view, ILoginTask.ILoginModel model) {
        super(view, model);
        if(model.isLogin()){
            view.goHome();
        }
    }

    @Override
    public void start() {

    }
    /**
     * 去登录
     *
     */
    @Override
    public void toLogin(Activity activity, String appKey, String redirectUrl) {
        getModel().login(activity,appKey, redirectUrl,new ILoginTask.ILoginCallback() {
            @Override
            public void onLoginSuccess(XmlyAuth2AccessToken token) {
                getView().onLoginSuccess();
                getModel().updateAccount();
            }

            @Override
            public void onLoginFail(Exception e) {
                // The code is always -1. The exception message is passed on, but the activity's
                // showError does not display it.
                getView().showError(-1,e.getMessage());
            }

            @Override
            public void onLoginCancel() {
                getView().showCancel();
            }
        });
    }

    @Override
    public void onActicityResult(int requestCode, int resultCode, Intent data) {
        getModel().loginResult(requestCode,resultCode,data);
    }
}
