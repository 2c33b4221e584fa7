/*
 * Builds the startup parameters passed to React Native as nested Bundles. An "account" Bundle is
 * filled from the account service's current Account, and an "env" Bundle holds the environment,
 * full-screen support and version strings. The class also offers ReadableMap readers that return a
 * fixed fallback instead of throwing, plus a shallow Bundle-to-Map conversion.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RNHelper {
    public static Bundle getInitParams(Activity activity) {
        Bundle params = new Bundle();
        Bundle accountInfo = getAccountInfo();
        params.putBundle("account", accountInfo);

        Bundle envParams = new Bundle();
        envParams.putString("envType", Environment.getEnvString());
        // A null activity has no window to inspect, so full-screen support is reported as false.
        boolean canChangeStatusBarColor =
            activity != null ? PixelUtils.canChangeStatusBarColor(activity.getWindow()) : false;
        envParams.putBoolean("supportFullScreen", canChangeStatusBarColor);
        envParams.putString("osVersion", Build.VERSION.RELEASE);
        envParams.putString("appVersion", "2.1.6");

        params.putBundle("env", envParams);
        return params;
    }

    /**
     * A user counts as logged in only with a non-null Account and a uid above zero. Otherwise the
     * Bundle holds just isLogin=false, so readers must check that flag before reading any other
     * field. For example, uid 0 gives only isLogin=false.
     */
    public static Bundle getAccountInfo() {
        Bundle accountBundle = new Bundle();

        IAccountService accountService =
            ServiceManager.getInstance().getService("account");
        Account account = (Account)accountService.getAccount();
        boolean isLogin = account != null && account.getUid() > 0;
        if (!isLogin) {
            accountBundle.putBoolean("isLogin", false);
            return accountBundle;
        }

        accountBundle.putBoolean("isLogin", true);
        accountBundle.putLong("uid", account.getUid());
        accountBundle.putString("nickname", account.getNickname());
        accountBundle.putString("logoPic", account.getLogoPic());
        accountBundle.putInt("anchorGrade", account.getAnchorGrade());

        accountBundle.putInt("gradeScore", account.getGradeScore());
        accountBundle.putInt("thisGradeScore", account.getThisGradeScore());
        accountBundle.putInt("nextGradeScore", account.getNextGradeScore());

        accountBundle.putInt("gender", account.getGender());
        accountBundle.putString("birthday", account.getBirthday());
        accountBundle.putString("province", account.getProvince());
        accountBundle.putString("personDescribe", account.getPersonDescribe());

        accountBundle.putLong("playCount", account.getPlayCount());
        accountBundle.putBoolean("verified", account.isVerified());
        accountBundle.putInt("verifyType", account.getVerifyType());

        return accountBundle;
    }

    /**
     * Returns null when the map is null, when the key is empty or absent, or when the key's value
     * is null. Any other value is left to ReadableMap.getString.
     */
    public static String optStringFromRMap(ReadableMap readableMap, String key) {
        if(readableMap == null || TextUtils.isEmpty(key) || !readableMap.hasKey(key) || readableMap.isNull(key))
            return null;

        return readableMap.getString(key);
    }

    /**
     * Returns -1 in the same cases, so a real -1 stored under the key looks the same as a missing
     * one. optDoubleFromRMap follows the same rule.
     */
    public static int optIntFromRMap(ReadableMap readableMap, String key) {
        if(readableMap == null || TextUtils.isEmpty(key) || !readableMap.hasKey(key) || readableMap.isNull(key))
            return -1;

        return readableMap.getInt(key);
    }

    public static double optDoubleFromRMap(ReadableMap readableMap, String key) {
        if(readableMap == null || TextUtils.isEmpty(key) || !readableMap.hasKey(key) || readableMap.isNull(key))
            return -1;

        return readableMap.getDouble(key);
    }

    /**
     * Copies only the top level, so nested Bundles stay as Bundle values. A null or empty Bundle
     * gives an empty, mutable map.
     */
    public static Map<String,Object> bundle2Map(Bundle bundle) {
        Map<String,Object> maps = new HashMap<>();

        if (bundle == null || bundle.isEmpty()) {
            return maps;
        }

        Set<String> keySet = bundle.keySet();
        for(String key : keySet){
            maps.put(key,bundle.get(key));
        }
        return maps;
    }
}
