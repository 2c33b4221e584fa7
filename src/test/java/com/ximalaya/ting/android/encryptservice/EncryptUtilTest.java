/*
 * Checks EncryptUtil's signatures by recomputing each in the test as the lowercase hex MD5 of
 * key=value pairs sorted by key and joined with '&'. The first test reads the A/B sync request
 * that the application sends at start-up from the class-wide server log and checks its signature.
 * The other tests call getCommonSignature and getSignatureV2 directly on the singleton the
 * application started. The class rule starts the server before the application, so the start-up
 * requests are logged.
 */
package com.ximalaya.ting.android.encryptservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ximalaya.ting.android.mountains.common.configurecenter.CreateSignatureFactory;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import localserver.LocalServer;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {
    /** Started before the app, so that the requests of its start-up reach it. */
    @ClassRule
    public static final LocalServerRule rule = new LocalServerRule();

    private Context context;
    private EncryptUtil util;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        util = EncryptUtil.getInstance(context); // started by MainApplication
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, d) reads the digest as a non-negative number, and %032x pads it to 32 hex
        // digits, so leading zero bytes keep their places.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void configCenterRequestCarriesTheSignatureOfItsParameters() throws Exception {
        LocalServer.Req sync = null;
        // Polls up to 400 times at 25 ms, about 10 s, for the start-up sync; if several are
        // logged, the last one scanned wins.
        for (int i = 0; i < 400 && sync == null; i++) { // the A/B sync of the app's start-up
            synchronized (rule.server.log) {
                for (LocalServer.Req r : rule.server.log) if (r.path.startsWith("/abtest-portal/sync/")) sync = r;
            }
            Thread.sleep(25);
        }
        assertNotNull(sync);
        // Copied, so that removing the signature leaves the logged request unchanged.
        Map<String, String> params = new HashMap<>(sync.query);
        String signature = params.remove("signature");
        Map<String, String> common = new CreateSignatureFactory(context).getCommonSignatureElement();
        // The common elements carry the device token as deviceId.
        assertEquals(DeviceTokenUtil.getDeviceToken(context), common.get("deviceId"));
        // The signed text covers the request's params plus the common elements, without the
        // signature itself.
        params.putAll(common);
        StringBuilder plain = new StringBuilder();
        // TreeMap orders the keys, e.g. appId before device before uid.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (plain.length() > 0) plain.append('&');
            plain.append(e.getKey()).append('=').append(e.getValue());
        }
        assertEquals(md5(plain.toString()), signature);
    }

    @Test
    public void commonSignatureSignsSortedNonEmptyParamsAndStoresIt() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "42");
        params.put("device", "android");
        // The empty value is left out of the signed text, as the expected
        // "appId=7&device=android&uid=42" shows.
        params.put("empty", "");
        params.put("appId", "7");
        String sig = util.getCommonSignature(context, params);
        assertEquals(md5("appId=7&device=android&uid=42"), sig);
        // getCommonSignature also writes its result into the given map under "signature".
        assertEquals(sig, params.get("signature"));
        // Removed so that the two calls' maps differ only in uid.
        params.remove("signature");
        params.put("uid", "43");
        assertNotEquals(sig, util.getCommonSignature(context, params));
    }

    @Test
    public void signatureV2SignsTheQueryStringAndDeviceTokenIsStable() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("b", "2");
        body.put("a", "1");
        // Keys are sorted, so b=2 put first still signs as "a=1&b=2".
        assertEquals(md5("a=1&b=2"), util.getSignatureV2(context, body));
        String token = DeviceTokenUtil.getDeviceToken(context);
        // The token is 32 lowercase hex digits and is the same on a second call.
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertEquals(token, DeviceTokenUtil.getDeviceToken(context));
    }

    @Test
    public void signatureV2LeavesOutAnEmptyLastParam() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("a", "1");
        body.put("regId", "");
        // In sorted order regId comes after a, so the empty regId is the last param, and it is
        // dropped, leaving "a=1".
        assertEquals(md5("a=1"), util.getSignatureV2(context, body));
    }
}
