package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the CCS server (CCSIP:CCSPORT), as far as the soft-taximeter PIN
 * registration, the main screen and the hardware taximeter's shift and checkout use it: it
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
 *  29 finance info, 101 balance, 100 transactions, 102 shift history and 45 remaining time (the
 *     shift tab): from the shifts and paychecks kept (shiftInfo);
 *  40 calibrator log (KM_GPS against KM_TAX, with the stretch's ends): printed; ANSWER 0;
 *  1 client card (and Mobility) validation, 4 Mobility payment, 15 loyalty info, 34 additional order
 *     info, 48 card unified and 50 voucher: from the accounts file (cards.json), see validateCard and
 *     the methods after it; a paycheck paid with a client card (25, PAYMENT 4) is taken off its balance.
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
    private int lastShiftId = 0;
    // every shift started (22), in order; an ended one (24) keeps its end: the shift history
    private final List<Session> shifts = new ArrayList<>();
    private final CcsAddresses addresses = new CcsAddresses(Path.of(System.getProperty("ccs.addresses", "stubs/ccs/addresses.json")));

    private static class Session {
        JsonObject driver;
        String shiftId;
        boolean confirmed;
        String uid;
        final LocalDateTime start = LocalDateTime.now();
        LocalDateTime end;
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
                session.uid = string(message, "UID");
                shifts.add(session);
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
                if (session != null) session.end = LocalDateTime.now();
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
                chargeClientCard(message);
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
                log("calibrator log: KM_GPS " + string(message, "KM_GPS") + ", KM_TAX " + string(message, "KM_TAX"));
                reply.addProperty("ANSWER", 0);
                break;
            case 1:
                validateCard(message, session, reply);
                break;
            case 4:
                mobilityPayment(message, session, reply);
                break;
            case 15:
                loyaltyInfo(message, reply);
                break;
            case 34:
                orderInfo(message, reply);
                break;
            case 48:
                cardUnified(message, session, reply);
                break;
            case 50:
                voucher(message, reply);
                break;
            case 36: // the map's: route plan, waypoint, pickup moved (CcsAddresses)
            case 38:
            case 39:
                addresses.answer(type, message, reply);
                break;
            case 29:
            case 45:
            case 100:
            case 101:
            case 102:
                shiftInfo(type, message, session, reply);
                break;
            default:
                return null;
        }
        return reply;
    }

    /**
     * The shift tab and its histories, from the kept paychecks of a shift (their SHIFT_ID)
     * and the voids of them (27 with IS_SUCC, TR_NUM the paycheck's TRANSACT_ID):
     *  29 finance info of the IMEI's shift (FINANCE_TYPE 1): ANSWER 0, BALANCE, the cash
     *     (WITHOUT_CARD_*) and card (WITH_CARD_*) prices and km and the driver's counts of shifts;
     *     2 ("No shift") without a shift;
     *  101 balance of ShiftId (FINANCE_TYPE 2): Error 0, Balance, TotalPrice/DistanceWith(out)Card
     *     and NotAcceptedShiftsCount; 1000 ("No shift") for a shift not kept;
     *  100 transactions of ShiftId: each paycheck "Trip <RECEIPT_NUM>" with its TOTAL_PRICE, CASH
     *     (PAYMENT 1, 666 or 777, as Paycheck.isCashPaid) or CARD, and its void "Void <TR_NUM>"
     *     with the price taken back; 1000 for a shift not kept;
     *  102 shift history: Nr 1 the latest shift that the driver of the unit (UnitId: the UID of
     *     its latest 22) ended (24), 2 the one before, ...; 1000 past them, 1001 for a unit
     *     without a shift;
     *  45 remaining time of the IMEI's shift: REMAIN_TIME, the seconds to its start (22) plus the
     *     driver's SHIFT_LENGTH (minutes); VALIDATION_STATUS 1 without a confirmed shift, 2 for
     *     a driver without SHIFT_LENGTH, 3 once it is over.
     * A balance is the driver's BALANCE in the drivers file moved by what cards paid (the company
     * holds it for the driver; cash stays with the driver) in the driver's shifts up to that one.
     */
    private void shiftInfo(int type, JsonObject message, Session session, JsonObject reply) {
        Session shift = null;
        for (Session s : shifts) {
            if (s.shiftId.equals(string(message, "ShiftId"))) shift = s;
        }
        switch (type) {
            case 29:
                if (session == null) {
                    reply.addProperty("ANSWER", 2);
                    return;
                }
                double[] t = totals(session);
                reply.addProperty("ANSWER", 0);
                reply.addProperty("BALANCE", balance(session));
                reply.addProperty("WITHOUT_CARD_PRICE", round(t[0]));
                reply.addProperty("WITHOUT_CARD_DISTANCE", round(t[1]));
                reply.addProperty("WITH_CARD_PRICE", round(t[2]));
                reply.addProperty("WITH_CARD_DISTANCE", round(t[3]));
                reply.add("COUNT_NO_ACCEPT_SHIFT", session.driver.get("COUNT_NO_ACCEPT_SHIFT"));
                reply.add("COUNT_NO_BANK_PAYED_SHIFT", session.driver.get("COUNT_NO_BANK_PAYED_SHIFT"));
                return;
            case 101:
                if (shift == null) {
                    reply.addProperty("Error", 1000);
                    return;
                }
                reply.addProperty("Error", 0);
                addTotals(reply, shift);
                reply.add("NotAcceptedShiftsCount", shift.driver.get("COUNT_NO_ACCEPT_SHIFT"));
                return;
            case 100:
                if (shift == null) {
                    reply.addProperty("Error", 1000);
                    return;
                }
                JsonArray transactions = new JsonArray();
                for (JsonObject p : paychecksOf(shift)) {
                    transactions.add(transaction(p, "Trip " + string(p, "RECEIPT_NUM"), price(p)));
                    if (voided(p) != 0) transactions.add(transaction(p, "Void " + string(p, "TRANSACT_ID"), -voided(p)));
                }
                reply.addProperty("Error", 0);
                reply.add("CreatedTransactions", transactions);
                return;
            case 102:
                Session unit = null;
                for (Session s : shifts) {
                    if (s.uid.equals(string(message, "UnitId"))) unit = s;
                }
                if (unit == null) {
                    reply.addProperty("Error", 1001);
                    return;
                }
                List<Session> ended = new ArrayList<>(); // the newest first
                for (Session s : shifts) {
                    if (s.end != null && string(s.driver, "DRIVER_NUMBER").equals(string(unit.driver, "DRIVER_NUMBER"))) ended.add(0, s);
                }
                int nr = message.get("Nr").getAsInt();
                if (nr < 1 || nr > ended.size()) {
                    reply.addProperty("Error", 1000);
                    return;
                }
                shift = ended.get(nr - 1);
                DateTimeFormatter time = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
                reply.addProperty("Error", 0);
                reply.addProperty("ShiftId", Long.parseLong(shift.shiftId));
                reply.addProperty("ShiftStart", shift.start.format(time));
                reply.addProperty("ShiftEnd", shift.end.format(time));
                reply.addProperty("DriverSecondCompany", string(shift.driver, "SECOND_COMPANY"));
                reply.addProperty("DriverCode", string(shift.driver, "REG_CODE"));
                reply.addProperty("DriverLicence", string(shift.driver, "LICENSE_NAME"));
                reply.addProperty("DriverVat", string(shift.driver, "VAT"));
                reply.addProperty("CarNr", string(shift.driver, "CAR_NUMBER"));
                reply.addProperty("TotalTrips", paychecksOf(shift).size());
                addTotals(reply, shift);
                return;
            case 45:
                if (session == null || !session.confirmed) {
                    reply.addProperty("VALIDATION_STATUS", 1);
                } else if (!session.driver.has("SHIFT_LENGTH")) {
                    reply.addProperty("VALIDATION_STATUS", 2);
                } else {
                    long left = Duration.between(LocalDateTime.now(),
                            session.start.plusMinutes(session.driver.get("SHIFT_LENGTH").getAsLong())).getSeconds();
                    reply.addProperty("VALIDATION_STATUS", left > 0 ? 0 : 3);
                    reply.addProperty("REMAIN_TIME", Math.max(left, 0));
                }
                return;
        }
    }

    private List<JsonObject> paychecksOf(Session shift) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : paychecks.values()) {
            if (string(p, "SHIFT_ID").equals(shift.shiftId)) list.add(p);
        }
        return list;
    }

    private static boolean cash(JsonObject paycheck) {
        return Arrays.asList("1", "666", "777").contains(string(paycheck, "PAYMENT"));
    }

    private static double price(JsonObject paycheck) {
        return paycheck.get("TOTAL_PRICE").getAsDouble();
    }

    /** the price a successful void (27) of the paycheck's card transaction took back */
    private double voided(JsonObject paycheck) {
        JsonObject v = voids.get(string(paycheck, "TRANSACT_ID"));
        return v != null && !string(paycheck, "TRANSACT_ID").isEmpty() && string(v, "IS_SUCC").equals("true") ? price(paycheck) : 0;
    }

    /** a shift's cash price and km, card price (less its voids) and km */
    private double[] totals(Session shift) {
        double[] t = new double[4];
        for (JsonObject p : paychecksOf(shift)) {
            int i = cash(p) ? 0 : 2;
            t[i] += price(p) - voided(p);
            t[i + 1] += string(p, "DISTANCE").isEmpty() ? 0 : p.get("DISTANCE").getAsDouble();
        }
        return t;
    }

    /** the driver's balance after that shift: BALANCE moved by the card prices of the driver's shifts */
    private double balance(Session upTo) {
        double balance = upTo.driver.get("BALANCE").getAsDouble();
        for (Session s : shifts) {
            if (string(s.driver, "DRIVER_NUMBER").equals(string(upTo.driver, "DRIVER_NUMBER"))) balance += totals(s)[2];
            if (s == upTo) break;
        }
        return round(balance);
    }

    private void addTotals(JsonObject reply, Session shift) {
        double[] t = totals(shift);
        reply.addProperty("Balance", balance(shift));
        reply.addProperty("TotalPriceWithoutCard", round(t[0]));
        reply.addProperty("TotalDistanceWithoutCard", round(t[1]));
        reply.addProperty("TotalPriceWithCard", round(t[2]));
        reply.addProperty("TotalDistanceWithCard", round(t[3]));
    }

    private static JsonObject transaction(JsonObject paycheck, String name, double amount) {
        JsonObject t = new JsonObject();
        t.add("TransactionId", paycheck.get("RECEIPT_NUM"));
        t.addProperty("SourceCode", cash(paycheck) ? "CASH" : "CARD");
        t.addProperty("CardNumber", string(paycheck, "CREDIT_CARD"));
        t.addProperty("Name", name);
        t.addProperty("Amount", round(amount));
        return t;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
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

    // ---- client cards, loyalty, vouchers, Mobility and orders: the accounts file ----

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final Path cards = Path.of(System.getProperty("ccs.cards", "stubs/ccs/cards.json"));
    private JsonObject accounts;
    private final Map<String, String> voucherKeys = new HashMap<>(); // Qr -> the Key that used it

    /** The accounts file, read on first use and then kept with what payments and validations changed. */
    private JsonObject accounts() throws IOException {
        if (accounts == null) accounts = JsonParser.parseString(Files.readString(cards)).getAsJsonObject();
        return accounts;
    }

    /** The entry of the accounts' list whose key has that value, or null. */
    private JsonObject find(String list, String key, String value) throws IOException {
        for (JsonElement e : accounts().getAsJsonArray(list)) {
            if (!value.isEmpty() && string(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * 1, client card validation: VALIDATION_STATUS as LCardValidationStatus reads it (see validation),
     * with the card's fields when 0. CARD_NUMBER MOBILLY (MobilityValidation) asks for the Mobility
     * payer of the session's car: CARD_TYPE MOBILLY, 1 without one, 2 when SUM is above its balance.
     */
    private void validateCard(JsonObject message, Session session, JsonObject reply) throws IOException {
        double sum = message.get("SUM").getAsDouble();
        if (string(message, "CARD_NUMBER").equals("MOBILLY")) {
            JsonObject payer = session == null ? null : find("MOBILITY", "CAR_NUMBER", string(session.driver, "CAR_NUMBER"));
            reply.addProperty("CARD_TYPE", "MOBILLY");
            reply.addProperty("VALIDATION_STATUS", payer == null ? 1 : sum > payer.get("BALANCE").getAsDouble() ? 2 : 0);
            return;
        }
        JsonObject card = find("CARDS", "NUMBER", string(message, "CARD_NUMBER"));
        int status = validation(card, sum);
        reply.addProperty("VALIDATION_STATUS", status);
        if (status == 0) copy(card, reply, "OWNER", "CARD_TYPE", "DISCOUNT", "POINTS", "CARD_SUB_TYPE_ID", "ALLOW_REGISTER");
    }

    /**
     * A card's check: 1 unknown, 3 past its EXPIRATION, 2 a sum above its BALANCE, else 0, which is
     * counted (VALIDATIONS_COUNT, LAST_VALIDATION_TIME) for the loyalty info.
     */
    private static int validation(JsonObject card, double sum) {
        if (card == null) return 1;
        if (card.has("EXPIRATION") && LocalDate.parse(string(card, "EXPIRATION"), DAY).isBefore(LocalDate.now())) return 3;
        if (card.has("BALANCE") && sum > card.get("BALANCE").getAsDouble()) return 2;
        card.addProperty("VALIDATIONS_COUNT", card.has("VALIDATIONS_COUNT") ? card.get("VALIDATIONS_COUNT").getAsInt() + 1 : 1);
        card.addProperty("LAST_VALIDATION_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
        return 0;
    }

    /**
     * 4, Mobility payment: the session car's payer pays SUM, which is taken off its balance:
     * VALIDATION_STATUS 0 with AMOUNT and DATE_TIME; 4 (MobilityPaymentStatus: no payment) when its
     * balance is short, 1 without a payer.
     */
    private void mobilityPayment(JsonObject message, Session session, JsonObject reply) throws IOException {
        String car = session == null ? "" : string(session.driver, "CAR_NUMBER");
        JsonObject payer = find("MOBILITY", "CAR_NUMBER", car);
        double sum = message.get("SUM").getAsDouble();
        if (payer == null || sum > payer.get("BALANCE").getAsDouble()) {
            reply.addProperty("VALIDATION_STATUS", payer == null ? 1 : 4);
            return;
        }
        payer.addProperty("BALANCE", Math.round((payer.get("BALANCE").getAsDouble() - sum) * 100) / 100.0);
        log("Mobility payer of " + car + " paid " + sum + ", balance " + payer.get("BALANCE"));
        reply.addProperty("VALIDATION_STATUS", 0);
        reply.addProperty("AMOUNT", sum);
        reply.addProperty("DATE_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
    }

    /**
     * 15, loyalty info: ERROR_CODE 1 (GetLoyaltyInfoResponse: not found) for an unknown card, else 0
     * with its fields; with PERFORM_VALIDATION the card is checked (for no sum) and VALIDATION_STATUS
     * is the result.
     */
    private void loyaltyInfo(JsonObject message, JsonObject reply) throws IOException {
        JsonObject card = find("CARDS", "NUMBER", string(message, "CARD_NUMBER"));
        reply.addProperty("CARD_NUMBER", string(message, "CARD_NUMBER"));
        reply.addProperty("ERROR_CODE", card == null ? 1 : 0);
        if (message.has("PERFORM_VALIDATION") && message.get("PERFORM_VALIDATION").getAsBoolean()) {
            reply.addProperty("VALIDATION_STATUS", validation(card, 0));
        }
        if (card != null) copy(card, reply, "SUB_TYPE_NAME", "IS_NOMINAL", "NOMINAL", "BALANCE", "OWNER", "TYPE",
                "EXPIRATION", "ADDRESS_FROM", "ADDRESS_TO", "VALIDATIONS_COUNT", "LAST_VALIDATION_TIME");
    }

    /**
     * 48, card unified: the card by Card (its NUMBER) or by Password. ANSWER is its check (see
     * validation; CardUnifiedResponse reads all but 0 as an error), with the card's Type and fields
     * when 0; a tariff step card (Type 3) gets TARIFF_CRC, the CRC of the session driver's tariffs.
     */
    private void cardUnified(JsonObject message, Session session, JsonObject reply) throws IOException {
        JsonObject card = message.has("Card") ? find("CARDS", "NUMBER", string(message, "Card"))
                : find("CARDS", "PASSWORD", string(message, "Password"));
        int status = validation(card, 0);
        reply.addProperty("ANSWER", status);
        if (status != 0) return;
        copy(card, reply, "Type", "OWNER", "DISCOUNT_ID", "DISCOUNT", "NOMINAL_ID", "NOMINAL", "TARIFF_ID", "TARIFF",
                "DO_AUTO_PAYMENT");
        if (string(card, "Type").equals("3") && session != null) {
            reply.addProperty("TARIFF_CRC", Taximeter.crc16(tariffBlob(session.driver).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * 50, voucher: by Qr. Error 1 (VoucherResponse: not found) for none, 101 (already used) when
     * another Key used it; else 0 with VoucherId and the Voucher, and the Key keeps it (the app
     * resends one trip's Key when it tries again).
     */
    private void voucher(JsonObject message, JsonObject reply) throws IOException {
        String qr = string(message, "Qr");
        String key = string(message, "Key");
        JsonObject voucher = find("VOUCHERS", "Qr", qr);
        String used = voucher == null ? null : voucherKeys.putIfAbsent(qr, key);
        reply.addProperty("Error", voucher == null ? 1 : used != null && !used.equals(key) ? 101 : 0);
        if (reply.get("Error").getAsInt() != 0) return;
        log("voucher " + qr + " used by " + key);
        reply.add("VoucherId", voucher.get("VoucherId"));
        reply.add("Voucher", voucher);
    }

    /**
     * 34, additional order info: the order's entry by ORDER_ID gives ANSWER 0, INFO (the
     * AdditionalOrderInfo JSON: Id, WayPoints, CLIENT_NAME, COMPANY_NAME, DRIVER_NOTES) and its
     * FIX_PRICE; an order without an entry has nothing to add: ANSWER 0 alone.
     */
    private void orderInfo(JsonObject message, JsonObject reply) throws IOException {
        JsonObject order = find("ORDERS", "ORDER_ID", string(message, "ORDER_ID"));
        reply.addProperty("ANSWER", 0);
        if (order == null) return;
        JsonObject info = new JsonObject();
        info.add("Id", order.get("ORDER_ID"));
        copy(order, info, "WayPoints", "CLIENT_NAME", "COMPANY_NAME", "DRIVER_NOTES");
        reply.addProperty("INFO", info.toString());
        copy(order, reply, "FIX_PRICE");
    }

    /** A paycheck paid with a client card (PAYMENT 4, CLIENT_CARD) takes its TOTAL_PRICE off the card's balance. */
    private void chargeClientCard(JsonObject paycheck) throws IOException {
        JsonObject card = find("CARDS", "NUMBER", string(paycheck, "CLIENT_CARD"));
        if (!string(paycheck, "PAYMENT").equals("4") || card == null || !card.has("BALANCE")) return;
        double total = paycheck.get("TOTAL_PRICE").getAsDouble();
        card.addProperty("BALANCE", Math.round((card.get("BALANCE").getAsDouble() - total) * 100) / 100.0);
        log("client card " + string(card, "NUMBER") + " paid " + total + ", balance " + card.get("BALANCE"));
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) to.add(key, from.get(key));
        }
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
