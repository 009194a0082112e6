package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the CCS server (CCSIP:CCSPORT, c3 of JOBS.md), as far as the soft-taximeter PIN
 * registration (J4), the main screen (J5) and the hardware taximeter's shift and checkout use it: it
 * keeps driver sessions, paychecks, voids and receipt numbers and answers from them.
 *
 * Frame, as lorbetro.network.commands.Command writes it and LCardServerConnection reads it:
 * 0xBB 0xAA, the whole frame's length as u32 little-endian (6 + payload), then UTF-8 JSON
 * {"NUMBER_PACKET":1,"MESSAGE":"<inner JSON as a string>"}; the inner JSON has MESSAGE_TYPE and
 * the reply carries the same MESSAGE_TYPE, with the fields of the *Response class that
 * TcpCommandHandler parses it into. Sessions are kept per IMEI, in memory:
 *  22 start: DRIVER_NUMBER and PIN_CODE found in the drivers file give VALIDATION_STATUS 0, the
 *     driver's fields and a new SHIFT_ID; otherwise 1 ("No driver"). With REG_TYPE 3 (driver key)
 *     DRIVER_NUMBER is the key, matched against the driver's DRIVER_KEY, and PIN_CODE is ignored;
 *     with REG_TYPE 2 (card) CARD_CODE is matched against the driver's CARD_CODE;
 *     the reply has the driver's own DRIVER_NUMBER. With a hardware taximeter
 *     (KENNDATEN) whose ACTUAL_CRC is not that of the driver's tariffs (tariffBlob), 11 and the
 *     tariffs in TARIFF (Base64, 640 bytes) for the app to write;
 *  23 confirm: 0 and the SHIFT_ID of the started session; 1 ("No confirmation") without one;
 *  21 get: a confirmed session gives 0, its SHIFT_ID and the driver's fields; 1 ("No session");
 *  24 terminate: 0, or 6 ("No shift at cache!") without a session;
 *  28 continue: 3 ("No shift") without a confirmed session; 0 with DRIVER_NAME, DRIVER_NUMBER and
 *     CAR_NUMBER when DRIVER_NUMBER (REG_TYPE 3: the taximeter's driver) and, unless REG_TYPE 3,
 *     PIN_CODE are the session driver's (REG_TYPE 2: CARD_CODE is); otherwise 1. The session and its SHIFT_ID stay;
 *  25 paycheck: kept per IMEI and RECEIPT_NUM; ANSWER 0, 2 for one already kept, 3 (wrong time,
 *     kept too) when its DATE and END_TIME are more than 5 minutes from TABLET_TIME; PAY_CHECK_NO
 *     is the RECEIPT_NUM;
 *  26 receipt history: OFFSET 0 the car's newest paycheck, -1 the one before (HistoryReceipt's
 *     prev), ...; with IS_AVAILABLE true, or IS_AVAILABLE false past them;
 *  27 void: kept by TR_NUM; VALIDATION_STATUS 0, TR_NUM and the void as CHECK;
 *  35 tariff verification: ANSWER 0 when ACTUAL_CRC is that of the session driver's tariffs,
 *     else 1 with TARIFF and TARIFF_DATA as for 22; 666 without a session;
 *  7 set receipt number: ECR_RECEIPT_NUM and IS_PENDING kept per IMEI, not answered (the app
 *     does not read the reply); 6 get receipt number: them (1 and false until a 7);
 *  29 finance info and 101 balance (the main screen's shift tab): ANSWER 0 / Error 0, nothing else;
 *  34 additional order info (an accepted order, J5): ANSWER 0 without INFO or FIX_PRICE (none kept);
 *  40 calibrator log (KM_GPS against KM_TAX, with the stretch's ends): kept per IMEI; ANSWER 0.
 *  36, 38 and 39 (the map's route plan, waypoint and pickup moved): CcsAddresses.
 * Other message types are logged and not answered.
 */
public class CcsServer extends FramedServer {

    public static final int PORT = 11130;

    private final Path drivers;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> paychecks = new LinkedHashMap<>(); // in the order received
    private final Map<String, JsonObject> voids = new HashMap<>();
    private final Map<String, JsonObject> receiptNumbers = new HashMap<>();
    private final Map<String, List<JsonObject>> calibratorLogs = new HashMap<>();
    private int lastShiftId = 0;
    private final CcsAddresses addresses = new CcsAddresses(Path.of(System.getProperty("ccs.addresses", "stubs/ccs/addresses.json")));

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
                JsonObject driver = findDriver(message);
                if (driver == null) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                    break;
                }
                if (message.has("KENNDATEN")
                        && !tariffsMatch(driver, string(message.getAsJsonObject("KENNDATEN"), "ACTUAL_CRC"), reply)) {
                    // the taximeter lacks the driver's tariffs: they are to be written first
                    reply.addProperty("VALIDATION_STATUS", 11);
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
            case 28:
                if (session == null || !session.confirmed) {
                    reply.addProperty("VALIDATION_STATUS", 3);
                    break;
                }
                // with a key, DRIVER_NUMBER is the taximeter's driver number and there is no PIN
                boolean byKey = string(message, "REG_TYPE").equals("3");
                boolean byCard = string(message, "REG_TYPE").equals("2");
                if (byCard ? !string(message, "CARD_CODE").equals(string(session.driver, "CARD_CODE"))
                        : !string(message, "DRIVER_NUMBER").equals(string(session.driver, "DRIVER_NUMBER"))
                        || !byKey && !string(message, "PIN_CODE").equals(string(session.driver, "PIN_CODE"))) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                    break;
                }
                reply.addProperty("VALIDATION_STATUS", 0);
                for (String key : new String[]{"DRIVER_NAME", "DRIVER_NUMBER", "CAR_NUMBER"}) {
                    reply.addProperty(key, string(session.driver, key));
                }
                break;
            case 25:
                String receipt = string(message, "RECEIPT_NUM");
                reply.addProperty("PAY_CHECK_NO", receipt);
                if (paychecks.putIfAbsent(imei + "/" + receipt, message) != null) {
                    reply.addProperty("ANSWER", 2);
                    break;
                }
                log("paycheck " + receipt + " kept: FARE " + string(message, "FARE") + ", PAYMENT "
                        + string(message, "PAYMENT"));
                reply.addProperty("ANSWER", wrongTime(message) ? 3 : 0);
                break;
            case 26: // receipt history: OFFSET 0 is the car's newest paycheck, -n the n-th before it (prev)
                List<JsonObject> history = new ArrayList<>();
                for (Map.Entry<String, JsonObject> e : paychecks.entrySet()) {
                    if (e.getKey().startsWith(imei + "/")) history.add(e.getValue());
                }
                int offset = message.get("OFFSET").getAsInt();
                boolean available = offset <= 0 && -offset < history.size();
                if (available) {
                    for (Map.Entry<String, JsonElement> e : history.get(history.size() - 1 + offset).entrySet()) {
                        if (!e.getKey().equals("MESSAGE_TYPE")) reply.add(e.getKey(), e.getValue());
                    }
                }
                reply.addProperty("IS_AVAILABLE", available);
                reply.addProperty("OFFSET", offset);
                break;
            case 27:
                voids.put(string(message, "TR_NUM"), message);
                log("void " + string(message, "TR_NUM") + " kept");
                reply.addProperty("VALIDATION_STATUS", 0);
                reply.addProperty("TR_NUM", string(message, "TR_NUM"));
                reply.add("CHECK", message);
                break;
            case 35:
                if (session == null) {
                    reply.addProperty("ANSWER", 666);
                } else if (tariffsMatch(session.driver, string(message, "ACTUAL_CRC"), reply)) {
                    reply.addProperty("ANSWER", 0);
                } else {
                    reply.addProperty("ANSWER", 1);
                    reply.add("TARIFF_DATA", session.driver.get("TARIFF_DATA"));
                }
                break;
            case 7:
                receiptNumbers.put(imei, message);
                log("receipt number kept: " + string(message, "ECR_RECEIPT_NUM"));
                return null;
            case 6:
                JsonObject kept = receiptNumbers.get(imei);
                reply.addProperty("ECR_RECEIPT_NUM", kept != null ? kept.get("ECR_RECEIPT_NUM").getAsLong() : 1);
                reply.addProperty("IS_PENDING", kept != null && kept.get("IS_PENDING").getAsBoolean());
                break;
            case 40: // the calibrator's log: GPS against taximeter distance over the same stretch
                calibratorLogs.computeIfAbsent(imei, k -> new ArrayList<>()).add(message);
                log("calibrator log kept: KM_GPS " + string(message, "KM_GPS") + ", KM_TAX " + string(message, "KM_TAX"));
                reply.addProperty("ANSWER", 0);
                break;
            case 29:
            case 34:
                reply.addProperty("ANSWER", 0);
                break;
            case 36: // the map's: route plan, waypoint, pickup moved (CcsAddresses)
            case 38:
            case 39:
                addresses.answer(type, message, reply);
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

    /**
     * Whether actualCrc is the CRC of the driver's tariffs (tariffBlob, as Taximeter computes it);
     * if not, the tariffs go into the reply's TARIFF (Base64, zero-filled to 640 bytes).
     */
    private static boolean tariffsMatch(JsonObject driver, String actualCrc, JsonObject reply) {
        byte[] blob = tariffBlob(driver).getBytes(StandardCharsets.UTF_8);
        if (actualCrc.equals(String.valueOf(Taximeter.crc16(blob)))) return true;
        reply.addProperty("TARIFF", Base64.getEncoder().encodeToString(Arrays.copyOf(blob, 640)));
        return false;
    }

    /** the taximeter's clock (DATE, END_TIME) more than 5 minutes from the tablet's (TABLET_TIME). */
    private static boolean wrongTime(JsonObject paycheck) {
        try {
            LocalDateTime taximeter = LocalDateTime.parse(string(paycheck, "DATE") + " " + string(paycheck, "END_TIME"),
                    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            LocalDateTime tablet = LocalDateTime.parse(string(paycheck, "TABLET_TIME"),
                    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            return Duration.between(taximeter, tablet).abs().compareTo(Duration.ofMinutes(5)) > 0;
        } catch (DateTimeParseException e) {
            return false; // no end time yet
        }
    }

    private static void addSession(JsonObject reply, Session session) {
        reply.addProperty("VALIDATION_STATUS", 0);
        reply.addProperty("SHIFT_ID", session.shiftId);
        for (Map.Entry<String, JsonElement> e : session.driver.entrySet()) {
            if (!e.getKey().equals("PIN_CODE") && !e.getKey().equals("DRIVER_KEY") && !e.getKey().equals("CARD_CODE")) {
                reply.add(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The drivers file is read on each start, so edits take effect without a restart. REG_TYPE 3
     * (driver key): DRIVER_NUMBER is the key, matched against DRIVER_KEY, with no PIN; REG_TYPE 2
     * (card): CARD_CODE, the card's track, matched against the driver's CARD_CODE.
     */
    private JsonObject findDriver(JsonObject message) throws IOException {
        String number = string(message, "DRIVER_NUMBER");
        boolean key = string(message, "REG_TYPE").equals("3");
        boolean card = string(message, "REG_TYPE").equals("2");
        JsonObject file = JsonParser.parseString(Files.readString(drivers)).getAsJsonObject();
        for (JsonElement d : file.getAsJsonArray("drivers")) {
            JsonObject driver = d.getAsJsonObject();
            if (card ? string(driver, "CARD_CODE").equals(string(message, "CARD_CODE"))
                    : key ? string(driver, "DRIVER_KEY").equals(number)
                    : string(driver, "DRIVER_NUMBER").equals(number)
                    && string(driver, "PIN_CODE").equals(string(message, "PIN_CODE"))) return driver;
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
