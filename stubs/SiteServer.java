/*
 * Stand-in for the site's servers (primary.example, backup.example and www.weex.com), which can't
 * be had here. A small HTTPS server on 127.0.0.1:443 serves the files of a folder by the request's
 * host and then its path, the query ignored: FOLDER/HOST/PATH. stubs/hosts points the three hosts
 * here and stubs/site.p12 holds the certificate that names them; the JVM that runs the app takes
 * both as settings. Run from the project, as root for the port: java stubs/SiteServer.java FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static final char[] PASSWORD = "elbeno-stub".toCharArray();
    private final HttpsServer server;

    private SiteServer(HttpsServer server) {
        this.server = server;
    }

    public static SiteServer start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get("stubs", "site.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":443$", "");
            System.out.println("site: " + host + " " + uri.getRawPath() +
                    (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            Path file = root.resolve(host + uri.getPath()).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ?
                    "application/json" : name.endsWith(".bin") ? "application/octet-stream" :
                    "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new SiteServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
    }
}
