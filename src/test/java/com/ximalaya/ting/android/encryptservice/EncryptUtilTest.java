package com.ximalaya.ting.android.encryptservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ximalaya.ting.android.mountains.common.configurecenter.CreateSignatureFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {
    private Context context;
    private EncryptUtil util;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        util = EncryptUtil.getInstance(context);
        util.init(context);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void configCenterRequestCarriesTheSignatureOfItsParameters() throws Exception {
        CreateSignatureFactory factory = new CreateSignatureFactory(context);
        Map<String, String> params = factory.getCommonSignatureElement();
        params.putAll(factory.getRequestParams());
        params.put("ts", "1700000000000");
        assertEquals(DeviceTokenUtil.getDeviceToken(context), params.get("deviceId"));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (plain.length() > 0) plain.append('&');
            plain.append(e.getKey()).append('=').append(e.getValue());
        }
        assertEquals(md5(plain.toString()), factory.createSignature(params));
    }

    @Test
    public void commonSignatureSignsSortedNonEmptyParamsAndStoresIt() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "42");
        params.put("device", "android");
        params.put("empty", "");
        params.put("appId", "7");
        String sig = util.getCommonSignature(context, params);
        assertEquals(md5("appId=7&device=android&uid=42"), sig);
        assertEquals(sig, params.get("signature"));
        params.remove("signature");
        params.put("uid", "43");
        assertNotEquals(sig, util.getCommonSignature(context, params));
    }

    @Test
    public void signatureV2SignsTheQueryStringAndDeviceTokenIsStable() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("b", "2");
        body.put("a", "1");
        assertEquals(md5("a=1&b=2"), util.getSignatureV2(context, body));
        String token = DeviceTokenUtil.getDeviceToken(context);
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertEquals(token, DeviceTokenUtil.getDeviceToken(context));
    }
}
