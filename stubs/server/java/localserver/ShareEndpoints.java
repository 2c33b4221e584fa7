/*
 * Part of the local replacement server (stand-in for the share-content and push servers, reached
 * through their placeholder hosts):
 *  - share: the content of a shareable item (srcType, srcId) for a platform (tpName), each answer
 *    with a new rowKey; the share-state report, accepted for a rowKey that was handed out;
 *  - push: device binds (by regId, with deviceId and uid), arrival and click reports.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareEndpoints {
    static final String[] SHARE_HOSTS = {"mobile.example", "mobile.test.example"};
    static final String[] PUSH_HOSTS = {"push.example", "push.test.example"};

    private ShareEndpoints() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T state(LocalServer server, String key, T def) {
        Object v = server.state.putIfAbsent(key, def);
        return v == null ? def : (T) v;
    }

    private static Map<String, JsonObject> contents(LocalServer server) {
        return state(server, "share.contents", new ConcurrentHashMap<String, JsonObject>());
    }

    /** Makes an item shareable: its title, description, page, picture and audio. */
    public static void putContent(LocalServer server, String srcType, String srcId, String title, String content,
                                  String url, String picUrl, String audioUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("content", content);
        o.addProperty("url", url);
        o.addProperty("picUrl", picUrl);
        o.addProperty("audioUrl", audioUrl);
        contents(server).put(srcType + "/" + srcId, o);
    }

    /** The share-state reports accepted so far. */
    public static List<JsonObject> shareStats(LocalServer server) {
        return state(server, "share.stats", new java.util.concurrent.CopyOnWriteArrayList<JsonObject>());
    }

    /** The latest bind of each registration id: its form fields. */
    public static Map<String, Map<String, String>> pushBinds(LocalServer server) {
        return state(server, "push.binds", new ConcurrentHashMap<String, Map<String, String>>());
    }

    /** Arrival ("receive") and "click" reports, each its query fields plus "kind". */
    public static List<Map<String, String>> pushReports(LocalServer server) {
        return state(server, "push.reports", new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>());
    }

    static void register(LocalServer server) {
        for (String host : SHARE_HOSTS) {
            server.on(host, "/thirdparty-share/share/content", req -> {
                Map<String, String> p = req.params();
                JsonObject item = contents(server).get(p.get("srcType") + "/" + p.get("srcId"));
                JsonObject out = new JsonObject();
                if (item == null || p.get("tpName") == null) {
                    out.addProperty("ret", 1);
                    out.addProperty("msg", item == null ? "no such content" : "tpName missing");
                    return LocalServer.Res.json(out.toString());
                }
                out = item.deepCopy();
                String rowKey = UUID.randomUUID().toString();
                state(server, "share.rowKeys", ConcurrentHashMap.newKeySet()).add(rowKey);
                out.addProperty("ret", 0);
                out.addProperty("rowKey", rowKey);
                out.addProperty("url", item.get("url").getAsString()
                        + (item.get("url").getAsString().contains("?") ? "&" : "?") + "tp=" + p.get("tpName"));
                return LocalServer.Res.json(out.toString());
            });
            LocalServer.Handler stat = req -> {
                JsonObject body = JsonParser.parseString(req.bodyText()).getAsJsonObject();
                boolean known = body.has("rowKey")
                        && state(server, "share.rowKeys", ConcurrentHashMap.newKeySet()).contains(body.get("rowKey").getAsString());
                if (known) shareStats(server).add(body);
                return LocalServer.Res.json("{\"ret\":" + (known ? 0 : 1) + "}");
            };
            server.on(host, "/thirdparty-share/share/stat", stat);
            server.on(host, "//thirdparty-share/share/stat", stat);
        }
        for (String host : PUSH_HOSTS) {
            server.on(host, "/pns-portal/push/bind", req -> {
                Map<String, String> p = req.params();
                if (p.get("regId") == null || p.get("signature") == null) {
                    return LocalServer.Res.json(400, "{\"ret\":1,\"msg\":\"regId and signature required\"}");
                }
                pushBinds(server).put(p.get("regId"), p);
                return LocalServer.Res.json("{\"ret\":0}");
            });
            for (String kind : new String[]{"receive", "click"}) {
                server.on(host, "/pns-portal/push/" + kind, req -> {
                    Map<String, String> p = new java.util.LinkedHashMap<>(req.params());
                    if (p.get("msgId") == null) return LocalServer.Res.json(400, "{\"ret\":1,\"msg\":\"msgId required\"}");
                    p.put("kind", kind);
                    pushReports(server).add(p);
                    return LocalServer.Res.json("{\"ret\":0}");
                });
            }
        }
    }
}
