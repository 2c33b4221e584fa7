/*
 * Part of the local replacement server (stand-in for the React Native bundle host that
 * ReactNativeEnvironment.getServerUrl names): the remote bundle config and the bundle downloads.
 * Bundles are published into the server's state; the config lists those the client does not hold
 * in the same version.
 */
package localserver;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RnEndpoints {
    private static final String BUNDLES = "rn.bundles";
    private static final String FILES = "rn.files";

    private RnEndpoints() {
    }

    static void register(LocalServer server) {
        server.httpsHosts("mobile.audioapp.example", "mobile.test.audioapp.example", "mcd.audioapp.example", "mcd.test.audioapp.example");
        server.state.put(BUNDLES, new CopyOnWriteArrayList<JSONObject>());
        server.state.put(FILES, new ConcurrentHashMap<String, byte[]>());
        server.on("*", "/dog-portal/check/*", req -> {
            JSONObject request = new JSONObject(req.bodyText());
            JSONArray held = request.optJSONArray("bundleList");
            JSONArray data = new JSONArray();
            for (JSONObject bundle : bundles(server)) {
                if (!holds(held, bundle)) {
                    data.put(bundle);
                }
            }
            return LocalServer.Res.json(new JSONObject().put("ret", 0).put("msg", "ok").put("data", data).toString());
        });
        server.on("*", "/rn/bundle/*", req -> {
            byte[] body = files(server).get(req.path);
            return body == null ? LocalServer.Res.json(404, "{\"ret\":404,\"msg\":\"no such bundle\"}")
                    : new LocalServer.Res(200, "application/zip", body);
        });
    }

    /**
     * Publishes a bundle file under host; md5Override, when not null, is what the config claims
     * instead of the file's real md5. Returns the config entry.
     */
    public static JSONObject publish(LocalServer server, String host, String name, String version, String entry,
                                     byte[] file, String md5Override) throws Exception {
        String path = "/rn/bundle/" + name + "/" + version + ".zip";
        files(server).put(path, file);
        JSONObject bundle = new JSONObject()
                .put("bundleName", name)
                .put("version", version)
                .put("entry", entry)
                .put("url", "http://" + host + path)
                .put("md5", md5Override != null ? md5Override : md5(file))
                .put("preload", true);
        bundles(server).removeIf(b -> b.optString("bundleName").equals(name));
        bundles(server).add(bundle);
        return bundle;
    }

    private static boolean holds(JSONArray held, JSONObject bundle) {
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONObject h = held.optJSONObject(i);
            if (h != null && bundle.optString("bundleName").equals(h.optString("bundleName"))
                    && bundle.optString("version").equals(h.optString("version"))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> bundles(LocalServer server) {
        return (List<JSONObject>) server.state.get(BUNDLES);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> files(LocalServer server) {
        return (Map<String, byte[]>) server.state.get(FILES);
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
