/*
 * Part of the local replacement server (stand-in for the app's servers): the list of endpoint groups,
 * one class an area of the app.
 */
package localserver;

final class Endpoints {
    private Endpoints() {
    }

    static void registerAll(LocalServer server) {
        AppEndpoints.register(server);
        DownloadEndpoints.register(server);
        AnalyticsEndpoints.register(server);
        RnEndpoints.register(server);
        ShareEndpoints.register(server);
        AccountEndpoints.register(server);
        NetworkEndpoints.register(server);
        OpenPlatformEndpoints.register(server);
        PlayerEndpoints.register(server);
        MainEndpoints.register(server);
        UploadEndpoints.register(server);
        FlutterBundleEndpoints.register(server);
    }
}
