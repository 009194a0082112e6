package standins;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the Inpas pinpad behind the Bluetooth box (a device: plain stand-in), the box's
 * port-2 handler with POS_TYPE 3. Its frames are those of lorbetro/dev/pos/inpas as
 * InpassCommandManager writes them and InpasParser reads them: 0x02, the length of the fields
 * (2 bytes, low first), the fields (id, length 2 bytes low first, value), then a CRC16 (polynomial
 * 0x8005, initial 0, MSB first, high byte first) over all before it; one byte 0x06 (ACK) or 0x15
 * (NAK, a bad CRC) answers a message. Fields: 0 amount in cents, 10 card, 13 authorization code,
 * 15 host response code, 19 the host's text, 25 operation (1 sale, 4 void, 59 settlement, 63 user
 * command), 27 pinpad id, 39 status (1 approved, 16 denied, 34 no connection), 90 the slip
 * ("0^0^line\r~" records); in a user command 65 says which (16 host connection, 17 host data),
 * 64 the way (16: 1 connect, 0 disconnect; 17: 0 send, 1 receive), 67 the phone's result (0 done)
 * and 70 the data ("ip;port", or the bytes).
 *
 * It ACKs each message of the app. A sale waits for a card at the reader (`box pos card <pan>`; a
 * card shown before the sale waits for it), a void takes its last approved sale of that amount, a
 * settlement its sales since the last one. Each goes to the bank host (BankHost) through the
 * phone's tunnel (HostConnection): connect to 127.0.0.1 and the host port, send one line ("AUTH
 * pan cents", "VOID code" or "BATCH"), ask for the host's data until its answer line is in,
 * disconnect; then the result and its slip go to the app.
 */
public class InpasTerminal implements BlueBox.Device {

    public static final String HELP = "box pos lines for the Inpas pinpad: card <pan>";

    private static final int APPROVED = 1;
    private static final int DENIED = 16;
    private static final int NO_CONNECTION = 34;

    private final int hostPort;
    private final BlockingQueue<Map<Integer, byte[]>> operations = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<Integer, byte[]>> userReplies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> cards = new LinkedBlockingQueue<>();
    private final List<String[]> sales = new ArrayList<>(); // approved since the settlement: code, cents
    private volatile BlueBox box;

    public InpasTerminal(int hostPort) {
        this.hostPort = hostPort;
        Thread t = new Thread(this::run, "INPAS PINPAD");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        this.box = box;
        byte[] f = cmd.data;
        if (f.length < 5 || f[0] != 2) {
            return BlueBox.ACK; // the app's ACK or NAK of a message of ours
        }
        if (crc(f, f.length - 2) != ((f[f.length - 2] & 0xFF) << 8 | (f[f.length - 1] & 0xFF))) {
            box.send((byte) 2, new byte[] {0x15});
            return BlueBox.ACK;
        }
        box.send((byte) 2, new byte[] {6});
        Map<Integer, byte[]> m = new TreeMap<>();
        for (int at = 3; at + 3 <= f.length - 2; ) {
            int len = (f[at + 1] & 0xFF) | (f[at + 2] & 0xFF) << 8;
            m.put((int) f[at], java.util.Arrays.copyOfRange(f, at + 3, at + 3 + len));
            at += 3 + len;
        }
        (text(m, 25).equals("63") ? userReplies : operations).add(m);
        return BlueBox.ACK;
    }

