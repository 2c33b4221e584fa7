/*
 * Part of the local replacement server (stand-in for the app's servers): the TLS of its https side.
 * The server ends each CONNECT tunnel with a self-signed certificate for the hosts its endpoints
 * serve, made at run time with the JDK's keytool. trust() makes this JVM (the tests and the start,
 * which alone run the server) trust that certificate in place of the usual roots, through the
 * default trust store, which OkHttp clients read when they are built and HttpsURLConnection's
 * default context when it is first used.
 */
package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Tls {
    private static final String PASSWORD = "localserver";
    private static String madeFor;
    private static File store;
    private static SSLContext server;

    private Tls() {
    }

    /** Makes (once a JVM, again if the hosts change) the certificate for these hosts and trusts it. */
    static synchronized void trust(Set<String> hosts) throws IOException {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : hosts) san.append(",dns:").append(host);
        if (san.toString().equals(madeFor)) return;
        File dir = Files.createTempDirectory("localserver").toFile();
        File file = new File(dir, "tls.p12");
        dir.deleteOnExit();
        file.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "localserver", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localserver", "-ext", san.toString()).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        store = file;
        server = null;
        madeFor = san.toString();
    }

    /**
     * The server side of the TLS in a tunnel whose CONNECT has just been answered. Its context is made
     * at the first tunnel, by the security provider then in force (Robolectric installs Conscrypt).
     */
    static synchronized Socket serverSocket(Socket tunnel) throws IOException {
        try {
            if (server == null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD.toCharArray());
                server = SSLContext.getInstance("TLS");
                server.init(kmf.getKeyManagers(), null, null);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), true);
        tls.setUseClientMode(false);
        return tls;
    }
}
