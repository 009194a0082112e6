package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the CCS server (CCSIP:CCSPORT, c3 of JOBS.md), as far as the soft-taximeter PIN
 * registration (J4) and the main screen (J5) use it: it keeps driver sessions.
 *
 * Frame, as lorbetro.network.commands.Command writes it and LCardServerConnection reads it:
 * 0xBB 0xAA, the whole frame's length as u32 little-endian (6 + payload), then UTF-8 JSON
 * {"NUMBER_PACKET":1,"MESSAGE":"<inner JSON as a string>"}; the inner JSON has MESSAGE_TYPE and
 * the reply carries the same MESSAGE_TYPE, with the fields of the *Response class that
 * TcpCommandHandler parses it into. Sessions are kept per IMEI, in memory:
 *  22 start: DRIVER_NUMBER and PIN_CODE found in the drivers file give VALIDATION_STATUS 0, the
 *     driver's fields and a new SHIFT_ID; otherwise 1 ("No driver"). With a hardware taximeter
 *     (KENNDATEN) whose ACTUAL_CRC is not that of the driver's tariffs (tariffBlob), 11 and the
 *     tariffs in TARIFF (Base64, 640 bytes) for the app to write;
 *  23 confirm: 0 and the SHIFT_ID of the started session; 1 ("No confirmation") without one;
 *  21 get: a confirmed session gives 0, its SHIFT_ID and the driver's fields; 1 ("No session");
 *  24 terminate: 0, or 6 ("No shift at cache!") without a session;
 *  29 finance info and 101 balance (the main screen's shift tab): ANSWER 0 / Error 0, nothing else;
 *  34 additional order info (an accepted order, J5): ANSWER 0 without INFO or FIX_PRICE (none kept).
 * Other message types are logged and not answered.
 */
public class CcsServer extends FramedServer {

    public static final int PORT = 11130;

    private final Path drivers;
    private final Map<String, Session> sessions = new HashMap<>();
    private int lastShiftId = 0;

    private static class Session {
        JsonObject driver;
        String shiftId;
        boolean confirmed;
    }

    /** port 0 takes a free port (tests); the app connects to CCSPORT of the settings (PORT). */
    public CcsServer(Path drivers, int port) throws IOException {
        super("ccs", port);
        this.drivers = drivers;
        start();
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        while (true) {
            byte[] payload = readFrame(in);
            String text = new String(payload, StandardCharsets.UTF_8);
            log("<- " + text);
            JsonObject message = JsonParser.parseString(
                    JsonParser.parseString(text).getAsJsonObject().get("MESSAGE").getAsString()).getAsJsonObject();
            JsonObject reply = answer(message);
            if (reply == null) {
                log("MESSAGE_TYPE " + message.get("MESSAGE_TYPE") + " not answered");
                continue;
            }
            JsonObject frame = new JsonObject();
            frame.addProperty("NUMBER_PACKET", 1);
            frame.addProperty("MESSAGE", reply.toString());
            send(out, frame.toString());
        }
    }

    private synchronized JsonObject answer(JsonObject message) throws IOException {
        int type = message.get("MESSAGE_TYPE").getAsInt();
        String imei = message.has("IMEI") ? message.get("IMEI").getAsString() : "";
        Session session = sessions.get(imei);
        JsonObject reply = new JsonObject();
        reply.addProperty("MESSAGE_TYPE", type);
        switch (type) {
            case 22:
                JsonObject driver = findDriver(string(message, "DRIVER_NUMBER"), string(message, "PIN_CODE"));
                if (driver == null) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                    break;
                }
                String blob = tariffBlob(driver);
                if (message.has("KENNDATEN") && !string(message.getAsJsonObject("KENNDATEN"), "ACTUAL_CRC")
                        .equals(String.valueOf(Taximeter.crc16(blob.getBytes(StandardCharsets.UTF_8))))) {
                    // the taximeter lacks the driver's tariffs: they are to be written first
                    reply.addProperty("VALIDATION_STATUS", 11);
                    reply.addProperty("TARIFF", Base64.getEncoder().encodeToString(
                            Arrays.copyOf(blob.getBytes(StandardCharsets.UTF_8), 640)));
                    break;
                }
                session = new Session();
                session.driver = driver;
                session.shiftId = String.valueOf(++lastShiftId);
                sessions.put(imei, session);
                addSession(reply, session);
                break;
            case 23:
                if (session == null) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                    break;
                }
                session.confirmed = true;
                reply.addProperty("VALIDATION_STATUS", 0);
                reply.addProperty("SHIFT_ID", session.shiftId);
                break;
            case 21:
                if (session == null || !session.confirmed) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                    break;
                }
                addSession(reply, session);
                break;
            case 24:
                reply.addProperty("VALIDATION_STATUS", sessions.remove(imei) != null ? 0 : 6);
                break;
            case 29:
            case 34:
                reply.addProperty("ANSWER", 0);
                break;
            case 101:
                reply.addProperty("Error", 0);
                break;
            default:
                return null;
        }
        return reply;
    }

    /**
     * The driver's tariffs as the taximeter stand-in takes them (Taximeter): "name;board;km;minute"
     * joined by "|", in TARIFF_DATA's order.
     */
    static String tariffBlob(JsonObject driver) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement t : driver.getAsJsonArray("TARIFF_DATA")) {
            JsonObject o = t.getAsJsonObject();
            if (sb.length() > 0) sb.append('|');
            sb.append(string(o, "BUSINES_NAME")).append(';').append(string(o, "BOARD_PRICE")).append(';')
                    .append(string(o, "KM_PRICE")).append(';').append(string(o, "MIN_PRICE"));
        }
        return sb.toString();
    }

    private static void addSession(JsonObject reply, Session session) {
        reply.addProperty("VALIDATION_STATUS", 0);
        reply.addProperty("SHIFT_ID", session.shiftId);
        for (Map.Entry<String, JsonElement> e : session.driver.entrySet()) {
            if (!e.getKey().equals("PIN_CODE")) reply.add(e.getKey(), e.getValue());
        }
    }

    /** the drivers file is read on each start, so edits take effect without a restart. */
    private JsonObject findDriver(String number, String pin) throws IOException {
        JsonObject file = JsonParser.parseString(Files.readString(drivers)).getAsJsonObject();
        for (JsonElement d : file.getAsJsonArray("drivers")) {
            JsonObject driver = d.getAsJsonObject();
            if (string(driver, "DRIVER_NUMBER").equals(number) && string(driver, "PIN_CODE").equals(pin)) return driver;
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private void send(OutputStream out, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        writeFrame(out, payload);
        log("-> " + text);
    }
}
