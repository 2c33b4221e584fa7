/*
 * Builds the pop-up requests' JSON body and headers. The body holds uid, device id, app version
 * and os, plus a signature computed over those four fields. The uid comes from the account
 * service, or is 0 when there is no account. The factory keeps only the application context.
 */
package com.ximalaya.ting.android.mountains.common.firework;

import android.content.Context;

import com.google.gson.Gson;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.firework.base.IRequestPFactory;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** The user, device and signatures of the app's pop-up requests. */
public class RequestPFactory implements IRequestPFactory {
    private final Context context;

    public RequestPFactory(Context context) {
        // Keeping the application context stops this long-lived factory from holding an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String createRequestParams() {
        Map<String, String> body = new HashMap<>();
        body.put("uid", String.valueOf(getUserId()));
        body.put("deviceId", getDeviceId());
        body.put("version", getAppVersion());
        body.put("os", "android");
        // The signature is computed before it is put in the map, so it covers only the four fields
        // above and not itself.
        body.put("signature", createResultSignature(body));
        // The key order in the JSON follows the HashMap's iteration order.
        return new Gson().toJson(body);
    }

    @Override
    public Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        header.put("device-id", getDeviceId());
        return header;
    }

    @Override
    public long getUserId() {
        IAccountService accountService = ServiceManager.getInstance().getService("account");
        // A missing service, a null account or an object that is not an Account all give uid 0.
        Object account = accountService == null ? null : accountService.getAccount();
        return account instanceof Account ? ((Account) account).getUid() : 0;
    }

    @Override
    public String getDeviceId() {
        return DeviceUtil.getDeviceToken(context);
    }

    @Override
    public boolean isFreeTraffic() {
        return false;
    }

    @Override
    public String getAppVersion() {
        return DeviceUtil.getVersionName();
    }

    @Override
    public String createResultSignature(Map<String, String> params) {
        // The signer receives a copy, so the request body stays as built whatever the signer does
        // with its map.
        return EncryptUtil.getInstance(context).getCommonSignature(context, new HashMap<>(params));
    }

    @Override
    public OkHttpClient getCustomHttpClient() {
        return null;
    }

    @Override
    public void onResponseHeaders(Map<String, String> headers) {
    }
}
