package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.util.MercatorProjection;

/**
 * Part of the stand-ins (not of the app): writes a small map in the mapsforge binary map file
 * format, version 3 (the published "Specification: Mapsforge Binary Map File Format"), which the
 * app's map tab opens with mapsforge's MapFile. One sub-file (base zoom 14, zoom levels 8 to 21),
 * named ways only (no POIs), each way one block of nodes in single-delta encoding, and every way
 * in each base-zoom tile its nodes' box meets.
 *
 * The ways come from a text file, one a line: {@code name;key=value;lat,lon lat,lon ...}
 * (e.g. stubs/map/riga.txt); '#' starts a comment. {@code main(<ways file> <map file>)} writes it.
 */
public class MapFileWriter {

    static final byte BASE_ZOOM = 14, MIN_ZOOM = 8, MAX_ZOOM = 21;

    /** A way: its name, its one tag, and its nodes in microdegrees (lat, lon pairs). */
    static final class Way {
        final String name, tag;
        final int[] nodes;

        Way(String name, String tag, int[] nodes) {
            this.name = name;
            this.tag = tag;
            this.nodes = nodes;
        }
    }

    public static void main(String[] args) throws IOException {
        Files.write(Path.of(args[1]), write(Path.of(args[0])));
    }

    /** The map file of the ways in that text file. */
    public static byte[] write(Path waysFile) throws IOException {
        List<Way> ways = new ArrayList<>();
        for (String line : Files.readAllLines(waysFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", 3);
            String[] points = f[2].trim().split("\\s+");
            int[] nodes = new int[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                String[] ll = points[i].split(",");
                nodes[2 * i] = micro(Double.parseDouble(ll[0]));
                nodes[2 * i + 1] = micro(Double.parseDouble(ll[1]));
            }
            ways.add(new Way(f[0].trim(), f[1].trim(), nodes));
        }
        return write(ways);
    }

    static byte[] write(List<Way> ways) {
        int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
        List<String> tags = new ArrayList<>();
        for (Way w : ways) {
            int[] box = box(w);
            minLat = Math.min(minLat, box[0]);
            minLon = Math.min(minLon, box[1]);
            maxLat = Math.max(maxLat, box[2]);
            maxLon = Math.max(maxLon, box[3]);
            if (!tags.contains(w.tag)) tags.add(w.tag);
        }

        // the sub-file: the tile index (5 bytes a tile, row by row), then the tiles
        long left = MercatorProjection.longitudeToTileX(minLon / 1e6, BASE_ZOOM);
        long right = MercatorProjection.longitudeToTileX(maxLon / 1e6, BASE_ZOOM);
        long top = MercatorProjection.latitudeToTileY(maxLat / 1e6, BASE_ZOOM);
        long bottom = MercatorProjection.latitudeToTileY(minLat / 1e6, BASE_ZOOM);
        int tiles = (int) ((right - left + 1) * (bottom - top + 1));
        Out index = new Out(), data = new Out();
        for (long y = top; y <= bottom; y++) {
            for (long x = left; x <= right; x++) {
                index.number(tiles * 5L + data.size(), 5);
                tile(data, ways, tags, x, y);
            }
        }
        index.write(data.toByteArray(), 0, data.size());
        byte[] subFile = index.toByteArray();

        // the header after the magic bytes and its own size
        Out h = new Out();
        h.number(3, 4); // file version
        int fileSizeAt = h.size();
        h.number(0, 8); // file size, filled in below
        h.number(System.currentTimeMillis(), 8);
        h.number(minLat, 4);
        h.number(minLon, 4);
        h.number(maxLat, 4);
        h.number(maxLon, 4);
        h.number(256, 2); // tile size
        h.string("Mercator");
        h.write(0); // flags: no debug data, start position, languages, comment, creator
        h.number(0, 2); // POI tags
        h.number(tags.size(), 2);
        for (String t : tags) h.string(t);
        h.write(1); // zoom intervals
        h.write(BASE_ZOOM);
        h.write(MIN_ZOOM);
        h.write(MAX_ZOOM);
        long start = 20 + 4 + h.size() + 16;
        h.number(start, 8);
        h.number(subFile.length, 8);

        Out file = new Out();
        file.writeBytes("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        file.number(h.size(), 4);
        byte[] header = h.toByteArray();
        long size = file.size() + header.length + subFile.length;
        for (int i = 0; i < 8; i++) header[fileSizeAt + i] = (byte) (size >>> (56 - 8 * i));
        file.writeBytes(header);
        file.writeBytes(subFile);
        return file.toByteArray();
    }

    /** A tile of the base zoom: its zoom table, the offset to its ways (no POIs), then its ways. */
    private static void tile(Out data, List<Way> ways, List<String> tags, long x, long y) {
        double tileLat = MercatorProjection.tileYToLatitude(y, BASE_ZOOM);
        double tileLon = MercatorProjection.tileXToLongitude(x, BASE_ZOOM);
        int north = micro(tileLat), west = micro(tileLon);
        int south = micro(MercatorProjection.tileYToLatitude(y + 1, BASE_ZOOM));
        int east = micro(MercatorProjection.tileXToLongitude(x + 1, BASE_ZOOM));
        List<Way> in = new ArrayList<>();
        for (Way w : ways) {
            int[] b = box(w);
            if (b[0] <= north && b[2] >= south && b[1] <= east && b[3] >= west) in.add(w);
        }
        // the zoom table: what each zoom level adds; every way shows from the first one on
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            data.unsigned(0);
            data.unsigned(z == MIN_ZOOM ? in.size() : 0);
        }
        data.unsigned(0); // the ways start right after this field
        for (Way w : in) {
            Out way = new Out();
            way.number(0xffff, 2); // the way matters to all 16 sub-tiles
            way.write((5 << 4) | 1); // layer 0 (+5), one tag
            way.unsigned(tags.indexOf(w.tag));
            way.write(0x80); // a name; one block, single-delta nodes
            way.string(w.name);
            way.unsigned(1); // one coordinate block
            way.unsigned(w.nodes.length / 2);
            way.signed(Math.round(w.nodes[0] - tileLat * 1e6));
            way.signed(Math.round(w.nodes[1] - tileLon * 1e6));
            for (int i = 2; i < w.nodes.length; i++) way.signed(w.nodes[i] - w.nodes[i - 2]);
            data.unsigned(way.size());
            data.writeBytes(way.toByteArray());
        }
    }

    /** minLat, minLon, maxLat, maxLon of a way's nodes. */
    private static int[] box(Way w) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < w.nodes.length; i += 2) {
            b[0] = Math.min(b[0], w.nodes[i]);
            b[1] = Math.min(b[1], w.nodes[i + 1]);
            b[2] = Math.max(b[2], w.nodes[i]);
            b[3] = Math.max(b[3], w.nodes[i + 1]);
        }
        return b;
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /** Big-endian numbers, VBE-U and VBE-S (sign in the last byte's second bit) and strings. */
    private static final class Out extends ByteArrayOutputStream {
        void number(long v, int bytes) {
            for (int i = bytes - 1; i >= 0; i--) write((int) (v >>> (8 * i)));
        }

        void unsigned(long v) {
            for (; v >= 0x80; v >>>= 7) write((int) (v & 0x7f) | 0x80);
            write((int) v);
        }

        void signed(long v) {
            long m = Math.abs(v);
            for (; m >= 0x40; m >>>= 7) write((int) (m & 0x7f) | 0x80);
            write((int) m | (v < 0 ? 0x40 : 0));
        }

        void string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            unsigned(b.length);
            writeBytes(b);
        }
    }
}
