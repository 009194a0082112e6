package standins;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the First Data ECR card terminal (POS_TYPE 2; a device: plain stand-in), the box's
 * port-2 handler. It speaks the frames lorbetro/dev/pos/fd writes and FirstDataParser reads: HEMS
 * system frames (E7, len, 01 06, id, elements, FE, LRC) and socket frames (E3, len, socket, data,
 * FE, LRC; the LRC is the XOR from byte 3 to the FE). Once the box is told POS=2 (or the terminal
 * is switched on) it asks the phone to connect it as the ECR (connect request 0x21, IP 0.0.0.0,
 * destination ECR); ECR messages go on that socket: a 2-byte length, id (PUR, VOI, REV, VER, FUN,
 * INI, REG), type, '.', fields split by 0x1C. It answers:
 *  REG 00 with 02 (terminal id, version); 10 (sale, void, reversal, card read) with 11, then
 *  indication 14 "003" (insert card) until a card is presented; 18 (host list A0, settlement 28,
 *  initialization) with 19, then the result 20; dialog result 24 with 25. A card keyed in
 *  (`box pos manual`) has the ECR asked for its expiry date first: dialog request 22, form S01.
 * A sale, void or settlement goes to the bank host through the phone's tunnel: a connect request
 * for 127.0.0.1:bankPort (destination BANK), the BankHost line ("AUTH pan cents", "VOID code",
 * "BATCH") on the bank socket, the answer line back, then a disconnect request (0x23), then the
 * authorization result 12 (30 fields as EcrAuthorizationResultRequest reads them) or the result
 * 20 (host totals as HostTotals reads them). An unknown receipt to void gets the brake 16 "014".
 * It keeps a journal of its sales by ECR receipt number and the current batch. A person acts at it
 * with `box pos` lines (command()): see HELP.
 */
public class FirstDataTerminal implements BlueBox.Device {

    public static final String HELP = "box pos lines: card <pan> [MMYY] | manual <pan> | off | on | state";

    private static final byte ECR = 1; // HEMS destination index of the link to the phone's ECR side
    private static final byte BANK = 2; // and of the tunnel to the bank host
    private static final byte FS = 0x1C;
    private static final String TERMINAL_ID = "FD000001";
    private static final String MERCHANT = "000000000012345";

