package com.ximalaya.ting.android.xmpushservice.internal;

import android.content.Context;

import com.ximalaya.ting.android.encryptservice.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the app's common parameters together with a request's own, as the bind request is signed.
 */
public class SignatureUtil {

    public static String genSignature(Context context, Map<String, String> commonParams, Map<String, String> infos) {
        Map<String, String> all = new HashMap<>();
        if (commonParams != null) all.putAll(commonParams);
        if (infos != null) all.putAll(infos);
        return EncryptUtil.getInstance(context).getSignatureV2(context, all);
    }
}
