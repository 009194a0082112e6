package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the MegaChat server (CHAT_IP:CHAT_PORT, 127.0.0.1:11140,
 * with CHAT_TYPE 2): it relays messages between the connected cars and the operator at the
 * stand-ins' console, and keeps the archive.
 *
 * Frame as FramedServer's (belmeria.megachat.network.commands.Command writes 0xBB 0xAA and the
 * u32 length too), payload {"NUMBER_PACKET":1,"MESSAGE":"<ChatMessage JSON>"}, CMD in MESSAGE.
 * A car logs in by its car number (SENDER, MegaChatConfig.login) and stays in the addressees
 * while its connection is open:
 *  2 ping (every 10 s): MSG_RECEIVED, the KEYs of the messages it got, are no longer sent to it;
 *    MSG {TO_OPERATOR, RECEIVER, TEXT, TYPE} is a message of its own: TYPE 0 to everyone, 1 to
 *    RECEIVER, a car or (TO_OPERATOR) the operator; it gets a KEY and DATE and goes to the
 *    archive (one to everyone comes back to its sender too). The pong has SERVER_DATE, VER_ADR (changes when a car logs in or out), KEY (the
 *    last message's) and MSGS, the messages for the car not yet received (ReceivedMessage);
 *  3 addressees: OPERATORS ("Operator", at the console) and CARS, the cars logged in;
 *  4 archive: MSGS, the messages to everyone and those from or to the car, oldest first; what
 *    was waiting for it comes with them.
 * What the cars send is printed; the console's "mchat" lines (HELP) are the operator's messages.
 */
public class MegaChatServer extends FramedServer {

    public static final int PORT = 11140;
    public static final String OPERATOR = "Operator";
    public static final String HELP = "megachat console: mchat <car> <text> (from the operator to a car) | mchat * <text> (to everyone)";

    private final List<JsonObject> archive = new ArrayList<>();
    private final Map<String, List<JsonObject>> waiting = new HashMap<>();
    // the cars logged in, each with its latest connection
    private final Map<String, Object> online = new LinkedHashMap<>();
    private int addresseesVersion = 1;
    private long lastKey;

    /** port 0 takes a free port (tests); the app connects to CHAT_PORT of the settings (PORT). */
    public MegaChatServer(int port) throws IOException {
        super("megachat", port);
        start();
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        Object connection = new Object();
        String car = null;
        try {
            while (true) {
                String text = new String(readFrame(in), StandardCharsets.UTF_8);
                JsonObject message = JsonParser.parseString(
                        JsonParser.parseString(text).getAsJsonObject().get("MESSAGE").getAsString()).getAsJsonObject();
                car = message.has("SENDER") ? message.get("SENDER").getAsString() : car;
                JsonObject reply = answer(message, car, connection);
                JsonObject frame = new JsonObject();
                frame.addProperty("NUMBER_PACKET", 1);
                frame.addProperty("MESSAGE", reply.toString());
                writeFrame(out, frame.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            synchronized (this) {
                if (car != null && online.get(car) == connection) {
                    online.remove(car);
                    addresseesVersion++;
                    log(car + " logged out");
                }
            }
        }
    }

    private synchronized JsonObject answer(JsonObject message, String car, Object connection) {
        int cmd = message.get("CMD").getAsInt();
        if (car != null && online.put(car, connection) == null) {
            addresseesVersion++;
            log(car + " logged in");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("CMD", cmd);
        List<JsonObject> mine = waiting.computeIfAbsent(String.valueOf(car), k -> new ArrayList<>());
        switch (cmd) {
            case 2:
                if (message.has("MSG_RECEIVED") && message.get("MSG_RECEIVED").isJsonArray()) {
                    for (JsonElement key : message.getAsJsonArray("MSG_RECEIVED")) {
                        mine.removeIf(m -> m.get("KEY").getAsLong() == key.getAsLong());
                    }
                }
                if (message.has("MSG") && message.get("MSG").isJsonObject()) {
                    JsonObject m = message.getAsJsonObject("MSG");
                    relay(car, false, string(m, "TO_OPERATOR").equals("true"), string(m, "RECEIVER"),
                            string(m, "TEXT"), m.has("TYPE") ? m.get("TYPE").getAsInt() : 0);
                }
                reply.addProperty("SERVER_DATE", now());
                reply.addProperty("VER_ADR", addresseesVersion);
                reply.addProperty("KEY", lastKey);
                reply.add("MSGS", list(mine));
                break;
            case 3:
                JsonArray operators = new JsonArray();
                operators.add(OPERATOR);
                JsonArray cars = new JsonArray();
                online.keySet().forEach(cars::add);
                reply.add("OPERATORS", operators);
                reply.add("CARS", cars);
                break;
            case 4:
                List<JsonObject> history = new ArrayList<>();
                for (JsonObject m : archive) {
                    if (m.get("TYPE").getAsInt() == 0 || string(m, "SENDER").equals(car) || string(m, "RECEIVER").equals(car)) {
                        history.add(m);
                    }
                }
                mine.clear();
                reply.add("MSGS", list(history));
                break;
            default:
                log("CMD " + cmd + " not known");
        }
        return reply;
    }

    /** the messages kept so far, oldest first (tests wait on it) */
    public synchronized List<JsonObject> archive() {
        return new ArrayList<>(archive);
    }

    /** A console line: the operator's message, "mchat <car> <text>" or "mchat * <text>". */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w.length < 3) return HELP + "; cars logged in: " + online.keySet();
        boolean all = w[1].equals("*");
        relay(OPERATOR, true, false, all ? null : w[1], w[2], all ? 0 : 1);
        return "-> " + (all ? "everyone" : w[1]) + ": " + w[2];
    }

    // a new message: kept in the archive, waiting for the cars it is for; one to everyone also for
    // its sender, which shows only what comes back (a private one it shows as it sends it)
    private void relay(String from, boolean fromOperator, boolean toOperator, String to, String text, int type) {
        JsonObject m = new JsonObject();
        m.addProperty("KEY", ++lastKey);
        m.addProperty("DATE", now());
        m.addProperty("TYPE", type);
        m.addProperty("FROM_OPERATOR", fromOperator);
        m.addProperty("TO_OPERATOR", toOperator);
        m.addProperty("RECEIVER", to);
        m.addProperty("SENDER", from);
        m.addProperty("TEXT", text);
        archive.add(m);
        if (type == 0) {
            for (String c : online.keySet()) waiting.computeIfAbsent(c, k -> new ArrayList<>()).add(m);
        } else if (!toOperator && to != null) {
            waiting.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
        }
        if (!fromOperator) log(from + " -> " + (type == 0 ? "everyone" : to) + ": " + text);
    }

    private static JsonArray list(List<JsonObject> messages) {
        JsonArray a = new JsonArray();
        messages.forEach(a::add);
        return a;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
