package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the company's map host, on the stand-ins' plain HTTP server (WebServer): the map
 * file of the settings' MAP ({@code http://127.0.0.1:8080/map/<name>.map}), which
 * MapDownloaderActivity downloads and the map tab opens, is made by MapFileWriter from the streets
 * in {@code <dir>/<name>.txt} (stubs/map/city.txt); a name without one is 404.
 */
public class MapServer {

    private final Path dir;

    public MapServer(WebServer web, Path dir) {
        this.dir = dir;
        web.addContext("/map/", this::map);
    }

    private void map(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/map/".length());
        Path streets = dir.resolve(name.replaceFirst("\\.map$", ".txt"));
        boolean found = name.endsWith(".map") && !name.contains("/") && Files.exists(streets);
        byte[] body = found ? MapFileWriter.write(streets) : new byte[0];
        System.out.println("[map] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + (found ? body.length + " bytes" : "404"));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
