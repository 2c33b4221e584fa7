/*
 * Part of the local replacement server (stand-in for the app's own API host, Environment.getHost()):
 * the app's registration with the open platform, handed out by /authorize/params.
 */
package localserver;

import java.util.UUID;

final class AppEndpoints {
    private AppEndpoints() {
    }

    static void register(LocalServer server) {
        String clientId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String secret = UUID.randomUUID().toString().replace("-", "");
        server.state.put("client_id", clientId);
        server.state.put("client_secret", secret);
        LocalServer.Handler params = req -> LocalServer.Res.json("{\"ret\":0,\"data\":{"
                + "\"client_id\":\"" + server.state.get("client_id") + "\","
                + "\"client_secret\":\"" + server.state.get("client_secret") + "\","
                + "\"redirect_uri\":\"http://" + req.host + "/authorize/callback\","
                + "\"response_type\":\"code\",\"state\":\"" + UUID.randomUUID() + "\","
                + "\"client_os_type\":2,"
                + "\"loginUri\":\"http://" + req.host + "/login\",\"fromUri\":\"http://" + req.host + "/\"}}");
        server.on("*", "/authorize/params", params);
    }
}
