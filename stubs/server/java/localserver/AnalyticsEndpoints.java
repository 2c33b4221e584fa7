/*
 * Part of the local replacement server (stand-in for the tracer's, the configure center's and the
 * pop-up manager's servers, reached through their placeholder hosts):
 *  - trace: config version check, config download, encrypted batch upload (stored as records);
 *  - configure center: group diffs from each client version, A/B plans, the A/B cookie;
 *  - pop-ups: the plan data of an app, ads, native-dialog list and registration.
 * Answers are signed the way the app checks them: MD5 of "json=<text>".
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps all served data in the server's shared state map under string keys: trace version, cid and
 * config, record lists, config groups, A/B plans and pop-up data per app id. The public put
 * methods seed that map, and the handlers that register installs on each host of the three host
 * lists read it back. A diff sends an item only when the group version stamped on it at its
 * addition or last update is above the version the client reports, and it leaves out groups with
 * nothing new.
 */
public final class AnalyticsEndpoints {
    static final String[] TRACE_HOSTS = {"xdcs.trace.example", "xdcs.test.trace.example", "xdcs.uat.trace.example"};
    static final String[] CONFIG_HOSTS = {"mobile.configcenter.example", "mobile.test.configcenter.example"};
    static final String[] FIREWORK_HOSTS = {"firework.popup.example", "firework.test.popup.example"};
    /** The key the tracer encrypts its uploads with (XMTraceApi). */
    static final String TRACE_KEY = "ENCRYPT_KEY_PLACEHOLDER";

