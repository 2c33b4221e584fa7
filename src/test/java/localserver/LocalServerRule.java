package localserver;

import org.junit.rules.ExternalResource;

/**
 * Starts the local replacement server for a test and points the app's HTTP and HTTPS clients at it.
 * As a @Rule it starts after the app; as a static @ClassRule it starts before the app, so that the
 * requests of the app's start-up reach it too (https ones included: OkHttp clients take the trust
 * of the server's certificate when they are built).
 */
public class LocalServerRule extends ExternalResource {
    public final LocalServer server = new LocalServer();

    @Override
    protected void before() throws Throwable {
        server.start();
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
