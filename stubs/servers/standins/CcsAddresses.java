package standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the CCS stand-in (CcsServer): its address list (stubs/ccs/addresses.json, or
 * -Dccs.addresses; read on each request) and the map's messages that use it:
 *  38 waypoint (GeocoderCcsActivity): the address nearest LAT/LON, within RANGE metres: ANSWER 0
 *     and that address as POINT (Waypoint's fields); none that near: ANSWER 1;
 *  39 adjust coords (AdjustCoordsActivity): the order's pickup moved to LAT/LON: ANSWER 0;
 *  36 planning (the web map's route to the final destination): answered with its own fields and
 *     ADDR, the address nearest LAT/LON.
 */
public class CcsAddresses {

    static final double RANGE = 300;

    private final Path file;

    public CcsAddresses(Path file) {
        this.file = file;
    }

    /** Fills the reply of message type 36, 38 or 39. */
    void answer(int type, JsonObject message, JsonObject reply) throws IOException {
        double lat = number(message, "LAT"), lon = number(message, "LON");
        JsonObject nearest = nearest(lat, lon);
        switch (type) {
            case 38:
                reply.addProperty("ANSWER", nearest != null ? 0 : 1);
                if (nearest != null) reply.add("POINT", nearest);
                break;
            case 39:
                reply.addProperty("ANSWER", 0);
                break;
            case 36:
                for (Map.Entry<String, JsonElement> e : message.entrySet()) reply.add(e.getKey(), e.getValue());
                if (nearest != null) reply.addProperty("ADDR", nearest.get("AddressStreet").getAsString() + " " + nearest.get("AddressHome").getAsString());
                break;
        }
    }

    /** the address nearest the point, within RANGE metres; null if none */
    private JsonObject nearest(double lat, double lon) throws IOException {
        JsonObject best = null;
        double bestMetres = RANGE;
        for (JsonElement a : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("addresses")) {
            JsonObject o = a.getAsJsonObject();
            double m = metres(lat, lon, number(o, "Latitude"), number(o, "Longitude"));
            if (m <= bestMetres) {
                best = o;
                bestMetres = m;
            }
        }
        return best;
    }

    /** great-circle distance (haversine, mean earth radius) */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
