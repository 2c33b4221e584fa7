/*
 * Bridges Ximalaya open-SDK authorization and user-profile calls to React Native JavaScript.
 * startWithConfigure stores the app key, secret and redirect URI in instance fields and installs a
 * token-loss listener. authorize, register and refreshToken later pass those stored fields to
 * XMAuthorizeHelper, so startWithConfigure must run first or they receive null. Authorization
 * outcomes come back as events through RNUtils.sendEvent, while token checks, logout and user-info
 * queries answer through a Promise.
 */
package com.ximalaya.android.platform.react.opensdk;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.android.platform.opensdk.XMAuthorizeHelper;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.datatrasfer.ILoginOutCallBack;
import com.ximalaya.ting.android.opensdk.model.user.XmBaseUserInfo;
import com.ximalaya.ting.android.opensdk.model.user.XmUserInfo;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = XmAuthorizeModule.NAME)
public class XmAuthorizeModule extends ReactContextBaseJavaModule {

  public static final String NAME = "RN_Authorize";
  /**
   * The three credentials are written only by startWithConfigure and read by every authorization
   * call; they stay null until it sets them.
   */
  private String mAppKey;
  private String mAppSecret;
  private String mAppRedirectUri;

  public XmAuthorizeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void startWithConfigure(ReadableMap config) {
    // A null config, or a key that is missing or null, leaves the earlier value in place, so a
    // second call can update one field such as appSecret alone.
    if (null != config) {
      if (config.hasKey("appKey") && !config.isNull("appKey")) {
        mAppKey = config.getString("appKey");
      }

      if (config.hasKey("appSecret") && !config.isNull("appSecret")) {
        mAppSecret = config.getString("appSecret");
      }

      if (config.hasKey("appRedirectUri") && !config.isNull("appRedirectUri")) {
        mAppRedirectUri = config.getString("appRedirectUri");
      }
    }
    // This runs even for a null config, and each call installs a fresh TokenStateChange on the
    // CommonRequest singleton.
    CommonRequest.getInstanse().setITokenStateChange(new TokenStateChange(getReactApplicationContext()));
  }

  @ReactMethod
  public void authorize(boolean silent) {
    XMAuthorizeHelper.authorize(getReactApplicationContext(), silent, mAppKey, mAppSecret, mAppRedirectUri, new XMAuthorizeHelper.ILoginCallback() {
      @Override
      public void onSuccess() {
        RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeSuccess");
      }

      @Override
      public void onFail() {
        RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeFail");
      }

      // A cancelled authorization sends no event, so JavaScript hears neither success nor failure.
      @Override
      public void onCancel() {

      }
    });
  }

  @ReactMethod
  public void isTokenExpired(Promise promise) {
    // The token and expiry are read straight from shared preferences, not from AccessTokenManager.
    String accessToken = SharedPreferencesUtil.getInstance(getReactApplicationContext()).getString("access_token_pref");
    long expireTime = SharedPreferencesUtil.getInstance(getReactApplicationContext()).getLong("expire_in_pref");
    // The expiry is compared with System.currentTimeMillis, so it is read as an absolute epoch
    // time in milliseconds. An empty token, or an expiry at or before now, resolves true; a token
    // with expiry now+60000 resolves false.
    if (!TextUtils.isEmpty(accessToken) && expireTime > System.currentTimeMillis()) {
      promise.resolve(false);
    }else {
      promise.resolve(true);
    }
  }

  @ReactMethod
  public void register() {
    XMAuthorizeHelper.registerAndAuthorize(getReactApplicationContext(), mAppKey, mAppSecret, mAppRedirectUri, new XMAuthorizeHelper.ILoginCallback() {
      @Override
      public void onSuccess() {
        RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeSuccess");
      }

      @Override
      public void onFail() {
        RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeFail");
      }

      @Override
      public void onCancel() {
      }
    });
  }

  @ReactMethod
  public void refreshToken() {
    // Without a stored refresh token the call does nothing and sends no event; otherwise it reruns
    // a non-silent authorize with the stored credentials.
    if (!TextUtils.isEmpty(AccessTokenManager.getInstanse().getRefreshToken())) {
      XMAuthorizeHelper.authorize(getReactApplicationContext(), false, mAppKey, mAppSecret, mAppRedirectUri, new XMAuthorizeHelper.ILoginCallback() {
        @Override
        public void onSuccess() {
          RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeSuccess");
        }

        @Override
        public void onFail() {
          RNUtils.sendEvent(getReactApplicationContext(), "onAuthorizeFail");
        }

        @Override
        public void onCancel() {
        }
      });
    }
  }

  @ReactMethod
  public void logout(Promise promise) {
    AccessTokenManager.getInstanse().loginOut(new ILoginOutCallBack() {
      @Override
      public void onSuccess() {
        promise.resolve(true);
      }

      @Override
      public void onFail(int i, String s) {
        // The numeric SDK error code becomes the rejection code as a string, so code 401 rejects
        // with "401".
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  @ReactMethod
  public void getBaseUserInfo(Promise promise) {
    // An empty parameter map is sent. The result is serialized with Gson to JSON text, parsed into
    // a JSONObject and converted by RNUtils.jsonToReact. The return after resolve keeps the
    // promise from also being rejected.
    CommonRequest.getBaseUserInfo(new HashMap<String, String>(), new IDataCallBack<XmBaseUserInfo>() {
      @Override
      public void onSuccess(@Nullable XmBaseUserInfo xmBaseUserInfo) {
        if (xmBaseUserInfo != null) {
          try {
            JSONObject jsonObject = new JSONObject(RNUtils.getGson().toJson(xmBaseUserInfo));
            promise.resolve(RNUtils.jsonToReact(jsonObject));
            return;
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        // Reached both for a null result and for a JSON parse failure, which share the same
        // rejection code.
        promise.reject("empty info", "onSuccess but json parse error");
      }

      @Override
      public void onError(int i, String s) {
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  @ReactMethod
  public void getUserInfo(Promise promise) {
    // Same path as getBaseUserInfo, but for the XmUserInfo model.
    CommonRequest.getUserInfo(new HashMap<String, String>(), new IDataCallBack<XmUserInfo>() {
      @Override
      public void onSuccess(@Nullable XmUserInfo xmUserInfo) {
        if (xmUserInfo != null) {
          try {
            JSONObject jsonObject = new JSONObject(RNUtils.getGson().toJson(xmUserInfo));
            promise.resolve(RNUtils.jsonToReact(jsonObject));
            return;
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        promise.reject("empty info", "onSuccess but json parse error");
      }

      @Override
      public void onError(int i, String s) {
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Token listener for CommonRequest: a lost token is turned into an onTokenExpired event, and
   * both refresh hooks answer false without refreshing anything.
   */
  static class TokenStateChange implements CommonRequest.ITokenStateChange {

    /**
     * The context is held weakly so the SDK singleton's reference does not keep it from being
     * garbage collected; once it is cleared, tokenLosted sends nothing.
     */
    private WeakReference<ReactApplicationContext> reactContextRef;

    public TokenStateChange(ReactApplicationContext reactContext) {
      reactContextRef = new WeakReference<>(reactContext);
    }

    @Override
    public void tokenLosted() {
      if (reactContextRef != null && reactContextRef.get() != null) {
        RNUtils.sendEvent(reactContextRef.get(), "onTokenExpired");
      }
    }

    @Override
    public boolean getTokenByRefreshSync() {
      return false;
    }

    @Override
    public boolean getTokenByRefreshAsync() {
      return false;
    }
  }
}
