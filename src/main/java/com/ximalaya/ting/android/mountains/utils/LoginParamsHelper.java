/*
 * Stores login parameters in the shared-preferences file "login_params" and reads three of them
 * back, with every method going through the application context. The getters find only values
 * written by saveLoginParams under the same key strings, so a key changed in one place must be
 * changed in the other.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;

import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class LoginParamsHelper {
    public static String getAppSecret(Context context){
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context.getApplicationContext(), "login_params");
        return sp.getString("client_secret");
    }

    public static String getAppKey(Context context) {
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context.getApplicationContext(), "login_params");
        return sp.getString("client_id");
    }

    public static String getRedirectUrl(Context context) {
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context.getApplicationContext(), "login_params");
        return sp.getString("redirect_uri");
    }

    /**
     * Each field of the LoginParam gets its own save call, and client_os_type is stored as an int.
     * The keys fromUri, loginUri, client_os_type, response_type and state are written here but
     * read by none of this class's getters.
     */
    public static void saveLoginParams(Context context, LoginParam loginParam) {
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context.getApplicationContext(), "login_params");
        sp.saveString("fromUri", loginParam.getFromUri());
        sp.saveString("loginUri", loginParam.getLoginUri());

        sp.saveInt("client_os_type", loginParam.getClient_os_type());
        sp.saveString("response_type", loginParam.getResponse_type());
        sp.saveString("client_secret", loginParam.getClient_secret());
        sp.saveString("redirect_uri", loginParam.getRedirect_uri());
        sp.saveString("state", loginParam.getState());
        sp.saveString("client_id", loginParam.getClient_id());
    }
}
