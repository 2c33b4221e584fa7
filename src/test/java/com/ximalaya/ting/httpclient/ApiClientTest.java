/*
 * Tests ApiClient against the local server's echo endpoints. Each request reports to a Recorder,
 * which logs "<kind> <data>" strings and sets done in onFinal; the run and cached helpers idle the
 * main looper until that flag is set. run goes through the request builder, while cached builds an
 * HttpRequest2 keyed by its url with a CacheControl. The echo answers carry the request's method,
 * params, JSON body and content type, and a counter n per url that the cache tests use to tell a
 * cached answer (1) from a fresh one (2).
 */
package com.ximalaya.ting.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServerRule;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final ApiClient client = new ApiClient();
    private HttpConfig2 config;

    /** Records each callback as "<kind> <echo data>"; done after onFinal. */
    static class Recorder extends ResponseListener<JSONObject, String> {
        /**
         * A concurrent list, because callbacks may add events on another thread while the test
         * reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the looper wait in the helpers sees the write made in onFinal.
         */
        volatile boolean done;

        @Override
        protected void onCache(int code, JSONObject data) {
            events.add("cache " + data.optJSONObject("data"));
        }

        @Override
        protected void onSuccess(int code, JSONObject data) {
            events.add("success " + data.optJSONObject("data"));
        }

        @Override
        protected void onFailure(int code, String data) {
            events.add("failure " + code);
        }

        @Override
        protected void onError(Exception e) {
            events.add("error");
        }

        @Override
        protected void onFinal() {
            done = true;
        }

        /**
         * Parses everything after the first space of an event: "success {...}" gives the echoed
         * data object.
         */
        JSONObject data(int i) throws Exception {
            String e = events.get(i);
            return new JSONObject(e.substring(e.indexOf(' ') + 1));
        }
    }

    @Before
    public void setUp() {
        config = new HttpConfig2.Builder(RuntimeEnvironment.getApplication()).build2();
        client.init(config);
    }

    private Recorder run(HttpRequest2.RequestBuilder builder, boolean post) throws Exception {
        Recorder recorder = new Recorder();
        // Callbacks are delivered on the default scheduler, and the main looper is idled until
        // onFinal runs.
        builder.callbackOn(Schedulers.defaultScheduler());
        if (post) builder.post(recorder); else builder.get(recorder);
        MainLooper.idleUntil(() -> recorder.done);
        return recorder;
    }

    private Recorder cached(String url, CacheControl.ReadCacheWhen when, long maxAge) throws Exception {
        CacheControl control = new CacheControl();
        control.readWhen = when;
        control.maxAge = maxAge;
        Recorder recorder = new Recorder();
        HttpRequest2 request = new HttpRequest2();
        request.url = url;
        // The cache key is the url, so repeated calls for the same url read and write one cache
        // entry.
        request.cacheKey = url;
        request.cacheControl = control;
        request.listener = recorder;
        request.tag = recorder;
        client.enqueue2(request);
        MainLooper.idleUntil(() -> recorder.done);
        return recorder;
    }

    @Test
    public void getFormPostAndJsonPostReachTheServer() throws Exception {
        Recorder get = run(client.url("http://qf.example/echo/get")
                .params(Collections.singletonMap("a", "1")).headers(Collections.singletonMap("X-Test", "t")), false);
        JSONObject data = get.data(0);
        assertEquals("GET", data.getString("method"));
        assertEquals("1", data.getJSONObject("params").getString("a"));
        // The custom header is checked in the server's request log, because the echo data carries
        // no headers.
        assertEquals("t", serverRule.server.log.stream().filter(r -> r.path.equals("/echo/get")).findFirst().get().header("X-Test"));

        data = run(client.url("http://qf.example/echo/form").params(Collections.singletonMap("b", "2")), true).data(0);
        assertEquals("POST", data.getString("method"));
        assertEquals("2", data.getJSONObject("params").getString("b"));

        data = run(client.url("http://qf.example/echo/json").body("{\"c\":3}"), true).data(0);
        assertEquals(3, data.getJSONObject("json").getInt("c"));
        // A string body posted through body() must arrive as JSON with a JSON content type.
        assertTrue(data.getString("contentType").startsWith("application/json"));
    }

    @Test
    public void aFinishedRequestLetsItsListenerGo() throws Exception {
        // Only a weak reference to the finished Recorder is kept; the loop runs the collector up
        // to 50 times with 20 ms pauses and stops early once it is gone.
        WeakReference<Recorder> listener = new WeakReference<>(run(client.url("http://qf.example/echo/get"), false));
        for (int i = 0; i < 50 && listener.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(listener.get());
    }

    @Test
    public void onErrorServesAFreshCachedAnswerWhenTheNetworkFails() throws Exception {
        String url = "http://qf.example/echo/on-error";
        // The first call reaches the server, gets n = 1 and stores the answer for 60 seconds.
        assertEquals(1, cached(url, CacheControl.ReadCacheWhen.ON_ERROR, 60).data(0).getInt("n"));

        // Points the HTTP proxy at port 1 so new connections fail, and drops pooled connections so
        // the next call has to open a new one.
        System.setProperty("http.proxyPort", "1");
        config.client.connectionPool().evictAll();
        Recorder offline = cached(url, CacheControl.ReadCacheWhen.ON_ERROR, 60);
        // When a fresh cached answer exists the network failure yields only the cache event: one
        // event, with no error event.
        assertEquals(1, offline.events.size());
        assertTrue(offline.events.get(0).startsWith("cache "));
        assertEquals(1, offline.data(0).getInt("n"));

        // After 5 ms a maxAge of 0 makes the stored answer stale, so the same failure now reports
        // only the error event.
        Thread.sleep(5);
        assertEquals(Collections.singletonList("error"), cached(url, CacheControl.ReadCacheWhen.ON_ERROR, 0).events);
    }

    @Test
    public void immediatelyGivesTheCachedAnswerThenTheFreshOne() throws Exception {
        String url = "http://qf.example/echo/immediately";
        cached(url, CacheControl.ReadCacheWhen.IMMEDIATELY, 60);
        // The second call first gets the stored answer (n = 1) and then the fresh one from the
        // server (n = 2), so there are exactly two events.
        Recorder second = cached(url, CacheControl.ReadCacheWhen.IMMEDIATELY, 60);
        assertEquals(2, second.events.size());
        assertTrue(second.events.get(0).startsWith("cache "));
        assertEquals(1, second.data(0).getInt("n"));
        assertEquals(2, second.data(1).getInt("n"));
    }
}
