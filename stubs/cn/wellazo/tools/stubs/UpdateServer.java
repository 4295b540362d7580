/*
 * Stand-in for the update server at https://releases.example/, for tests only: a JDK HttpServer on
 * 127.0.0.1 that serves the files under a folder by path (200 with the bytes, 404 when missing, a
 * folder without its trailing slash redirected to it, a folder's index.html; the query is
 * ignored). A URL stream handler factory, set once per JVM, sends https://releases.example/ there
 * and leaves other URLs to the JDK's own handlers.
 */
package cn.wellazo.tools.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer {
    static HttpServer server;
    static volatile Path root;
    /** Requests answered since the server started. */
    public static final AtomicInteger requests = new AtomicInteger();

    /** Starts the server and the routing once, then serves root from now on. */
    public static synchronized void serve(Path folder) throws Exception {
        root = folder;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", UpdateServer::answer);
        server.start();
        int port = server.getAddress().getPort();
        URLStreamHandler https = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                .getDeclaredConstructor().newInstance();
        URLStreamHandler routed = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if ("releases.example".equals(url.getHost())) {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
                return new URL(null, url.toExternalForm(), https).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? routed : null);
    }

    static void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        if (file.startsWith(root) && Files.isDirectory(file)) {
            if (!path.endsWith("/")) {
                exchange.getResponseHeaders().set("Location", path + "/");
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
                return;
            }
            file = file.resolve("index.html");
        }
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
