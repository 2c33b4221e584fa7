/*
 * Gives the config-center library, through its ICreateSignature contract, request signing,
 * headers, common signature fields and a fixed appId parameter. Signing is delegated to
 * EncryptUtil, while headers and common fields are built from the cookie, the account, package
 * info and the device token. getVersionName and getUserAgent both read the installed package's
 * versionName, cut to three dot-separated parts, and throw XimalayaException when it can't be
 * read. The map builders catch that exception, so a failure leaves a partly filled map instead of
 * stopping the request.
 */
package com.ximalaya.ting.android.mountains.common.configurecenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;
import com.ximalaya.ting.android.encryptservice.DeviceTokenUtil;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.service.http.HttpUtil;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CreateSignatureFactory implements ICreateSignature {

	private Context context;

	public CreateSignatureFactory(Context context) {
		this.context = context;
	}

	@Override
	public String createSignature(Map<String, String> params) {
		return EncryptUtil.getInstance(context).getCommonSignature(context, params);
	}

	@NonNull
	@Override
	public Map<String, String> getRequestHeader() {
		Map<String, String> map = new HashMap<>();
		// If getUserAgent throws, Cookie and Accept are already in the map and only user-agent is
		// missing.
		try {
			map.put("Cookie", HttpUtil.getDefaultCookie());
			map.put("Accept", "*/*");
			map.put("user-agent", getUserAgent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	@NonNull
	@Override
	public Map<String, String> getCommonSignatureElement() {
		Map<String, String> map = new HashMap<>();
		map.put("device", "android");
		IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
		// uid is sent only when an account exists and its uid is positive.
		if (accountService.getAccount() != null && ((Account) accountService.getAccount()).getUid() > 0L) {
			map.put("uid", ((Account) accountService.getAccount()).getUid() + "");
		}
		try {
			map.put("version", getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a context, deviceId and impl are left out; getVersionName above would also have
		// failed, and that failure was caught.
		if (context == null) {
			return map;
		}
		map.put("deviceId", DeviceTokenUtil.getDeviceToken(context));
		map.put("impl", context.getPackageName());
		return map;
	}

	@NonNull
	@Override
	public Map<String, String> getRequestParams() {
		Map<String, String> map = new HashMap<>();
		map.put("appId", "YOUR_CONFIG_CENTER_APP_ID");
		return map;
	}

	public String getVersionName() throws XimalayaException {
		String versionName = null;
		// versionName is always null at this point, so the package manager is queried on every
		// call.
		if (TextUtils.isEmpty(versionName)) {
			try {
				PackageManager manager = context.getPackageManager();
				String packageName = context.getPackageName();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				versionName = info.versionName;

				if (!TextUtils.isEmpty(versionName)) {
					String[] versionCodes = versionName.split("\\.");
					if (versionCodes != null && versionCodes.length > 3) {
						StringBuilder builder = null;
						for (int i = 0; i < 3; i++) {
							if (builder == null) {
								builder = new StringBuilder();
								builder.append(versionCodes[i]);
							} else {
								builder.append(".").append(versionCodes[i]);
							}
						}
						if (builder != null) {
							versionName = builder.toString();
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new XimalayaException(600, "getVersionNameError");
			}
		}
		if (TextUtils.isEmpty(versionName)) {
			throw new XimalayaException(600, "getVersionNameError");
		}

		return versionName;
	}

	public String getUserAgent() throws XimalayaException {
		String ua = null;
		if (TextUtils.isEmpty(ua)) {
			StringBuilder sb = new StringBuilder();
			// Example: version 1.2.3, model "AB 1" and SDK 30 give "qf_1.2.3(AB+1,Android30)",
			// because URLEncoder turns the space into "+".
			sb.append("qf_" + getVersionName()).append("(");
			try {
				sb.append(URLEncoder.encode(Build.MODEL, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
			sb.append(",").append("Android" + Build.VERSION.SDK_INT).append(")");
			ua = sb.toString();

		}
		return ua;
	}

}
