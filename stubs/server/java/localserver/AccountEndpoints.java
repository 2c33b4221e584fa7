/*
 * Part of the local replacement server (stand-in for the app's own API host, Environment.getHost()):
 * accounts and their tokens. grant() is the sign-in step: it makes a token pair for a user; the
 * endpoints check and renew tokens and answer the profile of the token's user.
 */
package localserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountEndpoints {
    private AccountEndpoints() {
    }

    /** Token -> uid, refresh token -> uid; a renewed or revoked token is removed. */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> map(LocalServer server, String name) {
        return (Map<String, Long>) server.state.computeIfAbsent(name, k -> new ConcurrentHashMap<String, Long>());
    }

    /** Signs a user in: returns {access token, refresh token}, 32 hex digits each. */
    public static String[] grant(LocalServer server, long uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        map(server, "tokens").put(token, uid);
        map(server, "refresh_tokens").put(refresh, uid);
        return new String[]{token, refresh};
    }

    /** The token of the app's cookie entry "<env>&_token=<token>", or null. */
    static String cookieToken(LocalServer.Req req) {
        String cookie = req.header("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().endsWith("&_token")) return part.substring(eq + 1).trim();
        }
        return null;
    }

    static void register(LocalServer server) {
        server.on("*", "/api/users/info", req -> {
            Long uid = map(server, "tokens").get(String.valueOf(cookieToken(req)));
            if (uid == null) return LocalServer.Res.json("{\"code\":401,\"msg\":\"not signed in\"}");
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{\"uid\":" + uid
                    + ",\"nickname\":\"user" + uid + "\",\"logoPic\":\"\",\"anchorGrade\":1,\"verified\":false}}");
        });
        server.on("*", "/access_token/valid", req -> {
            String auth = req.header("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : req.params().get("access_token");
            boolean valid = token != null && map(server, "tokens").containsKey(token);
            return LocalServer.Res.json(valid ? "{\"code\":0,\"msg\":\"\"}" : "{\"code\":401,\"msg\":\"token invalid\"}");
        });
        server.on("*", "/refresh/token", req -> {
            Long uid = map(server, "refresh_tokens").remove(String.valueOf(req.params().get("refresh_token")));
            if (uid == null) return LocalServer.Res.json("{\"code\":401,\"msg\":\"refresh token invalid\"}");
            map(server, "tokens").values().removeIf(uid::equals);
            String[] pair = grant(server, uid);
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{\"access_token\":\"" + pair[0]
                    + "\",\"refresh_token\":\"" + pair[1] + "\",\"expires_at\":" + (System.currentTimeMillis() + 7200_000L) + "}}");
        });
    }
}
