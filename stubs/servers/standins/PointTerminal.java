package standins;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lorbetro.config.XBTConfig;
import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the Point card terminal (POS_TYPE 1) behind the Bluetooth box (a device: plain
 * stand-in), the box's port-2 handler. It answers the frames PointCommandManager writes as
 * PointParser reads them: STX, the packet id and its fields separated by FS (1C), ETX, then the
 * check (the XOR of the bytes after STX through ETX, inverted, each nibble ORed with 0x30).
 *  - A (get state): B with the state (0 ready, 1 busy), connection state, terminal id, its
 *    version and the ECR protocol version;
 *  - 1 (start of operation), by its field 1: 0 sale of field 2 (cents), 1 void (the auth code of
 *    field 6, else asked with input request FR form 1003, answered with FA), 9 settlement, 106 a
 *    copy of the last settlement;
 *  - IR (loyalty card read): IA with status 0 and the card's track in field 4, 7 cancelled, 6
 *    timeout.
 * A sale or void waits for the card (`box pos card <pan>`; `box pos cancel`, or 60 s: no card),
 * a void without its auth code first for the transaction number; then the terminal asks its bank
 * host through the phone: WR (connect to IP/PO), XR (the request, Base64;
 * answered XA), YR one byte at a time (answered YA, Base64) up to the line's end, ZR (disconnect).
 * The bank host (BankHost) answers "AUTH pan cents", "VOID code" and "BATCH". The terminal sends
 * the operation result 5 (field 1 000 approved, else 0 and the bank's code or 017 cancelled,
 * 068 no card, 091 no bank; 2 the text, 4 the card, 6 its receipt number, 9 the terminal id, 17
 * the auth code, 28 the outcome), waits for the phone's 8 (confirmation), prints the slips (9:
 * the customer's and the merchant's, each ended by GS, 1D) and ends with EOT (04). It keeps a
 * journal of its approved sales until the settlement. Settlement and its copy: Swedbank's
 * terminals (the settings' BANK_TYPE 2) print the report (9, then EOT); SEB's send the totals F
 * (1 result, 4 host, 5 terminal, 6 merchant, 7 ddMMyyyyHHmmss, 9 currency, 12 count, 13 cents)
 * that the app prints.
 */
public class PointTerminal implements BlueBox.Device {

    public static final String HELP = "box pos lines: card <pan> | cancel | state";

    private static final byte STX = 2, ETX = 3, EOT = 4;
    private static final String FS = "\u001c", GS = "\u001d";
    private static final Charset CP = Charset.forName("windows-1257");
    private static final String ID = "PT000001", VERSION = "PT 4.6", MERCHANT = "STANDIN TAXI";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final String bankIp;
    private final int bankPort;
    private final BlockingQueue<String[]> fromPhone = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> person = new LinkedBlockingQueue<>();
    private final BlockingQueue<String[]> operations = new LinkedBlockingQueue<>();
    // approved sales not yet settled: auth code -> cents
    private final Map<String, String> journal = new LinkedHashMap<>();
    private volatile BlueBox box;
    private volatile boolean busy;
    private volatile boolean cardAsked;
    private volatile String display = "Ready";
    private int receiptNum;
    private String[] lastBatch;

    public PointTerminal(String bankIp, int bankPort) {
        this.bankIp = bankIp;
        this.bankPort = bankPort;
        // One thread for good: the app reads the box through a pipe that breaks once a thread that
        // wrote into it has ended.
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    operation(operations.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "POINT TERMINAL");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        this.box = box;
        String[] f = fields(cmd.data);
        if (f == null) return BlueBox.ACK; // the phone's ACK/NAK, or a frame with a wrong check
        if (f[0].equals("A")) {
            send("B", busy ? "1" : "0", "0", ID, VERSION, "4.6.6");
        } else if ((f[0].equals("1") || f[0].equals("IR")) && !busy) {
            busy = true;
            fromPhone.clear();
            operations.add(f);
        } else {
            fromPhone.add(f);
        }
        return BlueBox.ACK;
    }

    /** A `box pos ...` line, without the words box pos; returns what to print. */
    @Override
    public String command(String line) {
        String l = line.trim();
        if (l.startsWith("card ") || l.equals("cancel")) {
            if (!cardAsked) return "pos: no card asked for (" + display + ")";
            person.add(l);
        } else if (!l.equals("state")) {
            return HELP;
        }
        return "pos: " + display;
    }

    private void operation(String[] f) throws InterruptedException {
        try {
            if (f[0].equals("IR")) {
                String card = card("Present the card");
                if (card == null || card.isEmpty()) send("IA", "2", card == null ? "6" : "7");
                else send("IA", "2", "0", "", card + "=2812");
            } else if (f[1].equals("0")) {
                payment(f[2], f.length > 7 ? f[7] : "", null);
            } else if (f[1].equals("1")) {
                payment(f[2], f.length > 7 ? f[7] : "", f.length > 6 ? f[6] : "");
            } else if (f[1].equals("9")) {
                settle();
            } else if (f[1].equals("106")) {
                report(lastBatch, true);
            }
        } finally {
            cardAsked = false;
            display = "Ready";
            busy = false;
        }
    }

    /** A sale (code null) or a void of that auth code (empty: asked of the person at the phone). */
    private void payment(String cents, String currency, String code) throws InterruptedException {
        boolean isVoid = code != null;
        String result, text, auth = "";
        if (isVoid && code.isEmpty()) {
            send("FR", "1003", "", "", "60", "0", "1", "10", "Transaction number", "");
            String[] fa = awaitPhone("FA");
            code = fa != null && fa[2].equals("0") ? fa[3] : "";
        }
        if (isVoid && journal.containsKey(code)) cents = journal.get(code);
        String card = isVoid && code.isEmpty() ? "" : card("Present the card " + amount(cents, currency));
        if (card == null) {
            result = "068";
            text = "No card";
        } else if (card.isEmpty()) {
            result = "017";
            text = "Cancelled";
        } else {
            status("Connecting to the bank", cents, currency);
            String[] a = bank(isVoid ? "VOID " + code : "AUTH " + card + " " + cents).split(" ", 2);
            result = a[0].equals("00") ? "000" : "0" + a[0];
            text = a.length > 1 ? a[1] : "";
            if (result.equals("000")) {
                auth = text;
                text = isVoid ? "Voided" : "Approved";
                if (isVoid) journal.remove(code);
                else journal.put(auth, cents);
            }
        }
        card = card == null ? "" : card;
        String masked = card.length() > 4 ? "*".repeat(card.length() - 4) + card.substring(card.length() - 4) : card;
        String receipt = String.format("%04d", ++receiptNum);
        String[] r = new String[31];
        Arrays.fill(r, "");
        r[0] = "5";
        r[1] = result;
        r[2] = text;
        r[4] = masked;
        r[6] = receipt;
        r[9] = ID;
        r[17] = auth;
        r[28] = result.equals("000") ? (isVoid ? "VOID" : "SALE") + " APPROVED" : "DECLINED";
        display = r[28] + " " + text;
        send(r);
        awaitPhone("8");
        String slip = (isVoid ? "VOID" : "CARD SALE") + "\n" + MERCHANT + "\nTerminal " + ID + "\nReceipt "
                + receipt + "\n" + LocalDateTime.now().format(TIME) + "\nCard " + masked + "\nAmount "
                + amount(cents, currency) + "\n" + (auth.isEmpty() ? "" : "Auth code " + auth + "\n") + r[28]
                + (result.equals("000") ? "" : "\n" + result + " " + text) + "\n";
        send("9", slip + "CUSTOMER COPY\n" + GS + slip + "MERCHANT COPY\n" + GS);
        box.send((byte) 2, new byte[] {EOT});
    }

    /** Settles the journal with the bank host and reports it. */
    private void settle() throws InterruptedException {
        display = "Settlement";
        long sum = 0;
        for (String cents : journal.values()) sum += Long.parseLong(cents);
        String[] a = bank("BATCH").split(" ", 2);
        boolean ok = a[0].equals("00");
        lastBatch = new String[] {ok ? "000" : "0" + a[0], String.valueOf(journal.size()), String.valueOf(sum),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"))};
        if (ok) journal.clear();
        report(lastBatch, false);
    }

    private void report(String[] batch, boolean copy) {
        if (XBTConfig.BANK_TYPE != 2 && batch != null) {
            String[] f = new String[14];
            Arrays.fill(f, "");
            f[0] = "F";
            f[1] = batch[0];
            f[4] = bankIp;
            f[5] = ID;
            f[6] = MERCHANT;
            f[7] = batch[3];
            f[9] = "978";
            f[12] = batch[1];
            f[13] = batch[2];
            send(f);
            return;
        }
        String text = batch == null ? "No settlement yet\n" : "SETTLEMENT" + (copy ? " COPY" : "") + "\n" + MERCHANT
                + "\nTerminal " + ID + "\n" + batch[3].substring(0, 2) + "." + batch[3].substring(2, 4) + "."
                + batch[3].substring(4, 8) + " " + batch[3].substring(8, 10) + ":" + batch[3].substring(10, 12)
                + "\nSales " + batch[1] + "\nTotal " + amount(batch[2], "978") + "\n"
                + (batch[0].equals("000") ? "SETTLED" : "FAILED " + batch[0]) + "\n";
        send("9", text);
        box.send((byte) 2, new byte[] {EOT});
    }

    /** Shows the text and waits for the person: the card's number, "" cancelled, null none in 60 s. */
    private String card(String text) throws InterruptedException {
        person.clear();
        cardAsked = true; // before the display asks: a card given at once is taken
        display = text;
        status(text);
        String act = person.poll(60, TimeUnit.SECONDS);
        cardAsked = false;
        return act == null ? null : act.startsWith("card ") ? act.substring(5).trim() : "";
    }

    private void status(String text, String cents, String currency) {
        String shown = text + " " + amount(cents, currency);
        display = shown;
        status(shown);
    }

    private void status(String text) {
        send("2", text, "");
    }

    /** One request line to the bank host through the phone's tunnel; "91 ..." when it fails. */
    private String bank(String request) throws InterruptedException {
        send("WR", "1", "IP=" + bankIp + ";PO=" + bankPort + ";CT=10;ST=10;RT=10");
        String[] wa = awaitPhone("WA");
        if (wa == null || !wa[2].equals("0")) return "91 Bank unreachable";
        send("XR", "1", Base64.getEncoder().encodeToString((request + "\n").getBytes(StandardCharsets.US_ASCII)));
        String answer = awaitPhone("XA") == null ? null : "";
        while (answer != null && !answer.endsWith("\n")) {
            send("YR", "1", "1");
            String[] ya = awaitPhone("YA");
            byte[] got = ya == null ? new byte[0] : Base64.getDecoder().decode(ya[3]);
            answer = got.length == 0 ? null : answer + new String(got, StandardCharsets.US_ASCII);
        }
        send("ZR");
        return answer == null ? "91 No answer from the bank" : answer.trim();
    }

    /** The phone's next frame of that id (others are dropped), or null after 15 s. */
    private String[] awaitPhone(String id) throws InterruptedException {
        for (String[] f; (f = fromPhone.poll(15, TimeUnit.SECONDS)) != null; ) {
            if (f[0].equals(id)) return f;
        }
        return null;
    }

    private static String amount(String cents, String currency) {
        if (cents.isEmpty()) return "";
        long c = Long.parseLong(cents);
        String cur = java.util.Currency.getAvailableCurrencies().stream()
                .filter(x -> String.valueOf(x.getNumericCode()).equals(currency)).map(java.util.Currency::getCurrencyCode)
                .findFirst().orElse(currency);
        return String.format("%d.%02d %s", c / 100, c % 100, cur).trim();
    }

    private void send(String... fields) {
        byte[] body = (String.join(FS, fields)).getBytes(CP);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(STX);
        f.writeBytes(body);
        f.write(ETX);
        int x = ETX;
        for (byte b : body) x ^= b;
        x = ~x & 0xFF;
        f.write(0x30 | x >> 4);
        f.write(0x30 | x & 0x0F);
        box.send((byte) 2, f.toByteArray());
    }

    /** The fields of a frame of the phone (id first), or null for ACK/NAK or a wrong check. */
    private static String[] fields(byte[] d) {
        if (d.length < 4 || d[0] != STX || d[d.length - 3] != ETX) return null;
        int x = 0;
        for (int i = 1; i < d.length - 2; i++) x ^= d[i];
        x = ~x & 0xFF;
        if (d[d.length - 2] != (0x30 | x >> 4) || d[d.length - 1] != (0x30 | x & 0x0F)) return null;
        return new String(d, 1, d.length - 4, CP).split(FS, -1);
    }
}
