/*
 * Runs HttpService against a local server reached under the host qf.example, and checks the cache
 * of normal requests, the encoding of query and form values, and how a failed answer is reported.
 * The rule is per test, so each test starts with an empty request log, and log sizes and indexes
 * count only that test's requests. Each request gets a Result handler that its callbacks fill in.
 * exec then idles the main looper until a response is present; onFinish and onFailed both set one.
 * The /echo/ answers carry a data object holding a request count n and the params the server
 * received.
 */
package com.ximalaya.ting.android.data.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.data.IHandler;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.IHttpRequest;
import com.ximalaya.ting.android.data.http.IHttpResponse;
import com.ximalaya.ting.android.data.http.impl.interceptors.SetCookieInterceptor;
import com.ximalaya.ting.android.data.http.impl.stream.FormInputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServerRule;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    /**
     * "qf-test" is the User-Agent the server sees, as asserted in the first test.
     */
    private final HttpService service = new HttpService(RuntimeEnvironment.getApplication(), "qf-test", null, null,
            new SetCookieInterceptor(RuntimeEnvironment.getApplication()));

    /**
     * Holds the last response. failed tells a response given to onFailed apart from one given to
     * onFinish.
     */
    static class Result implements IHandler<IHttpRequest, IHttpResponse> {
        /**
         * volatile, so a write made on the callback's thread is seen by the polling loop in exec.
         */
        volatile IHttpResponse response;
        volatile boolean failed;

        @Override
        public void onStart(IHttpRequest request) {
        }

        @Override
        public void onProgress(IHttpRequest request, long current, long total) {
        }

        @Override
        public void onFinish(IHttpRequest request, IHttpResponse response) {
            this.response = response;
        }

        @Override
        public void onFailed(IHttpRequest request, IHttpResponse response) {
            failed = true;
            this.response = response;
        }
    }

    private Result exec(String url, CacheType type) throws Exception {
        Result result = new Result();
        // Each GET carries the param k=v, which the echo returns under data.params.k.
        service.exec(HttpRequest.get(url, type, null, "k", "v"), result);
        MainLooper.idleUntil(() -> result.response != null);
        return result;
    }

    @Test
    public void normalRequestIsRepeatedFromTheCache() throws Exception {
        Result first = exec("http://qf.example/echo/data", CacheType.NORMAL);
        assertFalse(first.response.isCache());
        JSONObject data = new JSONObject((String) first.response.result()).getJSONObject("data");
        assertEquals(1, data.getInt("n"));
        assertEquals("v", data.getJSONObject("params").getString("k"));
        assertEquals("qf-test", serverRule.server.log.get(0).header("User-Agent"));
        Thread.sleep(300);

        Result again = exec("http://qf.example/echo/data", CacheType.NORMAL);
        // The repeat is answered from the cache: isCache is set, the raw bytes equal the first
        // body, and the server log still holds one request.
        assertTrue(again.response.isCache());
        assertEquals(first.response.result(), new String(again.response.rawData()));
        assertEquals(1, serverRule.server.log.size());

        // DISABLED skips the cache, so the server counts this as its second request and n is 2.
        Result disabled = exec("http://qf.example/echo/data", CacheType.DISABLED);
        assertEquals(2, new JSONObject((String) disabled.response.result()).getJSONObject("data").getInt("n"));
    }

    @Test
    public void encodedQueryValueReachesTheServerWhole() throws Exception {
        // %26 is an encoded '&', so q must arrive as one value and not be split into q=rock and a
        // param named roll.
        Result result = exec("http://qf.example/echo/search?q=rock%26roll", CacheType.DISABLED);
        JSONObject params = new JSONObject((String) result.response.result()).getJSONObject("data").getJSONObject("params");
        assertEquals("rock&roll", params.getString("q"));
    }

    @Test
    public void chineseFormValueReachesTheServerWhole() throws Exception {
        Result result = new Result();
        // A form-encoded POST with a non-ASCII value, sent as a FormInputStream instead of query
        // params.
        service.exec(new HttpRequest("http://qf.example/echo/form", HttpRequest.POST, "application/x-www-form-urlencoded",
                new FormInputStream("q", "\u6447\u6eda"), String.class, null), result);
        MainLooper.idleUntil(() -> result.response != null);
        JSONObject params = new JSONObject((String) result.response.result()).getJSONObject("data").getJSONObject("params");
        assertEquals("\u6447\u6eda", params.getString("q"));
    }

    @Test
    public void failedServerAnswerIsReportedWithItsStatus() throws Exception {
        // Nothing is served at this path, so the server answers 404, and onFailed sets both failed
        // and response.
        Result result = exec("http://qf.example/nothing-here", CacheType.DISABLED);
        assertTrue(result.failed);
        assertEquals(404, result.response.statusCode());
    }
}
