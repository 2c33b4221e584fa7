package localserver;

import org.junit.rules.ExternalResource;

/** Starts the local replacement server for a test and points the app's HTTP clients at it. */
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
