package com.ximalaya.ting.android.opensdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * Test helpers: the app's registration with the open platform stored as the splash stores it,
 * answers awaited, and the user playing the sign-in page.
 */
public final class OpenSdkTestSupport {
    private OpenSdkTestSupport() {
    }

    /** Stores the login parameters the server hands out and starts the platform as the app does. */
    public static void startPlatform(LocalServer server) {
        LoginParam param = new Gson().fromJson("{\"client_id\":\"" + server.state.get("client_id") + "\",\"client_secret\":\""
                + server.state.get("client_secret") + "\",\"redirect_uri\":\"http://qf.example/authorize/callback\"}", LoginParam.class);
        LoginParamsHelper.saveLoginParams(MainApplication.getInstance(), param);
        MainApplication.getInstance().initPlatform();
    }

    /** An answer: the model, or "error <code>: <message>". */
    public static class Answer<T> implements IDataCallBack<T> {
        private final CompletableFuture<Object> future = new CompletableFuture<>();

        @Override
        public void onSuccess(T object) {
            future.complete(object);
        }

        @Override
        public void onError(int code, String message) {
            future.complete("error " + code + ": " + message);
        }

        @SuppressWarnings("unchecked")
        public T get() throws Exception {
            Object value = future.get(10, TimeUnit.SECONDS);
            if (value instanceof String && ((String) value).startsWith("error ")) {
                throw new AssertionError(value);
            }
            return (T) value;
        }

        public String error() throws Exception {
            return String.valueOf(future.get(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Plays the user on the authorize page at this URL: follows "Allow" (or "Deny") and returns
     * where the page redirects to.
     */
    public static String answerAuthorizePage(String authorizeUrl, boolean allow) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
        String id = allow ? "allow" : "deny";
        int at = html.indexOf("id=\"" + id + "\" href=\"") + ("id=\"" + id + "\" href=\"").length();
        String href = html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
        if (!allow) {
            return href;
        }
        URL base = new URL(authorizeUrl);
        HttpURLConnection grant = (HttpURLConnection) new URL(base, href).openConnection();
        grant.setInstanceFollowRedirects(false);
        grant.getResponseCode();
        return grant.getHeaderField("Location");
    }

    /** The token answer of a refresh through the platform's token endpoint. */
    public static JsonObject refresh(String tokenUrl, String refreshToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(tokenUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("grant_type=refresh_token&refresh_token=" + refreshToken).getBytes("UTF-8"));
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), "UTF-8"), JsonObject.class);
    }
}