    // A frame is handled this long after it came, in order, as a terminal behind the Bluetooth link
    // answers: the app starts its response timer only after it has handed a request to the link.
    private static final long TURNAROUND_MS = 100;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FD TERMINAL");
        t.setDaemon(true);
        return t;
    });
    private final BlueBox box;
    private final int bankPort;
    private boolean on = true;
    // the running operation: message id, receipt number, amount (cents), card; null id: idle
    private String id;
    private String receipt = "";
    private String amount = "";
    private String currency = "978";
    private String pan = "";
    private String expiry = "";
    private boolean keyed;
    private String bankRequest;
    private final StringBuilder bankLine = new StringBuilder();
    private final Map<String, Sale> journal = new HashMap<>();
    private final List<Sale> batch = new ArrayList<>();
    private int batchNo = 1;
    private int invoice;

    private static final class Sale {
        String pan, expiry, amount, authCode;
    }

    /** The terminal behind this box; its bank host listens on 127.0.0.1:bankPort. */
    public FirstDataTerminal(BlueBox box, int bankPort) {
        this.box = box;
        this.bankPort = bankPort;
        Thread power = new Thread(() -> {
            try {
                while (box.received().stream().noneMatch(c -> c.port == 1 && new String(c.data).equals("POS=2"))) {
                    Thread.sleep(50);
                }
                connectEcr();
            } catch (InterruptedException ignored) {
            }
        }, "FD TERMINAL POWER");
        power.setDaemon(true);
        power.start();
    }

    @Override
    public byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        worker.schedule(() -> handle(cmd.data), TURNAROUND_MS, TimeUnit.MILLISECONDS);
        return BlueBox.ACK;
    }

    private synchronized void handle(byte[] f) {
        if (!on || f.length < 7) return;
        byte[] body = Arrays.copyOfRange(f, 5, f.length - 2);
        if (f[0] == (byte) 0xE7 && f[5] == 0x22 && f.length >= 13 && f[8] == BANK) {
            // connect result: 54 01 dest, 55 03 state dest reason
            if (f[11] == 1) {
                send((byte) 0xE3, BANK, 0, (bankRequest + "\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                bankAnswer("Z3 no connection to the host");
            }
        } else if (f[0] == (byte) 0xE3 && f[3] == BANK) {
            for (byte b : body) {
                if (b != '\n') bankLine.append((char) b);
                else bankAnswer(bankLine.toString().trim());
            }
        } else if (f[0] == (byte) 0xE3 && f[3] == ECR && body.length >= 8) {
            ecr(Arrays.copyOfRange(body, 2, body.length));
        }
    }

    /** A `box pos ...` line, without the words box pos; returns what to print. */
    @Override
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "card":
            case "manual":
                if (!on || !("PUR".equals(id) || "VER".equals(id)) || !pan.isEmpty()) return "terminal: no card asked for";
                if (w.length < 2 || !w[1].matches("\\d{12,19}")) return "terminal: which card? " + HELP;
                pan = w[1];
                keyed = w[0].equals("manual");
                if (keyed) {
                    // the ECR is asked for the keyed card's expiry date: dialog S01, 9 attribute bytes, then lines
                    message(id, "22", "S01", "000000000Manual entry\rCard " + masked(pan) + "\rEnter the expiry date\rMMYY");
                    return "terminal: card " + masked(pan) + " keyed in, the phone is asked for its expiry date";
                }
                // A card given without MMYY gets the fixed expiry 1230 here, whereas a real
                // terminal reads the expiry from the card.
                expiry = w.length > 2 ? w[2] : "1230";
                cardRead();
                return "terminal: card " + masked(pan) + " read";
            case "off":
                on = false;
                id = null;
                return "terminal: off";
            case "on":
                if (!on) {
                    on = true;
                    connectEcr();
                }
                return "terminal: on";
            case "state":
                return "terminal: " + (on ? "on" : "off") + (id == null ? ", idle" : ", " + id + " receipt " + receipt
                        + (amount.isEmpty() ? "" : " amount " + amount)) + "; batch " + batchNo + " with " + batch.size() + " sales";
            default:
                return HELP;
        }
    }

    private void connectEcr() {
        connect(ECR, new byte[4], 0);
    }

    /** Connect request 0x21: element 54 (destination, IPv4, port). */
    private synchronized void connect(byte dest, byte[] ip, int port) {
        byte[] b = {0x21, 0x54, 7, dest, ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
        send((byte) 0xE7, 1, 6, b);
    }

    private void ecr(byte[] m) {
        String text = new String(m, StandardCharsets.ISO_8859_1);
        if (text.length() < 6 || text.charAt(5) != '.') return;
        String msgId = text.substring(0, 3);
        String type = text.substring(3, 5);
        String[] f = text.substring(6).split(String.valueOf((char) FS), -1);
        switch (type) {
            case "00": // registration (the phone's ping)
                message(msgId, "02", TERMINAL_ID, "1.0");
                break;
            case "10": // initiate transaction: sale, void, reversal, card read
                start(msgId, f.length > 1 ? f[1] : "");
                message(msgId, "11");
                if (msgId.equals("PUR") || msgId.equals("VER")) {
                    amount = msgId.equals("PUR") && f.length > 4 ? f[2] : "";
                    currency = f.length > 4 && !f[4].isEmpty() ? f[4] : currency;
                    message(msgId, "14", "003");
                } else {
                    Sale sale = journal.get(receipt);
                    if (sale == null || !batch.contains(sale)) {
                        brake("014");
                    } else {
                        pan = sale.pan;
                        expiry = sale.expiry;
                        amount = sale.amount;
                        toBank("VOID " + sale.authCode);
                    }
                }
                break;
            case "18": // initiate command: host list (A0), settlement (28), initialization (INI)
                start(msgId, "");
                message(msgId, "19");
                if (msgId.equals("FUN") && f.length > 3 && f[3].startsWith("28")) {
                    toBank("BATCH");
                } else {
                    String data = msgId.equals("FUN") ? String.format("%-10s%-15s1%s00", "SEB", MERCHANT, TERMINAL_ID) : "00";
                    message(msgId, "20", data);
                    id = null;
                }
                break;
            case "24": // the ECR's answer to the dialog: form, then the key (0x20 enter) and the input
                message(msgId, "25");
                if (msgId.equals(id) && f.length > 1 && !f[1].isEmpty() && f[1].charAt(0) == 0x20) {
                    expiry = f[1].substring(1);
                    cardRead();
                } else if (msgId.equals(id)) {
                    brake("015");
                }
                break;
            default: // the ECR's replies (03, 13, 15, 17, 21, 23)
                break;
        }
    }

    private void start(String msgId, String receiptNum) {
        id = msgId;
        receipt = receiptNum;
        pan = "";
        expiry = "";
        amount = "";
        keyed = false;
    }

    private void cardRead() {
        if (id.equals("VER")) {
            result("00", true, "");
            return;
        }
        message(id, "14", "008"); // connecting to the server
        toBank("AUTH " + pan + " " + Long.parseLong(amount));
    }

    private void toBank(String request) {
        bankRequest = request;
        bankLine.setLength(0);
        connect(BANK, new byte[] {127, 0, 0, 1}, bankPort);
    }

    /** The bank host's answer line ("00 ..." approved): the tunnel is closed, then the ECR told. */
    private void bankAnswer(String line) {
        bankLine.setLength(0);
        if (id == null) return;
        send((byte) 0xE7, 1, 6, new byte[] {0x23, 0x54, 1, BANK});
        String[] a = line.split("\\s+", 2);
        boolean ok = a[0].equals("00");
        String rest = a.length > 1 ? a[1] : "";
        if (id.equals("FUN")) {
            long total = 0;
            for (Sale s : batch) total += Long.parseLong(s.amount);
            message(id, "20", ok ? String.format("00%06d%s%s%04d%012d%04d%012d", batchNo, TERMINAL_ID, currency,
                    batch.size(), total, 0, 0) : a[0]);
            if (ok) {
                batch.clear();
                batchNo++;
            }
            id = null;
        } else if (id.equals("PUR")) {
            if (ok) {
                Sale s = new Sale();
                s.pan = pan;
                s.expiry = expiry;
                s.amount = amount;
                s.authCode = rest;
                journal.put(receipt, s);
                batch.add(s);
            }
            result(a[0], ok, ok ? rest : "");
        } else { // VOI, REV
            if (ok) batch.remove(journal.get(receipt));
            result(a[0], ok, ok ? rest : "");
        }
    }

    /** Authorization result 12, its fields as EcrAuthorizationResultRequest reads them (DF1 at 0). */
    private void result(String code, boolean approved, String authCode) {
        LocalDateTime now = LocalDateTime.now();
        // Only the first digit picks the issuer. A Mastercard in the 2221–2720 range therefore
        // comes out as CARD, with no AID in f[12].
        String issuer = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "CARD";
        String[] f = new String[30];
        Arrays.fill(f, "");
        f[0] = code;
        f[1] = "00";
        f[2] = receipt;
        f[3] = amount;
        f[5] = masked(pan);
        f[6] = expiry;
        f[7] = pan + "=" + expiry;
        f[8] = String.format("%06d%6s%s%s", ++invoice, authCode, now.format(DateTimeFormatter.ofPattern("ddMMHHmm")), issuer);
        f[9] = MERCHANT;
        f[10] = "000000" + (keyed ? "012" : "051") + "000001";
        f[11] = (approved ? "00" : code) + (keyed ? " " : "P") + String.format("%012d", invoice);
        f[12] = issuer.equals("VISA") ? "A0000000031010" : issuer.equals("MASTERCARD") ? "A0000000041010" : "";
        f[15] = TERMINAL_ID;
        f[16] = String.format("%06d", batchNo);
        f[17] = issuer;
        f[18] = approved ? "APPROVED" : "DECLINED";
        f[19] = approved ? "Y" : "N";
        f[20] = "\u0080\u0080\u0080"; // flags: no extended result (bit 0x40 of the second byte clear)
        f[21] = currency;
        f[26] = keyed ? "" : "E800";
        f[28] = authCode;
        f[29] = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        message(id, "12", f);
        id = null;
    }

    private void brake(String code) {
        message(id, "16", code);
        id = null;
    }

    /** An ECR message on the ECR socket: 2-byte length, id, type, '.', fields split by 0x1C. */
    private void message(String msgId, String type, String... fields) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.writeBytes((msgId + type + ".").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) m.write(FS);
            m.writeBytes(fields[i].getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = new byte[m.size() + 2];
        body[0] = (byte) (m.size() >> 8);
        body[1] = (byte) m.size();
        System.arraycopy(m.toByteArray(), 0, body, 2, m.size());
        send((byte) 0xE3, ECR, 0, body);
    }

    private void send(byte lead, int h1, int h2, byte[] data) {
        box.send((byte) 2, frame(lead, h1, h2, data));
    }

    /** A HEMS frame: lead, length (all but 5), two header bytes, data, FE, LRC from byte 3. */
    public static byte[] frame(int lead, int h1, int h2, byte[] data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) lead;
        f[1] = (byte) ((f.length - 5) >> 8);
        f[2] = (byte) (f.length - 5);
        f[3] = (byte) h1;
        f[4] = (byte) h2;
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 2] = (byte) 0xFE;
        for (int i = 3; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    private static String masked(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }
}
