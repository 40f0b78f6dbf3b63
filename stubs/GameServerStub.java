/*
 * STAND-IN for the game's server, which can't be had here; it is not that server. An HTTPS server on
 * 127.0.0.1:443 that serves the files of the folder it is given, honouring "Range: bytes=N-" (206
 * with the rest of the file, 416 from the end on) so that a resumed download runs. Its key is
 * self-signed, made on this machine with the JDK's keytool for the host it serves and stored where
 * javax.net.ssl.trustStore points; the host is written, with localhost, into the file that
 * jdk.net.hosts.file names. Both settings are the test JVM's (pom.xml), so the app's code is unchanged.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServerStub {
    /** One line a request: method, path and the Range header when sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File root;
    private final HttpsServer server;

    public GameServerStub(String host, File root) throws Exception {
        this.root = root;
        File hosts = new File(System.getProperty("jdk.net.hosts.file"));
        hosts.getParentFile().mkdirs();
        Files.write(hosts.toPath(),
                ("127.0.0.1 localhost\n127.0.0.1 " + host + "\n").getBytes(StandardCharsets.UTF_8));

        File keys = new File(System.getProperty("javax.net.ssl.trustStore"));
        String pass = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!keys.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", pass, "-keypass", pass).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        File file = new File(root, path);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        int length = data.length - from;
        ex.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, length);
        }
    }
}