    /** A `box pos ...` line, without `box pos`; returns what to print. */
    @Override
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("card") && w.length == 2) {
            cards.add(w[1]);
            return "inpas: card " + w[1] + " at the reader";
        }
        return HELP;
    }

    private void run() {
        while (true) {
            try {
                operate(operations.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void operate(Map<Integer, byte[]> op) throws InterruptedException {
        String code = text(op, 25);
        String cents = text(op, 0);
        String pan;
        String request;
        String title;
        String[] voided = null;
        if (code.equals("1")) {
            // the card shown at the reader; a new operation of the app's drops this one
            while ((pan = cards.poll(100, TimeUnit.MILLISECONDS)) == null) {
                if (!operations.isEmpty()) return;
            }
            request = "AUTH " + pan + " " + cents;
            title = "SALE";
        } else if (code.equals("4")) {
            pan = "";
            synchronized (sales) {
                for (String[] s : sales) if (s[1].equals(cents)) voided = s;
            }
            request = "VOID " + (voided != null ? voided[0] : "-");
            title = "VOID";
        } else if (code.equals("59")) {
            pan = "";
            request = "BATCH";
            title = "SETTLEMENT";
        } else {
            return;
        }
        String answer = host(request);
        int status = answer == null ? NO_CONNECTION : answer.startsWith("00 ") ? APPROVED : DENIED;
        String hostText = answer == null ? "" : answer.substring(Math.min(3, answer.length()));
        List<String> slip = new ArrayList<>(List.of(title));
        if (code.equals("59")) {
            long total = 0;
            synchronized (sales) {
                for (String[] s : sales) total += Long.parseLong(s[1]);
                if (status == APPROVED) sales.clear();
            }
            slip.add("Sales " + hostText);
            slip.add(String.format(Locale.US, "Total %.2f", total / 100.0));
        } else {
            if (!pan.isEmpty()) slip.add("Card " + mask(pan));
            slip.add(String.format(Locale.US, "Amount %.2f", Long.parseLong(cents) / 100.0));
            if (status == APPROVED && code.equals("1")) {
                synchronized (sales) {
                    sales.add(new String[] {hostText, cents});
                }
            } else if (status == APPROVED) {
                synchronized (sales) {
                    sales.remove(voided);
                }
            }
        }
        slip.add(status == APPROVED ? (code.equals("59") ? "APPROVED" : "APPROVED " + hostText)
                : status == DENIED ? "DECLINED " + hostText : "NO CONNECTION");
        StringBuilder records = new StringBuilder();
        for (String l : slip) records.append("0^0^").append(l).append("\r~");

        Map<Integer, byte[]> result = new TreeMap<>();
        result.put(25, code.getBytes());
        if (!code.equals("59")) result.put(0, cents.getBytes());
        result.put(10, mask(pan).getBytes());
        if (status == APPROVED) result.put(13, hostText.getBytes());
        if (answer != null) result.put(15, answer.substring(0, 2).getBytes());
        result.put(19, hostText.getBytes());
        if (op.containsKey(27)) result.put(27, op.get(27));
        result.put(39, String.valueOf(status).getBytes());
        result.put(90, records.toString().getBytes(java.nio.charset.Charset.forName("windows-1251")));
        send(result);
    }

    /** One line to the bank host through the phone's tunnel: its answer line, or null without one. */
    private String host(String line) throws InterruptedException {
        byte[] address = ("127.0.0.1;" + hostPort).getBytes();
        if (!done(userCommand(16, 1, address))) {
            return null;
        }
        StringBuilder got = new StringBuilder();
        if (done(userCommand(17, 0, (line + "\n").getBytes(StandardCharsets.US_ASCII)))) {
            // the host's answer comes when it comes: ask for it every 100 ms, for up to 10 s
            for (int i = 0; i < 100 && got.indexOf("\n") < 0; i++) {
                Map<Integer, byte[]> r = userCommand(17, 1, null);
                if (done(r) && r.containsKey(70)) {
                    got.append(new String(r.get(70), StandardCharsets.US_ASCII));
                } else {
                    Thread.sleep(100);
                }
            }
        }
        userCommand(16, 0, address); // the phone reads the address on a disconnect too
        return got.indexOf("\n") < 0 ? null : got.substring(0, got.indexOf("\n")).trim();
    }

    /** Sends user command 63 and returns the phone's answer to it (null after 10 s without). */
    private Map<Integer, byte[]> userCommand(int which, int way, byte[] data) throws InterruptedException {
        Map<Integer, byte[]> m = new TreeMap<>();
        m.put(25, "63".getBytes());
        m.put(64, String.valueOf(way).getBytes());
        m.put(65, String.valueOf(which).getBytes());
        if (data != null) m.put(70, data);
        userReplies.clear();
        send(m);
        return userReplies.poll(10, TimeUnit.SECONDS);
    }

    private static boolean done(Map<Integer, byte[]> reply) {
        return reply != null && text(reply, 67).equals("0");
    }

    private void send(Map<Integer, byte[]> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0);
        out.write(0);
        for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
            out.write(e.getKey());
            out.write(e.getValue().length);
            out.write(e.getValue().length >> 8);
            out.writeBytes(e.getValue());
        }
        out.write(0);
        out.write(0);
        byte[] f = out.toByteArray();
        f[1] = (byte) (f.length - 5);
        f[2] = (byte) ((f.length - 5) >> 8);
        int crc = crc(f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        box.send((byte) 2, f);
    }

    private static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x8000) != 0;
                crc = (crc << 1) & 0xFFFF;
                if (top ^ ((data[i] >> bit & 1) == 1)) crc ^= 0x8005;
            }
        }
        return crc;
    }

    private static String text(Map<Integer, byte[]> m, int field) {
        return m.containsKey(field) ? new String(m.get(field), StandardCharsets.US_ASCII) : "";
    }

    private static String mask(String pan) {
        return pan.length() > 10 ? pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4) : pan;
    }
}
