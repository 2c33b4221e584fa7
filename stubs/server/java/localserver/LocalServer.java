/*
 * Stand-in for the app's servers: one small local replacement server (a plain HTTP/1.1 server on a
 * loopback socket), holding its state in memory. The app keeps its own URLs; the start and the tests
 * point it here through the JVM proxy settings (http.proxyHost/Port and https.proxyHost/Port), so each
 * request arrives with its Host header and path. An https request comes as a CONNECT tunnel, whose TLS
 * ends here (see Tls), and then reaches the same handlers. Response header names go out as the
 * handlers spell them (Set-Cookie), as the real servers send them. Each area of the app registers its
 * endpoints in its own class (see the Endpoints list below).
 */
package localserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
            return first(headers, name);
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
    /** Hosts reached over https whose routes take any host ("*"); the certificate names them too. */
    private final Set<String> httpsHosts = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "localserver");
        t.setDaemon(true);
        return t;
    });

    /**
     * Registers a handler for a host ("*" for any host) and a path; a path ending in "*" takes every
     * path under it.
     */
    public LocalServer on(String host, String path, Handler handler) {
        routes.put(host + " " + path, handler);
        return this;
    }

    /** Names hosts that the app reaches over https while their routes are registered for any host. */
    public LocalServer httpsHosts(String... hosts) {
        httpsHosts.addAll(Arrays.asList(hosts));
        return this;
    }

    public int start() throws IOException {
        Endpoints.registerAll(this);
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    pool.execute(() -> connection(socket));
                } catch (IOException stopped) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    /**
     * Points the JVM (and so every HTTP client of the app) at this server, for http and https, and
     * has it trust the certificate of the hosts that the endpoints serve. An OkHttp client takes the
     * trust when it is built: a test whose app must reach https hosts at start-up starts the server
     * before the app (LocalServerRule as a @ClassRule).
     */
    public void useAsProxy() throws IOException {
        Set<String> hosts = new TreeSet<>(httpsHosts);
        for (String key : routes.keySet()) {
            String host = key.substring(0, key.indexOf(' '));
            if (!host.equals("*")) hosts.add(host);
        }
        Tls.trust(hosts);
        String port = String.valueOf(listener.getLocalPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        try {
            if (listener != null) listener.close();
            for (Socket socket : open) socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        pool.shutdownNow();
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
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

    /** One client connection: requests one after another; a CONNECT turns it into TLS. */
    private void connection(Socket socket) {
        open.add(socket);
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String[] line = readLine(in).split(" ");
                Map<String, List<String>> headers = new LinkedHashMap<>();
                for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
                }
                if (line[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    Socket tls = Tls.serverSocket(s);
                    in = new BufferedInputStream(tls.getInputStream());
                    out = new BufferedOutputStream(tls.getOutputStream());
                    continue;
                }
                if ("100-continue".equalsIgnoreCase(first(headers, "Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                String length = first(headers, "Content-Length");
                byte[] body = "chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding")) ? readChunked(in)
                        : in.readNBytes(length == null ? 0 : Integer.parseInt(length));
                serve(line[0], line[1], headers, body, out);
                out.flush();
                if ("close".equalsIgnoreCase(first(headers, "Connection"))) return;
            }
        } catch (IOException | RuntimeException closed) {
            // the client went away, or the server stopped
        } finally {
            open.remove(socket);
        }
    }

    private void serve(String method, String target, Map<String, List<String>> headers, byte[] body, OutputStream out) throws IOException {
        Res res;
        try {
            URI uri = new URI(target);
            String host = uri.getHost() != null ? uri.getHost() : first(headers, "Host");
            if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            Req req = new Req(method, host, uri.getRawPath(), parse(uri.getRawQuery()), headers, body);
            log.add(req);
            Handler h = find(host, req.path);
            res = h == null ? Res.json(404, "{\"ret\":404,\"msg\":\"no such endpoint\"}") : h.handle(req);
        } catch (Exception e) {
            res = Res.json(500, "{\"ret\":500,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(res.status < 400 ? " OK" : " Error")
                .append("\r\nDate: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
                .append("\r\nContent-Type: ").append(res.type).append("\r\n");
        for (Map.Entry<String, String> e : res.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        head.append("Content-Length: ").append(res.body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!method.equals("HEAD")) out.write(res.body);
    }

    static String first(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            out.write(in.readNBytes(n));
        }
        while (!readLine(in).isEmpty()) {
            // trailers
        }
        return out.toByteArray();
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
}
