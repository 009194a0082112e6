package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-ins (not of the app): the plain HTTP server on this machine (127.0.0.1:8080)
 * that the settings' http:// URLs point at (PayMe, the map, the web map, the callback request,
 * info links). It serves nothing of its own: each stand-in adds the context of its URL's path.
 */
public class WebServer {

    public static final int PORT = 8080;

    private final HttpServer server;

    /** port 0 takes a free port (tests). */
    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the requests whose path starts with path. */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** The request's body as form fields (name=value&...). */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Answers the exchange with that status and text, and ends it. */
    public static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
