/*
 * Stand-in for the app's servers: one small local replacement server (the JDK's HttpServer), holding
 * its state in memory. The app keeps its own URLs; the start and the tests point it here through the
 * JVM proxy setting (http.proxyHost/http.proxyPort), so each request arrives with its Host header and
 * path. Each area of the app registers its endpoints in its own class (see the Endpoints list below).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {

    /** One request as a handler sees it. */
    public static class Req {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Req(String method, String host, String path, Map<String, String> query,
            Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Query parameters and, for a form body, its fields. */
        public Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(query);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                all.putAll(parse(bodyText()));
            }
            return all;
        }

        /** A cookie sent with the request, or null. */
        public String cookie(String name) {
            String c = header("Cookie");
            if (c == null) return null;
            for (String part : c.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }
    }

    /** An answer: status, content type and body. */
    public static class Res {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Res json(int status, String json) {
            return new Res(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Res json(String json) {
            return json(200, json);
        }
    }

    public interface Handler {
        Res handle(Req req) throws Exception;
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every request served, newest last, for the start and the tests to read. */
    public final List<Req> log = java.util.Collections.synchronizedList(new ArrayList<>());
    /** In-memory state shared by the endpoints. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Registers a handler for a host ("*" for any host) and a path; a path ending in "*" takes every
     * path under it.
     */
    public LocalServer on(String host, String path, Handler handler) {
        routes.put(host + " " + path, handler);
        return this;
    }

    public int start() throws IOException {
        Endpoints.registerAll(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    /** Points the JVM (and so every HTTP client of the app) at this server. */
    public void useAsProxy() {
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Handler find(String host, String path) {
        Handler h = routes.get(host + " " + path);
        if (h == null) h = routes.get("* " + path);
        if (h != null) return h;
        String best = null;
        for (String key : routes.keySet()) {
            if (!key.endsWith("*")) continue;
            String[] hp = key.split(" ", 2);
            if ((hp[0].equals(host) || hp[0].equals("*")) && path.startsWith(hp[1].substring(0, hp[1].length() - 1))
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            Req req = new Req(ex.getRequestMethod(), host, uri.getRawPath(), parse(uri.getRawQuery()),
                    ex.getRequestHeaders(), readAll(ex.getRequestBody()));
            log.add(req);
            Handler h = find(host, req.path);
            res = h == null ? Res.json(404, "{\"ret\":404,\"msg\":\"no such endpoint\"}") : h.handle(req);
        } catch (Exception e) {
            res = Res.json(500, "{\"ret\":500,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> e : res.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    public static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
