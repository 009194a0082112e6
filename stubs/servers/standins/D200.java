package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the First Data D200 card terminal (a device: plain stand-in), as the HEMS bridge
 * (HemsNative) links it to the ECR3 library: a TCP client of the socket the library listens on
 * (PosConnection, IncomingPort), linking again whenever the link drops. It speaks ECR3 as
 * lv.welronor.ecremv.lib.base writes and reads it: a message is a 2-byte big-endian length, then
 * "<ID><type>." and fields separated by 0x1C (SentMessage, RawReceivedMessage,
 * ReceivedMessage.parseRawMessage). It answers
 *  REG00 (the registration and keep-alive) with REG01, then REG02 with its ECR number "01";
 *  <ID>10 (InitiateTransaction) with <ID>11, then:
 *    PUR (purchase) and VER (the app's card read): indication 003 (waiting for card), and once a
 *    person presents a card (`d200 card <pan>`) indication 008 (authorising) and, a second later,
 *    the authorization result, 12, with the fields AuthorizationResultMessage reads: "00" for a card
 *    listed "ok" in the card list, else "05" (declined; VER reads any card); then, on the ECR's
 *    13, the extended result (20, ExtendedAuthorizationResult) if the start message's flags ask
 *    for it (flags[1] bit 6);
 *    VOI (void) and REV (reversal): the journal's approved purchase of that receipt number,
 *    voided (12), or a break request (16) "014", transaction not found;
 *  <ID>18 (InitiateCommand) with <ID>19, then the result (20): FUN A0 its host list (one
 *    36-character record, HostListResult), FUN 28 that host's settlement (HostSettlementResult:
 *    "00", batch, terminal id and per currency the count and sum of the batch's approved and not
 *    voided purchases; the batch is then closed), INI "00";
 *  <ID>24 (DialogResult) with <ID>25, printing the driver's answer.
 * Acks (13, 15, 21, 23, REG03) are read. Card list: -Dbank.cards, else stubs/bank/cards.txt,
 * the bank host's: "pan;ok" or "pan;declined reason" a line; a card not listed is declined.
 * A person acts at it with the runner's `d200` lines (command(), HELP).
 */
public class D200 {

    public static final String HELP = "d200 lines: state | card <pan> | lose"
            + " | choose <header>|<option>|... | confirm <header>|<text>|<button 1>|<button 2>";

    private static final char FS = 0x1C;
    private static final String TERMINAL_ID = "D2000001";
    private static final String MERCHANT = "MERCHANT 000001"; // 15 characters, as HostListResult cuts it

    private final String host;
    private final int port;
    private final PrintStream out;
    private volatile boolean running = true;
    private Socket socket;
    private OutputStream os;
    private Message waiting; // the PUR or VER start message that waits for a card
    private String afterAck; // the extended result, sent on the ECR's 13
    private boolean lose;
    private String[] dialog; // the lines of the dialog the driver is asked
    private String answer = "none"; // the driver's last answer to one
    private final Map<String, String[]> journal = new LinkedHashMap<>(); // receipt -> id, pan, amount, currency, voided
    private int batch = 1;
    private int authCodes = 100000;

    private record Message(String id, String type, List<String> fields) {
        String field(int i) {
            return i < fields.size() ? fields.get(i) : "";
        }
    }

