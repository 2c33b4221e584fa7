/*
 * Tests the app's "http" service against the local server's echo endpoints. Each request gets its
 * own Answers callback, which stores the echo's "data" object, a "cache:n" string for a cached
 * response, or the exception. await(count) idles the main looper until that many answers exist.
 * The tests check the common parameters added to every request, multipart upload, a refused
 * upload, and the NORMAL and RIVAL cache types.
 */
package com.ximalaya.android.platform.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.clean.exception.CacheRespIOException;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.service.ServiceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.AppStateRule;
import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainLooper;

/** The app's "http" service: ProxyHttpService over the platform's HttpServiceImpl. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceImplTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final IHttpService http = ServiceManager.getInstance().getService("http");

    /** Each answer: the echo's data, or "cache:" before it when it came from the cache, or the error. */
    static class Answers implements HttpFactory.Callback {
        final List<Object> items = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(BaseHttpTask.ResponseValueDefault value) {
            try {
                JSONObject data = new JSONObject(value.rawBodyStr()).getJSONObject("data");
                // A cached answer is turned into a string and a network answer stays a JSONObject,
                // so tests tell them apart by type.
                items.add(value.getIsCache() ? "cache:" + data.getInt("n") : data);
            } catch (Exception e) {
                // Parse failures are stored like errors, so await still counts them instead of
                // waiting out its timeout.
                items.add(e);
            }
        }

        @Override
        public void onError(Exception e) {
            items.add(e);
        }

        Answers await(int count) throws InterruptedException {
            // The callbacks arrive through the main looper, so it must be idled while waiting.
            MainLooper.idleUntil(() -> items.size() >= count);
            return this;
        }

        /**
         * Throws ClassCastException when the answer at i is an error or a cache string.
         */
        JSONObject data(int i) {
            return (JSONObject) items.get(i);
        }
    }

    private static void assertCommon(JSONObject data) throws Exception {
        JSONObject params = data.getJSONObject("params");
        assertEquals("android", params.getString("device"));
        assertEquals(MainApplication.getInstance().getPackageName(), params.getString("impl"));
        assertTrue(params.has("version"));
        assertEquals("*/*", data.getString("accept"));
    }

    @Test
    public void getFormJsonAndUploadReachTheServerWithTheCommonParts() throws Exception {
        Answers get = new Answers();
        http.httpGet("http://qf.example/echo/get", String.class, CacheType.DISABLED, null, get);
        JSONObject data = get.await(1).data(0);
        assertEquals("GET", data.getString("method"));
        assertCommon(data);

        Answers form = new Answers();
        // The form is passed as a mutable HashMap, since a singletonMap rejects any put.
        http.httpPostForm("http://qf.example/echo/form", new HashMap<>(Collections.singletonMap("f", "1")), String.class, CacheType.DISABLED, null, form);
        data = form.await(1).data(0);
        assertEquals("1", data.getJSONObject("params").getString("f"));
        assertCommon(data);

        Answers json = new Answers();
        http.httpPostString("http://qf.example/echo/json", "{\"j\":1}", String.class, CacheType.DISABLED, null, json);
        data = json.await(1).data(0);
        assertEquals(1, data.getJSONObject("json").getInt("j"));
        // The JSON body also carries "device", so the common parameters are merged into JSON
        // bodies too.
        assertEquals("android", data.getJSONObject("json").getString("device"));

        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hello upload".getBytes());
        Answers upload = new Answers();
        http.httpUploadFile("http://qf.example/api/users/upload", "text/plain", new HashMap<>(Collections.singletonMap("X-Up", "1")),
                Collections.singletonMap("file", file), Collections.singletonMap("title", "t"), upload);
        // The server's reported size exceeds the 12 bytes of content because the multipart body
        // also holds boundaries and the "title" part.
        assertTrue(upload.await(1).data(0).getInt("size") > "hello upload".length());
        // The upload is the last request in the server log, so its header and body can be
        // inspected.
        LocalServer.Req sent = serverRule.server.log.get(serverRule.server.log.size() - 1);
        assertEquals("1", sent.header("X-Up"));
        assertTrue(sent.bodyText().contains("hello upload"));
        assertTrue(sent.bodyText().contains("name=\"title\""));
    }

    @Test
    public void uploadRefusedByTheServerIsAnError() throws Exception {
        Answers upload = new Answers();
        // Null headers and null params are accepted. The endpoint does not exist, so the answer
        // must be an exception.
        http.httpUploadFile("http://qf.example/api/users/missing", "text/plain", null,
                Collections.singletonMap("file", File.createTempFile("upload", ".txt")), null, upload);
        assertTrue(upload.await(1).items.get(0) instanceof Exception);
    }

    @Test
    public void normalAnswersFromTheCacheWithinFiveMinutes() throws Exception {
        Answers first = new Answers();
        // The server's n counts requests to this path, so the first network answer has n = 1.
        http.httpGet("http://qf.example/echo/normal", String.class, CacheType.NORMAL, null, first);
        assertEquals(1, first.await(1).data(0).getInt("n"));
        Thread.sleep(200);
        Answers second = new Answers();
        http.httpGet("http://qf.example/echo/normal", String.class, CacheType.NORMAL, null, second);
        // Within the NORMAL window the second request is answered from the cache with the first
        // response's n.
        assertEquals("cache:1", second.await(1).items.get(0));
        Thread.sleep(200);
        // A further wait shows that no network answer follows the cached one.
        assertEquals(1, second.items.size());
    }

    @Test
    public void rivalAnswersFromTheCacheAndThenFromTheNetwork() throws Exception {
        Answers first = new Answers();
        http.httpGet("http://qf.example/echo/rival", String.class, CacheType.RIVAL, null, first);
        first.await(2);
        // The first RIVAL request has nothing cached, so one of its two answers is a
        // CacheRespIOException and the other comes from the network.
        assertTrue(first.items.contains(first.items.stream().filter(i -> i instanceof CacheRespIOException).findFirst().orElse(null)));
        Thread.sleep(200);
        Answers second = new Answers();
        http.httpGet("http://qf.example/echo/rival", String.class, CacheType.RIVAL, null, second);
        second.await(2);
        assertTrue(second.items.contains("cache:1"));
        assertFalse(second.items.get(0) instanceof Exception);
        // The second request gets the cached n = 1 first, then a fresh network answer whose
        // counter has moved on to 2.
        assertEquals(2, second.items.stream().filter(i -> i instanceof JSONObject).mapToInt(i -> ((JSONObject) i).optInt("n")).findFirst().getAsInt());
    }
}