    private AnalyticsEndpoints() {
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @SuppressWarnings("unchecked")
    private static <T> T state(LocalServer server, String key, T def) {
        Object v = server.state.putIfAbsent(key, def);
        return v == null ? def : (T) v;
    }

    // ---- trace ----

    /** Serves {@code configJson} as the trace config of version {@code version}. */
    public static void putTraceConfig(LocalServer server, String version, int cid, String configJson) {
        server.state.put("trace.version", version);
        server.state.put("trace.cid", cid);
        server.state.put("trace.config", configJson);
    }

    /** Every trace record uploaded so far, as JSON objects. */
    public static List<JsonObject> traceRecords(LocalServer server) {
        return state(server, "trace.records", Collections.synchronizedList(new ArrayList<JsonObject>()));
    }

    /** The upload requests so far, each the batch of records it carried. */
    public static List<List<JsonObject>> traceUploads(LocalServer server) {
        return state(server, "trace.uploads", Collections.synchronizedList(new ArrayList<List<JsonObject>>()));
    }

    private static void registerTrace(LocalServer server) {
        LocalServer.Handler version = req -> {
            JsonObject body = JsonParser.parseString(req.bodyText()).getAsJsonObject();
            JsonArray data = new JsonArray();
            for (JsonElement os : body.getAsJsonArray("os")) {
                if (os.getAsJsonObject().get("type").getAsInt() != 1 || !server.state.containsKey("trace.version")) continue;
                JsonObject v = new JsonObject();
                v.addProperty("type", 1);
                v.addProperty("versionValue", (String) server.state.get("trace.version"));
                v.addProperty("cid", (Integer) server.state.get("trace.cid"));
                data.add(v);
            }
            JsonObject res = new JsonObject();
            res.add("data", data);
            return LocalServer.Res.json(res.toString());
        };
        LocalServer.Handler download = req -> {
            String want = req.query.get("version");
            if (want == null || !want.equals(server.state.get("trace.version"))) {
                return LocalServer.Res.json(404, "{\"ret\":404}");
            }
            return LocalServer.Res.json((String) server.state.get("trace.config"));
        };
        LocalServer.Handler upload = req -> {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(TRACE_KEY.getBytes(StandardCharsets.UTF_8)), "AES"));
            String text = new String(cipher.doFinal(req.body), StandardCharsets.UTF_8);
            String[] lines = text.split("\n");
            JsonObject global = JsonParser.parseString(lines[0]).getAsJsonObject();
            if (!global.has("deviceId")) return LocalServer.Res.json(400, "{\"ret\":400}");
            List<JsonObject> batch = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty()) batch.add(JsonParser.parseString(lines[i]).getAsJsonObject());
            }
            traceRecords(server).addAll(batch);
            traceUploads(server).add(batch);
            JsonObject res = new JsonObject();
            res.addProperty("enable", true);
            res.addProperty("pushSize", 30);
            if (server.state.containsKey("trace.version")) {
                res.addProperty("configVersion", (String) server.state.get("trace.version"));
                res.addProperty("cid", (Integer) server.state.get("trace.cid"));
            }
            return LocalServer.Res.json(res.toString());
        };
        LocalServer.Handler debug = req -> {
            state(server, "trace.debug", Collections.synchronizedList(new ArrayList<String>())).add(req.bodyText());
            return LocalServer.Res.json("{\"ret\":0}");
        };
        for (String host : TRACE_HOSTS) {
            server.on(host, "/api/v1/config/version", version);
            server.on(host, "/api/v1/config/download", download);
            server.on(host, "/api/v1/upload", upload);
            server.on(host, "/api/v1/debug/upload", debug);
            server.on(host, "/api/v1/debug/config", req -> LocalServer.Res.json("{\"pages\":[]}"));
        }
    }

    // ---- configure center ----

    /**
     * Adds or changes an item of a group (metaType 1 bool, 2 int, 3 float, 4 string, 10 json); the
     * group's version goes up, and clients get the change in their next diff.
     */
    public static synchronized void putConfigItem(LocalServer server, String group, String name, String value, int metaType) {
        Map<String, Object> g = configGroup(server, group);
        int version = (Integer) g.get("version") + 1;
        g.put("version", version);
        Map<String, Map<String, Object>> items = items(g);
        Map<String, Object> item = items.get(name);
        if (item == null) {
            item = new LinkedHashMap<>();
            item.put("added", version);
            items.put(name, item);
        }
        item.put("name", name);
        item.put("value", value);
        item.put("metaType", metaType);
        item.put("updated", version);
        item.remove("deleted");
    }

    /** Adds an A/B plan whose payload {"group&key": value} overrides a config item. */
    public static synchronized void putAbPlan(LocalServer server, int id, int bucketId, String group, String key, String value) {
        List<Map<String, Object>> plans = state(server, "cc.plans", Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("id", id);
        plan.put("name", "plan" + id);
        plan.put("status", 1);
        plan.put("bucketId", bucketId);
        plan.put("action", Collections.singletonMap("payload", Collections.singletonMap(group + "&" + key, value)));
        plans.add(plan);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> configGroup(LocalServer server, String group) {
        Map<String, Map<String, Object>> groups = state(server, "cc.groups", new LinkedHashMap<String, Map<String, Object>>());
        Map<String, Object> g = groups.get(group);
        if (g == null) {
            g = new LinkedHashMap<>();
            g.put("version", 0);
            g.put("items", new LinkedHashMap<String, Map<String, Object>>());
            groups.put(group, g);
        }
        return g;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> items(Map<String, Object> g) {
        return (Map<String, Map<String, Object>>) g.get("items");
    }

    private static LocalServer.Res signed(JsonElement json) throws Exception {
        String text = json.isJsonPrimitive() ? json.getAsString() : json.toString();
        JsonObject res = new JsonObject();
        res.addProperty("ret", 0);
        res.addProperty("signature", md5("json=" + text));
        res.add("json", json);
        return LocalServer.Res.json(res.toString());
    }

    private static void registerConfig(LocalServer server) {
        LocalServer.Handler diff = req -> {
            Map<String, Integer> have = new LinkedHashMap<>();
            if (req.body.length > 0) {
                for (JsonElement e : JsonParser.parseString(req.bodyText()).getAsJsonArray()) {
                    have.put(e.getAsJsonObject().get("groupName").getAsString(), e.getAsJsonObject().get("version").getAsInt());
                }
            }
            String names = req.params().get("groupNames");
            JsonObject out = new JsonObject();
            synchronized (AnalyticsEndpoints.class) {
                for (String group : names == null ? new String[0] : names.split(",")) {
                    Map<String, Object> g = configGroup(server, group);
                    int from = have.containsKey(group) ? have.get(group) : 0;
                    List<Object> add = new ArrayList<>(), update = new ArrayList<>(), delete = new ArrayList<>();
                    for (Map<String, Object> item : items(g).values()) {
                        int added = (Integer) item.get("added");
                        Map<String, Object> plain = new LinkedHashMap<>(item);
                        plain.remove("added");
                        plain.remove("updated");
                        if (added > from) add.add(plain);
                        else if ((Integer) item.get("updated") > from) update.add(plain);
                    }
                    if (add.isEmpty() && update.isEmpty() && delete.isEmpty()) continue;
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("addItems", add);
                    data.put("updateItems", update);
                    data.put("deleteItems", delete);
                    JsonObject d = new JsonObject();
                    d.addProperty("data", new Gson().toJson(data));
                    d.addProperty("version", (Integer) g.get("version"));
                    out.add(group, d);
                }
            }
            return signed(out);
        };
        LocalServer.Handler sync = req -> signed(new JsonParser().parse(new Gson().toJson(new Gson().toJson(
                state(server, "cc.plans", Collections.synchronizedList(new ArrayList<Map<String, Object>>()))))));
        LocalServer.Handler abDiff = req -> {
            long clientId = Long.parseLong(req.params().getOrDefault("clientId", "0"));
            List<Map<String, Object>> newer = new ArrayList<>();
            for (Map<String, Object> p : state(server, "cc.plans", Collections.synchronizedList(new ArrayList<Map<String, Object>>()))) {
                if ((Integer) p.get("id") > clientId) newer.add(p);
            }
            return signed(new JsonParser().parse(new Gson().toJson(new Gson().toJson(newer))));
        };
        LocalServer.Handler pickOff = req -> {
            StringBuilder ids = new StringBuilder();
            for (Map<String, Object> p : state(server, "cc.plans", Collections.synchronizedList(new ArrayList<Map<String, Object>>()))) {
                if (ids.length() > 0) ids.append(',');
                ids.append(p.get("bucketId"));
            }
            LocalServer.Res res = LocalServer.Res.json("{\"ret\":0}");
            res.headers.put("Set-Cookie", "x-mulehorse-bucketIds=" + ids + "; Path=/");
            return res;
        };
        for (String host : CONFIG_HOSTS) {
            server.on(host, "/football-portal/diff2/batch", diff);
            server.on(host, "/abtest-portal/sync/*", sync);
            server.on(host, "/abtest-portal/diff", abDiff);
            server.on(host, "/abtest-portal/pickOff", pickOff);
        }
    }

    // ---- pop-ups ----

    /** The pop-up data (plans, locations, limits) served to app {@code appId}. */
    public static void putFireworkData(LocalServer server, int appId, String fireworkDataJson) {
        server.state.put("firework.data." + appId, fireworkDataJson);
    }

    /** A native dialog as registered on the server: on (status 1) or off (0), under frequency control or not. */
    public static void putNativeDialog(LocalServer server, int appId, String nativeId, int status, boolean inFrequency) {
        List<Map<String, Object>> natives = state(server, "firework.natives." + appId, Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("nativeId", nativeId);
        d.put("status", status);
        d.put("inFrequency", inFrequency);
        natives.add(d);
    }

    private static void registerFirework(LocalServer server) {
        LocalServer.Handler config = req -> {
            String appId = req.path.substring(req.path.lastIndexOf('/') + 1);
            String data = (String) server.state.get("firework.data." + appId);
            return LocalServer.Res.json("{\"ret\":0,\"data\":" + (data == null ? "{\"plans\":[],\"locations\":[]}" : data) + "}");
        };
        LocalServer.Handler natives = req -> {
            String appId = req.path.substring(req.path.lastIndexOf('/') + 1);
            List<Map<String, Object>> list = state(server, "firework.natives." + appId, Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
            return LocalServer.Res.json("{\"ret\":0,\"data\":{\"natives\":" + new Gson().toJson(list) + "}}");
        };
        LocalServer.Handler register = req -> {
            String appId = req.path.substring(req.path.lastIndexOf('/') + 1);
            JsonObject body = JsonParser.parseString(req.bodyText()).getAsJsonObject();
            if (!body.has("nativeId") || !body.has("signature")) return LocalServer.Res.json("{\"ret\":1}");
            putNativeDialog(server, Integer.parseInt(appId), body.get("nativeId").getAsString(), 1, false);
            return LocalServer.Res.json("{\"ret\":0}");
        };
        LocalServer.Handler ads = req -> {
            List<Object> list = state(server, "firework.ads." + req.params().get("planId"), new ArrayList<Object>());
            JsonObject res = new JsonObject();
            res.addProperty("ret", 0);
            res.addProperty("data", new Gson().toJson(list));
            return LocalServer.Res.json(res.toString());
        };
        for (String host : FIREWORK_HOSTS) {
            server.on(host, "/firework-portal/config/*", config);
            server.on(host, "/firework-portal/native/register/*", register);
            server.on(host, "/firework-portal/native/*", natives);
            server.on(host, "/firework-portal/ad/callback", ads);
        }
    }

    static void register(LocalServer server) {
        registerTrace(server);
        registerConfig(server);
        registerFirework(server);
    }
}
