/*
 * Wraps the native "encrypt" library behind a lazily created singleton. init must run first: it
 * keeps an application context and loads the library once, and afterwards every native call
 * receives that stored context rather than the Context argument a method is given. Signing either
 * packs the non-empty entries into parallel key/value arrays (getSignatureV1, getReadSignature) or
 * builds a sorted key=value string (getSignatureV2), and several signers write the result back
 * into the caller's map. The download-data methods share one native handle created on first use,
 * and many wrappers turn exceptions into null or an empty array.
 */
package com.ximalaya.ting.android.encryptservice;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.WorkerThread;

import com.ximalaya.ting.android.xmutil.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncryptUtil{


    private EncryptUtil() {
    }

    private Context mAppContext;
    /**
     * Native handle for download-data encryption; -1 means not yet created. Both download methods
     * create it on first use and then share it.
     */
    private long ctx = -1L;
    /**
     * Static, so the library is loaded once per process even if init is called repeatedly.
     */
    private static boolean hasLoadLib = false;
    public void init(Context context) {
        init(context, null);
    }

    public void init(Context context, ILibLoader loader) {
        if (context == null) {
            return;
        }

        // An Application is kept as is; any other context is replaced by its application context,
        // so the singleton does not hold on to an Activity or Service.
        if (!(context instanceof Application)) {
            mAppContext = context.getApplicationContext();
        } else {
            mAppContext = context;
        }
        if (!hasLoadLib) {
            synchronized (EncryptUtil.class) {
                // Second check inside the lock, so two threads that both passed the first check
                // load the library only once.
                if (hasLoadLib) {
                    return;
                }
                if (loader != null) {
                    loader.loadLib(this.mAppContext, SECURITY_LIB_NAME);
                } else {
                    System.loadLibrary(SECURITY_LIB_NAME);
                }
                // Set only after loading returns; if loadLib or loadLibrary throws, the flag stays
                // false and a later init tries again.
                hasLoadLib = true;
            }
        }
    }

    private static class HolderClass {
        private static final EncryptUtil INSTANCE = new EncryptUtil();
    }

    /**
     * Returns the shared instance without initializing it; the argument is unused, so callers
     * still need init.
     */
    public synchronized static EncryptUtil getInstance(Context c) {
        return HolderClass.INSTANCE;
    }

    public static boolean XI_OPEN = true;

    private static final String SECURITY_LIB_NAME = "encrypt";

    /**
     * Values of SignatureType; each selects a native signer in getSignatureV1.
     */
    public static final int PLAY = 0;
    public static final int PAY = 1;
    public static final int GIFT = 2;
    public static final int RECORD = 3;
    public static final int COMMON = 4;
    public static final int PLUGIN = 5;
    public static final int ACTIVITY = 6;

    @IntDef({PLAY, PAY, GIFT, RECORD, COMMON, PLUGIN, ACTIVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SignatureType {
    }

    // Native methods of the "encrypt" library; their names are the JNI symbols and must stay as they are.

    private native String xkRCxxvRyg(Context context, String text);

    private native String pztoMPECxj(Context context, String text);


    /**
     * 用以提供给WEB JS请求时加签名
     */
    private native String tJwdfJkBUg(Context context, Map<String, String> params);

    /**
     * 加密签名（播放相关）
     */
    private native String mPkWFwScuM(Context context, String[] keys, String[] values, int length);

    /**
     * 加密签名（支付相关）
     */
    private native String XebJWAoKaW(Context context, String[] keys, String[] values, int length);

    /**
     * 加密签名（活动相关）
     */
    private native String fDjombsDPu(Context context, String[] keys, String[] values, int length);

    /**
     * 加密签名（插件相关）
     */
    private native String JNWmBAJNgx(Context context, String[] keys, String[] values, int length);

    /**
     * Copies the non-empty entries into key/value arrays, signs them natively according to the type
     * and stores the result under "signature" in the given map.
     */
    private String getSignatureV1(Context context, Map<String, String> params, @SignatureType int type) {
        // params must be non-null, because the HashMap copy throws NullPointerException otherwise;
        // an existing "signature" entry is copied too and becomes part of what is signed.
        Map<String, String> tempParams = new HashMap<>(params);
        // Arrays are sized for every entry, but only the first i slots are filled, in HashMap
        // order, and i is passed as the length. E.g. {a=1, b="", c=3} gives arrays of 3 with two
        // filled and length 2.
        String[] values = new String[tempParams.size()];
        String[] keys = new String[tempParams.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : tempParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            keys[i] = key;
            values[i] = value;
            i++;
        }

        String signature = null;
        // PLAY and GIFT share one signer and COMMON and RECORD another; a type outside the seven
        // constants leaves signature null.
        switch (type) {
            case PLAY:
            case GIFT: {
                signature = mPkWFwScuM(mAppContext, keys, values, i);
                break;
            }
            case PAY: {
                signature = XebJWAoKaW(mAppContext, keys, values, i);
                break;
            }
            case COMMON:
            case RECORD: {
                signature = itCKqYhSgz(mAppContext, keys, values, i);
                break;
            }
            case PLUGIN: {
                signature = JNWmBAJNgx(mAppContext, keys, values, i);
                break;
            }
            case ACTIVITY: {
                signature = fDjombsDPu(mAppContext, keys, values, i);
                break;
            }
        }

        // Writes into the caller's map, replacing any earlier "signature"; a null result is stored
        // as null.
        params.put("signature", signature);

        return signature;
    }

    /**
     * This and the public signers below differ only in the type constant they pass.
     */
    public String getPlaySignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, PLAY);
    }

    public String getActivitySignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, ACTIVITY);
    }

    public String getPaySignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, PAY);
    }

    public String getGiftSignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, GIFT);
    }

    public String getPluginSignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, PLUGIN);
    }

    public String getRecordSignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, RECORD);
    }

    public String getCommonSignature(Context context, Map<String, String> params) {
        return getSignatureV1(mAppContext, params, COMMON);
    }

    /**
     * Stores the JS SDK signature of the params under "sig" in the same map.
     */
    public void getJsSdkSignature(Context context, Map<String, String> params) {
        if (params == null) {
            return;
        }
        // The whole map, empty values included, goes to the native signer.
        params.put("sig", tJwdfJkBUg(mAppContext, params));
    }

    public void addImageSignature(Context context, Map<String, String> params) {
        if (params == null) {
            return;
        }

        // Since getSignatureV2 reads the map before this put, an old "signature" entry is included
        // in the signed string and then overwritten.
        params.put("signature", getSignatureV2(mAppContext, params));
    }

    public String getSignatureV2(Context context, Map<String, String> params) {
        // An empty map returns "" without calling native code; a null map throws
        // NullPointerException here.
        if (params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] keys = new String[params.size()];
        params.keySet().toArray(keys);
        List<String> keyList = Arrays.asList(keys);
        // Natural String order is case-sensitive, so "B" sorts before "a". E.g. {b=2, a=1, c=""}
        // gives "a=1&b=2".
        Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            String value = params.get(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            // The separator is added only after something has been written, so skipped entries
            // never leave a leading or doubled '&'.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(value);
        }

        String paramsStr = sb.toString();
        // Logs the full unsigned parameter string.
        Logger.i("MainActivityLog", "paramsStr:" + paramsStr);

        // The native call is annotated @WorkerThread, so getSignatureV2 and addImageSignature are
        // meant for background threads.
        return uVdnRjCerq(mAppContext, paramsStr);
    }

    public String getReadSignature(Context context, Map<String, String> params) {
        // Same array packing as getSignatureV1 but on the caller's map directly, with no copy and
        // no write-back; null or empty input returns "".
        if (params == null || params.isEmpty()) {
            return "";
        }
        String[] values = new String[params.size()];
        String[] keys = new String[params.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            keys[i] = key;
            values[i] = value;
            i++;
        }
        return iXLuySzjTJ(mAppContext, keys, values, i);
    }

    private native String iXLuySzjTJ(Context context, String[] keys, String[] values, int length);

    @WorkerThread
    private native String uVdnRjCerq(Context context, String params);

    /**
     * 常规参数进行签名的方法
     */
    private native String itCKqYhSgz(Context context, String[] keys, String[] values, int length);

    private native String PcOgPmMjNe(Context context, String text) throws Exception;

    private native String NcNDfnLRMV(Context context, String text) throws Exception;

    private native String atHumbzbje(Context context, String text);

    private native byte[] dOyhPwzepD(Context context, byte[] text);

    private native long tLlXrXICPg(Context context);

    private native byte[] CDgktIIANb(Context context, long ctx, byte[] src, int size);

    private native byte[] MqQxcnOsmv(Context context, long ctx, byte[] src, int size);

    private native void KsWwogugwC(Context context, long ctx);

    private native String FSBHgWGpgJ(Context context);

    private native int CvnptSZaSD(Context context);

    private native String nWVLnivopv(Context context, String data);

    private native String wwEtSjloAq(Context context, String dateTime);

    /**
     * 聊天室登录签名
     */
    private native String nzRadmTKkI(Context context, String userId);

    private native String aeEnRKQkRe(Context context, String sourceData) throws Exception;

    private native byte[] JyjuCwhCrR(Context context, byte[] text) throws Exception;

    private native String CXckuGqVjR(Context context, String sourceData) throws Exception;

    private native byte[] CzKkNDGgGN(Context context, byte[] sourceData, byte[] key);

    private native String ruIHDjpGvY(Context context, String sourceData) throws Exception;

    private native byte[] kSWHOJfbhC(Context context, byte[] sourceData, byte[] key);

    private native String NMHNdZITqv(Context context, String sourceData);

    private native String ccPupPdvsy(Context context);

    private native String DiFyJCysuI(Context context);

    private native byte[] NQkNBJQOla(Context context, byte[] plainText, byte[] signByte);

    private native byte[] oEhBSAsnFa(Context context, byte[] plainText, byte[] signByte);

    private native List<PackageInfo> FHgVGyqxfS(Context context, int flags);

    /**
     * @param text      需要加密的数据
     * @param publicKey 需要加密的公钥
     */
    private native String HmgBYDINhJ(Context context, String text, String publicKey);

    private native String IGRKwqAeIy(Context context);

    private native String BcKbEfrDzY(Context context, String subFix);

    public String encryptByKey(Context context, String params) {
        try {
            // Any exception is printed and null returned.
            return ruIHDjpGvY(mAppContext, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decryptByKey(Context context, byte[] params) {
        try {
            // On exception an empty array is returned, so a zero-length result cannot be told
            // apart from a failure.
            return oXAMfPkTlE(mAppContext, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public byte[] decryptByKey2(Context context, byte[] params) {
        byte[] rs = new byte[0];
        try {
            // Same failure rule as decryptByKey: an empty array when the native call throws.
            rs = UwzexXsFMh(mAppContext, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    public String decryptRc4ByPublicKeyN(Context context, String sourceData) {
        String rs = null;
        try {
            // Returns null when the native call throws.
            rs = aeEnRKQkRe(mAppContext, sourceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    public byte[] decryptByKey2Weike(Context context, byte[] params) {
        byte[] rs = new byte[0];
        try {
            // An empty array on exception, as in decryptByKey2.
            rs = JyjuCwhCrR(mAppContext, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    public String decryptRc4ByPublicKeyWeikeL(Context context, String sourceData) {
        String rs = null;
        try {
            // Returns null when the native call throws.
            rs = CXckuGqVjR(mAppContext, sourceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    public String getInfoNative(Context context) {
        return FSBHgWGpgJ(mAppContext);
    }

    public List<PackageInfo> getPList(Context context, int flags) {
        return FHgVGyqxfS(mAppContext, flags);
    }

    /**
     * Unlike the wrappers above, this lets the native exception reach the caller.
     */
    public String encryptByPublicKey2(Context context, String text) throws Exception {
        return PcOgPmMjNe(mAppContext, text);
    }

    /**
     * synchronized with decryptDownloadData so the shared handle is created once; src must be
     * non-null because its length is read here, and the whole array is processed.
     */
    public synchronized byte[] encryptDownloadData(Context context, byte[] src) {
        if (ctx == -1L)
            ctx = tLlXrXICPg(mAppContext);
        return CDgktIIANb(mAppContext, ctx, src, src.length);
    }

    /**
     * Uses the same handle as encryptDownloadData, creating it if this runs first.
     */
    public synchronized byte[] decryptDownloadData(Context context, byte[] src) {
        if (ctx == -1L)
            ctx = tLlXrXICPg(mAppContext);
        return MqQxcnOsmv(mAppContext, ctx, src, src.length);
    }

    /**
     * Passes the native exception to the caller instead of catching it.
     */
    public String decryptByPublicKey3(Context context, String text) throws Exception {
        return NcNDfnLRMV(mAppContext, text);
    }

    public String encryptByPublicKeyNative2(String text) {
        return atHumbzbje(mAppContext, text);
    }

    public String getXID(Context context) {
        return DiFyJCysuI(mAppContext);
    }

    public String getDInfo(Context context) {
        return ccPupPdvsy(mAppContext);
    }

    public byte[] decryptArrayByPublicKeyNative(Context context, byte[] text) {
        return dOyhPwzepD(mAppContext, text);
    }

    public int getTracerPid() {
        return CvnptSZaSD(mAppContext);
    }

    public String encryptByRc6Native(String text) {
        return nWVLnivopv(mAppContext, text);
    }

    public String getChatRoomLoginSignatureNative(String text) {
        return nzRadmTKkI(mAppContext, text);
    }

    public String getVipRecordTimeSigature(String text) {
        return wwEtSjloAq(mAppContext, text);
    }

    public byte[] dsaEncryptByPrivateKey(byte[] plainText, byte[] signByte) {
        return NQkNBJQOla(mAppContext, plainText, signByte);
    }
    public String encryptByPublicKeyNative(String text) {
        return xkRCxxvRyg(mAppContext, text);
    }
    public  String rsaEncryptByPublicKey(String content, String publicKey) {
        return HmgBYDINhJ(mAppContext, content, publicKey);
    }


    public String decryptByPrivateKeyNative(String text) {
        return pztoMPECxj(mAppContext,text);
    }

    public String decryptByPublicKeyNative(String text) {
        return NMHNdZITqv(mAppContext,text);
    }

    public byte[] desEncrypt(byte[] sourceData, byte[] key) {
        return CzKkNDGgGN(mAppContext,sourceData, key);
    }

    public byte[] desDecryptForReadXhtml(byte[] sourceData, byte[] key) {
        return kSWHOJfbhC(mAppContext,sourceData, key);
    }

    public byte[] desedeEncrypt(byte[] sourceData, byte[] key) {
        return oEhBSAsnFa(mAppContext,sourceData, key);
    }

    public String getAbiName() {
        return IGRKwqAeIy(mAppContext);
    }

    private native byte[] UwzexXsFMh(Context context, byte[] text) throws Exception;

    private native String kmSwOlgLlA(Context context, String original);

    /**
     * Null or empty input returns null without entering native code.
     */
    public String md5(String original) {
        if( TextUtils.isEmpty(original)){
            return null;
        }
        return kmSwOlgLlA(mAppContext, original);
    }

    private native byte[] oXAMfPkTlE(Context context, byte[] text) throws Exception;


    public String getPrivacyStr(Context context, String subTag) {
        return BcKbEfrDzY(mAppContext, subTag);
    }
}
