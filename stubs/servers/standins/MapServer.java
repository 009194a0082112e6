package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the company's map host, on the stand-ins' plain HTTP server (WebServer): the map
 * file of the settings' MAP ({@code http://127.0.0.1:8080/map/<name>.map}), which
 * MapDownloaderActivity downloads and the map tab opens, is made by MapFileWriter from the streets
 * in {@code <dir>/<name>.txt} (stubs/map/city.txt); a name without one is 404. On the HTTPS
 * server of the fixed host names (AuthWebForm) it stands in for the online map's tile host
 * (mapsforge's OpenStreetMapMapnik, https://tile.openstreetmap.org/{z}/{x}/{y}.png), which the
 * map tab uses without a local map: each tile is a plain placeholder, 256 pixels square. The web
 * map's page (URL_WEBMAP, {@code http://127.0.0.1:8080/webmap/}, MAP_TYPE 3) is
 * {@code <dir>/webmap.html}: the functions WebMapLayout calls, and its route reported to the app.
 */
public class MapServer {

    private final Path dir;

    public MapServer(WebServer web, AuthWebForm https, Path dir) {
        this.dir = dir;
        web.addContext("/map/", this::map);
        web.addContext("/webmap/", this::webmap);
        if (https != null) https.addContext("/", this::tile);
    }

    private void tile(HttpExchange ex) throws IOException {
        // The z, x and y of the path are never read, so every tile is the same blank image, unlike
        // the tile host, whose tiles show the map at that place.
        boolean found = ex.getRequestURI().getPath().matches("/\\d+/\\d+/\\d+\\.png");
        byte[] body = new byte[0];
        if (found) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xf2efe9)); // land
            g.fillRect(0, 0, 256, 256);
            g.setColor(new Color(0xd0ccc4)); // the tile's edge
            g.drawRect(0, 0, 255, 255);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        }
        System.out.println("[tiles] GET " + ex.getRequestURI() + " -> " + (found ? "placeholder" : "404"));
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void webmap(HttpExchange ex) throws IOException {
        boolean found = ex.getRequestURI().getPath().equals("/webmap/");
        System.out.println("[webmap] GET " + ex.getRequestURI() + " -> " + (found ? "the page" : "404"));
        WebServer.reply(ex, found ? 200 : 404, "text/html", found ? Files.readString(dir.resolve("webmap.html")) : "");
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
