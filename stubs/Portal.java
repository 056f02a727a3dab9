// Stand-in for the health portal (https://portal.example), which can't be had here: an HTTPS
// server on this machine that serves the files of a folder, and 404 for a file it lacks. Its
// certificate for portal.example is stubs/portal.p12 (password "portal"); stubs/hosts points
// portal.example at 127.0.0.1 (both set in pom.xml's argLine).
// Run it from the project's root: java stubs/Portal.java FOLDER PORT
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class Portal {
    /** The User-Agent of the last request. */
    public static volatile String userAgent;

    public static HttpsServer start(Path folder, int port) throws Exception {
        char[] password = "portal".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on https://portal.example:" + server.getAddress().getPort() + "/");
    }
}
