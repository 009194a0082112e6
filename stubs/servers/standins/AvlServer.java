package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stands in for the dispatch ("AVL") server (UDP AVLIP:AVLP): it answers every
 * datagram of a car and sends what a dispatcher types at its console to the last car that spoke.
 *
 * Datagram, as belmeria.network.XCommand writes it and TaxiCommandManager.parse reads it, all
 * little-endian: D0 FF | total length u16 | syncId i8 | UID u32 | extension count u8 | extensions:
 * 01 state u8 iteration u16, or 02 length u16 UTF-8 text.
 *
 * Each datagram is printed decoded (states by name, $STATE lines as old -> new) and answered with
 * its syncId, its UID and one state extension: the car's state in the server's codes
 * (State.getSyncServerStateByBusinessState: the car's code + 1) and its iteration, so the car
 * counts the datagram answered and keeps its state. The console's commands go out as
 * "$ST+SETSTATE=" or "$ST+TMSG=" with a 5-character message number before the body (the car skips
 * it), with syncId 0 (never refused as old) and the state the command leads to. A car's
 * "$TMSG=<UID>,GETQUEUES" is answered with the queues ("qs,", the dispatch protocol's TMSG body), and its
 * "$TMSG=<UID>,rstate,2" (ready, after a district is chosen) with SETSTATE 2, as a dispatcher would.
 * A car's chat line "$TMSG=<UID>,chat,<base64>" is printed decoded; the console's "chat <text>"
 * sends "chat,dispatch,<base64>" (ChatLayout shows it as "dispatch> text").
 * After a SETSTATE the answers carry the state it sets until the car answers it ($OK/$ERR:SETSTATE
 * or a $STATE), so a datagram the car sent before it took the new state does not turn it back.
 */
public class AvlServer {

    public static final int PORT = 11120;

    public static final String HELP = "avl console: order <from>;<to>;<cents>;<notes>;<phone>[;<order id>[;<offer nr>[;<ClickTaxi brand>;<shared order>;<ClickTaxi payment>[;<from lat,lon>;<to lat,lon>]]]] | msg <text> | "
            + "queue <place>,<count>,<district> | balance <text> | fpo <id>;<from>;<to>;<cents>;<notes> | "
            + "state <2|3|10> | queues <count>,<place>,<district>|... | sync <seq>[,<a>-<b>...] | chat <text> | help";

    // business state (StateTaxi), the car's wire code (XCommand), the server's code (State)
    private static final int[][] STATES = {
            {2, 0x03, 4}, {3, 0x11, 18}, {4, 0x05, 6}, {5, 0x07, 8},
            {6, 0x09, 10}, {7, 0x0D, 14}, {9, 0x0F, 16}, {10, 0x0B, 12}};
    private static final String[] NAMES = {
            "READY_FOR_ORDER", "NOT_READY", "NEW_ORDER_REQUEST", "GOING_TO_PLACE",
            "WAIT_CLIENT", "WITH_CLIENT", "CLIENT_DELIVERED", "CALLBACK_DONE"};

    private final DatagramSocket socket;
    private SocketAddress car;
    private int uid;
    private int serverState = 18;
    // a SETSTATE sent and not yet answered by the car: its datagrams sent before it took the new
    // state must not turn the server's view back (the car takes a higher state of an answer)
    private boolean setStatePending;
    private short iteration;
    private int sent;
    // the answer to GETQUEUES, "qs," entries as TaxiCommandManager.processQueueStates reads them
    private String queues = "3,1,1|0,0,2|5,2,3";
    // every text the cars sent, in order (tests wait on it)
    private final List<String> heard = new ArrayList<>();
    private int datagrams;

    /** port 0 takes a free port (tests); the app sends to AVLP of the settings (PORT). */
    public AvlServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::receiveLoop, "avl-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** how many datagrams the cars sent so far */
    public synchronized int datagrams() {
        return datagrams;
    }

    /** the texts the cars sent so far */
    public synchronized List<String> heard() {
        return new ArrayList<>(heard);
    }

    public void close() {
        socket.close();
    }

    private void receiveLoop() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                received(p);
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                log("cannot decode a datagram (" + e + ")");
            }
        }
    }

    private synchronized void received(DatagramPacket p) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
        if ((b.getShort() & 0xffff) != 0xffd0) throw new IllegalArgumentException("no D0 FF header");
        b.getShort();
        byte syncId = b.get();
        uid = b.getInt();
        int count = b.get() & 0xff;
        StringBuilder line = new StringBuilder("<- car " + uid + " sync " + syncId);
        List<String> texts = new ArrayList<>();
        int[] carState = null;
        for (int i = 0; i < count; i++) {
            int type = b.get();
            if (type == 1) {
                int code = b.get();
                iteration = b.getShort();
                int[] s = byCarCode(code);
                carState = s;
                line.append(" state ").append(s != null ? name(s[0]) : "code " + code).append(" iteration ").append(iteration);
            } else if (type == 2) {
                byte[] text = new byte[b.getShort() & 0xffff];
                b.get(text);
                texts.add(new String(text, StandardCharsets.UTF_8));
            } else {
                line.append(" extension type ").append(type).append("?");
                break;
            }
        }
        datagrams++;
        heard.addAll(texts);
        for (String t : texts) {
            if (t.startsWith("$STATE:") || t.endsWith(":SETSTATE")) setStatePending = false;
        }
        if (!setStatePending && carState != null) serverState = carState[2];
        for (String t : texts) line.append("\n      ").append(t).append(stateChange(t)).append(chat(t));
        log(line.toString());
        car = p.getSocketAddress();
        send(syncId, serverState, null);
        for (String t : texts) {
            // a car's requests a dispatcher answers: the queues, then (after a district is
            // chosen) getting ready, which the server grants with SETSTATE 2
            if (t.equals("$TMSG=" + uid + ",GETQUEUES")) log(push("TMSG", "qs," + queues, serverState));
            else if (t.equals("$TMSG=" + uid + ",rstate,2")) log(push("SETSTATE", "2", 4));
        }
    }

    /** a console line; answers with what it sent or a help line */
    public synchronized String command(String line) throws IOException {
        String[] c = line.trim().split("\\s+", 2);
        String arg = c.length > 1 ? c[1] : "";
        String title;
        String body;
        int state = serverState;
        switch (c[0]) {
            case "order":
                String[] f = (arg + ";;;;;;;;;;;").split(";", -1);
                title = "SETSTATE";
                body = "4," + field(13, f[5]) + field(18, f[6]) + field(1, f[0]) + field(2, f[1]) + field(3, f[2]) + field(6, f[3])
                        + field(7, f[10].replace(',', ';')) + field(21, f[11].replace(',', ';')) + "," + f[4] + ","
                        + field(22, f[7]) + field(23, f[8]) + field(24, f[9]); // ClickTaxi's fields
                state = 6;
                break;
            case "state":
                title = "SETSTATE";
                body = arg;
                int[] s = byState(Integer.parseInt(arg));
                if (s != null) state = s[2];
                break;
            case "msg":
                title = "TMSG";
                body = arg;
                break;
            case "queue":
                title = "TMSG";
                body = "q," + arg;
                break;
            case "sync":
                title = "SYNCCMD";
                body = arg;
                break;
            case "queues":
                queues = arg;
                return "GETQUEUES is answered with qs," + queues;
            case "balance":
                title = "TMSG";
                body = "b," + arg;
                break;
            case "chat": // the dispatch chat (CHAT_TYPE 1): "chat,<from>,<base64>" as ChatLayout reads it
                title = "TMSG";
                body = "chat,dispatch," + Base64.getEncoder().encodeToString(arg.getBytes(StandardCharsets.UTF_8));
                break;
            case "fpo":
                String[] o = (arg + ";;;;").split(";", -1);
                title = "TMSG";
                body = "fpodr,1," + field(0, o[0]) + field(1, o[1]) + field(2, o[2]) + field(3, o[3])
                        + field(5, java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmm")))
                        + field(6, o[4]);
                break;
            default:
                return HELP;
        }
        if (car == null) return "no car has spoken yet";
        return push(title, body, state);
    }

    private String push(String title, String body, int state) throws IOException {
        if (title.equals("SETSTATE")) {
            serverState = state;
            setStatePending = true;
        }
        sent = sent % 99999 + 1;
        String text = "$ST+" + title + "=" + String.format("%05d", sent) + body;
        send((byte) 0, state, text);
        return "-> car " + uid + ": " + text;
    }

    // "n:[value]", left out when empty
    private static String field(int n, String value) {
        return value.trim().isEmpty() ? "" : n + ":[" + value.trim() + "]";
    }

    private void send(byte syncId, int state, String text) throws IOException {
        byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int len = 10 + 4 + (text == null ? 0 : 3 + t.length);
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0xffd0).putShort((short) len).put(syncId).putInt(uid).put((byte) (text == null ? 1 : 2));
        b.put((byte) 1).put((byte) state).putShort(iteration);
        if (text != null) b.put((byte) 2).putShort((short) t.length).put(t);
        socket.send(new DatagramPacket(b.array(), len, car));
    }

    // " (NOT_READY -> READY_FOR_ORDER)" for "$STATE:<uid>,<seq>,<old>,<new>[,...]"
    private static String stateChange(String text) {
        if (!text.startsWith("$STATE:")) return "";
        String[] f = text.substring(7).split(",");
        if (f.length < 4) return "";
        try {
            return " (" + name(Integer.parseInt(f[2])) + " -> " + name(Integer.parseInt(f[3])) + ")";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    // " (chat: <text>)" for a car's "$TMSG=<UID>,chat,<base64>" (TaxiManagerService.sendChatMessage)
    private static String chat(String text) {
        int at = text.indexOf(",chat,");
        if (!text.startsWith("$TMSG=") || at < 0) return "";
        try {
            return " (chat: " + new String(Base64.getDecoder().decode(text.substring(at + 6)), StandardCharsets.UTF_8) + ")";
        } catch (IllegalArgumentException e) {
            return " (chat: not Base64)";
        }
    }

    private static String name(int state) {
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][0] == state) return NAMES[i];
        }
        return String.valueOf(state);
    }

    private static int[] byCarCode(int code) {
        for (int[] s : STATES) {
            if (s[1] == code) return s;
        }
        return null;
    }

    private static int[] byState(int state) {
        for (int[] s : STATES) {
            if (s[0] == state) return s;
        }
        return null;
    }

    private static void log(String s) {
        System.out.println("[avl] " + s);
    }
}
