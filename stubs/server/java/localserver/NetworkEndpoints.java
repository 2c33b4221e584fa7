/*
 * Part of the local replacement server: what the app's HTTP stacks send, read back. Any path under
 * /echo/ answers with the method, the parameters (query and form), the JSON body, the headers the
 * stacks add, the size of the body and how many times that path was asked for; /api/users/upload
 * takes a multipart upload and answers the size of what it received.
 */
package localserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class NetworkEndpoints {
    private NetworkEndpoints() {
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @SuppressWarnings("unchecked")
    static int hit(LocalServer server, String path) {
        Map<String, AtomicInteger> hits = (Map<String, AtomicInteger>) server.state.computeIfAbsent("hits", k -> new ConcurrentHashMap<String, AtomicInteger>());
        return hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
    }

    static void register(LocalServer server) {
        server.on("*", "/echo/*", req -> {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> e : req.params().entrySet()) {
                params.append(params.length() == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
            String type = req.header("Content-Type");
            String json = type != null && type.startsWith("application/json") ? req.bodyText() : "null";
            return LocalServer.Res.json("{\"code\":0,\"data\":{\"method\":" + quote(req.method) + ",\"path\":" + quote(req.path)
                    + ",\"n\":" + hit(server, req.path) + ",\"params\":{" + params + "},\"json\":" + json
                    + ",\"contentType\":" + quote(type) + ",\"cookie\":" + quote(req.header("Cookie"))
                    + ",\"accept\":" + quote(req.header("Accept")) + ",\"size\":" + req.body.length + "}}");
        });
        server.on("*", "/api/users/upload", req -> {
            String type = req.header("Content-Type");
            if (type == null || !type.startsWith("multipart/form-data")) {
                return LocalServer.Res.json(400, "{\"code\":400,\"msg\":\"multipart expected\"}");
            }
            return LocalServer.Res.json("{\"code\":0,\"data\":{\"size\":" + req.body.length + "}}");
        });
    }
}