    public D200(String host, int port, PrintStream out) {
        this.host = host;
        this.port = port;
        this.out = out;
        Thread t = new Thread(this::run, "D200");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        synchronized (this) {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void run() {
        while (running) {
            try (Socket s = new Socket(host, port)) {
                synchronized (this) {
                    socket = s;
                    os = s.getOutputStream();
                }
                if (!running) return;
                out.println("--- d200: linked to the ECR at " + host + ":" + port);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    String text = new String(body, StandardCharsets.ISO_8859_1);
                    receive(new Message(text.substring(0, 3), text.substring(3, 5),
                            Arrays.asList(text.substring(Math.min(6, text.length())).split(String.valueOf(FS), -1))));
                }
            } catch (IOException e) {
                synchronized (this) {
                    os = null;
                }
                try {
                    Thread.sleep(200); // the ECR's socket is not up, or the link dropped: link again, as HEMS does
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private synchronized void receive(Message m) throws IOException {
        switch (m.type()) {
            case "00":
                send(m.id(), "01");
                send(m.id(), "02", "01");
                break;
            case "13":
                if (afterAck != null) write(afterAck);
                afterAck = null;
                break;
            case "10":
                send(m.id(), "11");
                start(m);
                break;
            case "18":
                send(m.id(), "19");
                command(m);
                break;
            case "24":
                send(m.id(), "25");
                if (!m.field(1).isEmpty() && dialog != null) { // an empty answer is the ECR's keep-alive
                    int code = m.field(1).charAt(0);
                    String data = m.field(1).substring(1);
                    answer = code == 48 ? dialog[dialog.length - 2] : code == 49 ? dialog[dialog.length - 1]
                            : code == 33 && !data.isEmpty() ? dialog[Integer.parseInt(data)] : "code " + code;
                    out.println("--- d200: the driver answered " + answer);
                    dialog = null;
                }
                break;
            default: // the ECR's acks
                break;
        }
    }

    private void start(Message m) throws IOException {
        String receipt = m.field(1);
        switch (m.id()) {
            case "PUR":
            case "VER":
                waiting = m;
                send(m.id(), "14", "003");
                out.println("--- d200: " + m.id() + (m.field(2).isEmpty() ? "" : " " + amount(m.field(2)))
                        + ", receipt " + receipt + ": present a card (d200 card <pan>)");
                break;
            case "VOI":
            case "REV":
                String[] sale = journal.get(receipt);
                if (sale == null || sale[4] != null) {
                    send(m.id(), "16", "014");
                    out.println("--- d200: " + m.id() + " receipt " + receipt + ": not found");
                    break;
                }
                sale[4] = "voided";
                result(m.id(), m.fields(), "00", sale[1], sale[2], sale[3], "APPROVED");
                out.println("--- d200: " + m.id() + " receipt " + receipt + " " + amount(sale[2]) + ": approved");
                break;
            default:
                send(m.id(), "16", "011");
        }
    }

    private void command(Message m) throws IOException {
        String command = m.field(3);
        String data = "00";
        if (command.startsWith("A0")) {
            data = String.format("%-10s%s1%s  ", "FIRST DATA", MERCHANT, TERMINAL_ID);
        } else if (command.startsWith("28")) {
            Map<String, long[]> totals = new TreeMap<>(); // currency -> count, sum
            for (String[] sale : journal.values()) {
                if (sale[0].equals("PUR") && sale[4] == null) {
                    long[] t = totals.computeIfAbsent(sale[3], c -> new long[2]);
                    t[0]++;
                    t[1] += Long.parseLong(sale[2]);
                }
            }
            StringBuilder sb = new StringBuilder(String.format("00%06d%s", batch, TERMINAL_ID));
            totals.forEach((c, t) -> sb.append(String.format("%s%04d%012d0000%012d", c, t[0], t[1], 0)));
            data = sb.toString();
            out.println("--- d200: batch " + batch + " closed: " + totals.size() + " currencies");
            journal.clear();
            batch++;
        }
        send(m.id(), "20", data);
    }

    /** A `d200 ...` line, without the word d200; returns what to print. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "state":
                    StringBuilder sales = new StringBuilder();
                    journal.forEach((r, sale) -> sales.append(" ").append(r).append(" ").append(amount(sale[2]))
                            .append(sale[4] != null ? " voided" : ""));
                    return "d200: " + (os != null ? "linked" : "not linked") + ", "
                            + (waiting != null ? "waits for a card, " + waiting.id() + " receipt " + waiting.field(1) : "idle")
                            + ", batch " + batch + ":" + sales + ", the driver's last answer: " + answer;
                case "card":
                    return card(arg);
                case "lose":
                    lose = true;
                    return "d200: its next result will not reach the phone";
                case "choose":
                case "confirm":
                    if (waiting == null) return "d200: no transaction to ask the driver in";
                    String[] lines = arg.split("\\|", -1);
                    dialog = w[0].equals("choose") ? lines
                            : new String[] {lines[0], lines[1], "", "", "", lines[2], lines[3]};
                    send(waiting.id(), "22", w[0].equals("choose") ? "S05" : "S03",
                            "01010EUR0" + String.join("\r", dialog));
                    return "d200: asks the driver: " + String.join(" / ", dialog);
                default:
                    return HELP;
            }
        } catch (IOException | RuntimeException e) {
            return "d200: " + e;
        }
    }

    private String card(String pan) throws IOException {
        if (waiting == null) return "d200: no transaction waits for a card";
        Message m = waiting;
        String id = m.id();
        waiting = null;
        send(id, "14", "008");
        String status = "declined, not in the card list";
        if (id.equals("VER")) {
            status = "ok";
        } else {
            for (String l : Files.readAllLines(Path.of(System.getProperty("bank.cards", "stubs/bank/cards.txt")))) {
                String[] c = l.split(";", 2);
                if (c.length == 2 && c[0].trim().equals(pan)) status = c[1].trim();
            }
        }
        boolean ok = status.equals("ok");
        String amount = m.field(2).isEmpty() ? "000000000000" : m.field(2);
        String answer = ok ? "APPROVED" : status;
        Thread host = new Thread(() -> { // authorising: the answer comes a second later
            try {
                Thread.sleep(1000);
                synchronized (this) {
                    if (ok && id.equals("PUR")) journal.put(m.field(1), new String[] {id, pan, amount, m.field(4), null});
                    result(id, m.fields(), ok ? "00" : "05", pan, amount, m.field(4), answer);
                }
            } catch (IOException | InterruptedException e) {
                out.println("--- d200: " + e);
            }
        }, "D200 host");
        host.setDaemon(true);
        host.start();
        return "d200: " + id + " " + amount(amount) + " with " + pan + ": " + status;
    }

    /** The authorization result (12) and, when the start message's flags ask, the extended result (20). */
    private void result(String id, List<String> start, String code, String pan, String amount, String currency,
                        String hostResponse) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        String receipt = start.get(1);
        String[] f = new String[22];
        Arrays.fill(f, "");
        f[0] = code;
        f[1] = start.get(0);
        f[2] = receipt;
        f[3] = amount;
        f[4] = "000000000000";
        f[5] = id.equals("VER") ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        f[6] = "2812";
        f[8] = receipt.substring(4) + String.format("%06d", code.equals("00") ? ++authCodes : 0)
                + now.format(DateTimeFormatter.ofPattern("ddMMHHmm"));
        f[9] = MERCHANT;
        f[11] = code + "P" + String.format("%012d", Long.parseLong(receipt));
        f[15] = TERMINAL_ID;
        f[16] = String.format("%06d", batch);
        f[18] = hostResponse;
        f[19] = code.equals("00") ? "Y" : "N";
        f[21] = currency;
        String extended = null;
        if (start.size() > 9 && start.get(9).length() > 1 && (start.get(9).charAt(1) & 0x40) != 0) {
            String[] e = new String[14];
            Arrays.fill(e, "");
            e[1] = "STANDIN MERCHANT";
            e[6] = "C";
            e[7] = "BANK CARD";
            e[13] = "N";
            String rest = String.join(String.valueOf(FS), Arrays.copyOfRange(e, 1, e.length));
            e[0] = String.format("%03d", rest.length());
            extended = message(id, "20", String.join(String.valueOf(FS), e));
        }
        if (lose) {
            lose = false;
            out.println("--- d200: the result of receipt " + receipt + " does not reach the phone");
            return;
        }
        send(id, "12", f);
        afterAck = extended;
    }

    private void send(String id, String type, String... fields) throws IOException {
        write(message(id, type, String.join(String.valueOf(FS), fields)));
    }

    private static String message(String id, String type, String payload) {
        return id + type + "." + payload;
    }

    private void write(String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(body.length >> 8);
        b.write(body.length);
        b.write(body);
        if (os == null) throw new IOException("not linked");
        os.write(b.toByteArray());
        os.flush();
    }

    private static String amount(String minor) {
        return minor.isEmpty() ? "" : String.format("%.2f", Long.parseLong(minor) / 100.0);
    }
}
