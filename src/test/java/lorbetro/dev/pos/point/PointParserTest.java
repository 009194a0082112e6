/*
 * Robolectric tests that play the payment terminal against PointParser through BlueBox, which
 * carries each frame to the phone on port 2 and records what the phone writes back on that port.
 * Setup configures XBTConfig, starts the box, creates XbtService and waits until it is authorized
 * before registering the listeners. Those listeners turn each callback into a short string in
 * events. Teardown removes the listeners, disconnects and joins the link thread. Each test sends
 * frames with terminal() or box.send() and polls with await() until the expected events or answers
 * show up.
 */
package lorbetro.dev.pos.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.GetStateResponse;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.dev.pos.point.interfaces.BatchStateInterface;
import lorbetro.dev.pos.point.interfaces.PointTransactionStateInterface;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import standins.BlueBox;

/**
 * PointParser on the box's port 2, as the terminal's frames reach it over the link: what it tells
 * the screens and what it answers the terminal (ACK/NAK, the result's confirmation, the bank
 * tunnel's WA/XA/YA), with this test as the terminal and a socket as its bank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PointParserTest {

    /**
     * The ASCII file separator, put between fields in both directions; answered() checks for the
     * same byte as 0x1c.
     */
    private static final String FS = "\u001c";

    private final BlueBox box = new BlueBox("1234");
    /**
     * What the phone sends on port 2, in order: one-byte ACK or NAK answers as well as full
     * frames. Copy-on-write lists are used because the link's thread adds entries while the test
     * thread reads them.
     */
    private final List<byte[]> answers = new CopyOnWriteArrayList<>();
    /**
     * One string per listener callback, such as "result 000 / 100001"; the tests compare this list
     * exactly or by its last entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        // The statics are set before the box and the service start, and BT_PASSW matches the
        // password BlueBox was built with.
        XBTConfig.BT_MAC_ADDRESS = "00:11:22:33:44:55";
        XBTConfig.BT_TYPE = "FULL";
        XBTConfig.BT_PASSW = "1234";
        XBTConfig.XTAXIMETER_HASH = "";
        XBTConfig.POS_TERMINAL = 1;
        // Every command the box gets is answered with ACK, but only port-2 payloads are kept, so
        // traffic on other ports never appears in answers.
        box.setPortHandler((b, cmd) -> {
            if (cmd.port == 2) answers.add(cmd.data);
            return BlueBox.ACK;
        });
        box.start(XBTConfig.BT_MAC_ADDRESS);
        Robolectric.buildService(XbtService.class).create();
        // Setup fails here if the service is not authorized within await's limit of about 10 s.
        await(() -> XbtService.getState() == XbtService.STATE_AUTHORIZED);
        Recorder recorder = new Recorder();
        PointParser.setTransactionStateReceiver(recorder);
        // Only batchTotalsResult records anything, as "totals " plus data field 1; the other batch
        // callbacks are ignored.
        PointParser.setBatchStateInterface(new BatchStateInterface() {
            public void updateTerminalState(String state) { }
            public void printRequest(Packet9 print) { }
            public void statusInfoMessage(String message) { }
            public void endOfTransaction() { }
            public void batchTotalsResult(PacketF totals) { events.add("totals " + new String(totals.getDataField(1))); }
        });
        // In the approved case this card event comes first, ahead of the state text and the
        // result.
        PointParser.setPosInformationReceived(card -> events.add("card " + card));
    }

    @After
    public void disconnect() throws Exception {
        PointParser.removeTransactionStateReceiver();
        PointParser.removeBatchStateReceiver();
        PointParser.removePosInformationReceiver();
        // The link thread is read before disconnecting and joined only after the box stops, so a
        // test ends only once that thread has finished.
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        link.join();
    }

    @Test
    public void operationResultIsConfirmedWhetherApprovedOrDeclined() throws Exception {
        terminal(result("000", "Approved", "SALE APPROVED"));
        // The result is the last of the three events. The state text is built from field 28, a
        // newline, then field 2 of the frame.
        await(() -> events.contains("result 000 / 100001"));
        assertEquals(List.of("card ************1111", "state SALE APPROVED\nApproved", "result 000 / 100001"), events);
        // Two answers come back: first the ACK (0x06) for the frame, then the phone's own frame
        // with fields 8 and 0.
        await(() -> answers.size() == 2);
        assertEquals("06", hex(answers.get(0)));
        assertEquals(List.of("8", "0"), fields(answers.get(1))); // the confirmation

        // Both lists are cleared so the second round's counts start again from zero.
        events.clear();
        answers.clear();
        terminal(result("005", "declined insufficient funds", "DECLINED"));
        await(() -> answers.size() == 2);
        assertEquals(List.of("result 005 / 100001"), events); // no card, no state text
        // The declined result still gets the same confirmation frame as the approved one.
        assertEquals(List.of("8", "0"), fields(answers.get(1)));
    }

    @Test
    public void bankTunnelCarriesTheExchangeBothWaysAndAnswersEmptyWhenTheBankIsSilent() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the backlog of 1 is enough for the
        // phone's single connection.
        try (ServerSocket bank = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // WR opens tunnel 7; its third field's IP and PO point at the bank. accept() blocks
            // the test thread until the phone connects.
            terminal("WR", "7", "IP=127.0.0.1;PO=" + bank.getLocalPort() + ";CT=5;ST=5;RT=5");
            Socket client = bank.accept();
            // answered() needs the id to be the whole first field, so the ACK bytes in answers
            // never count.
            await(() -> answered("WA"));
            assertEquals(List.of("WA", "7", "0"), fields(last()));

            // XR's third field is Base64 of the bytes to forward; the bank receives them decoded
            // and reads them as one line up to the newline.
            terminal("XR", "7", Base64.getEncoder().encodeToString("AUTH 4111 566\n".getBytes(StandardCharsets.US_ASCII)));
            BufferedReader fromPhone = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            assertEquals("AUTH 4111 566", fromPhone.readLine());
            await(() -> answered("XA"));
            assertEquals(List.of("XA", "7", "0"), fields(last()));

            // "00 100001\n" is exactly 10 bytes, the count YR asks for, and it is written before
            // YR is sent.
            client.getOutputStream().write("00 100001\n".getBytes(StandardCharsets.US_ASCII));
            terminal("YR", "7", "10"); // as much as the bank sent: at once
            await(() -> answered("YA"));
            assertEquals(List.of("YA", "7", "0", Base64.getEncoder().encodeToString("00 100001\n".getBytes())), fields(last()));

            // Cleared so that answered("YA") waits for the new YA instead of matching the previous
            // one.
            answers.clear();
            terminal("YR", "7", "10"); // nothing more: after the phone's 5 s
            await(() -> answered("YA"));
            // The empty fourth field is kept because fields() splits with limit -1.
            assertEquals(List.of("YA", "7", "0", ""), fields(last()));

            terminal("ZR");
            // read() returns -1 at end of stream, which the bank sees once the phone has closed
            // its side.
            assertEquals(-1, client.getInputStream().read()); // the phone closed the tunnel
        }
        answers.clear();
        // The port of a ServerSocket that is closed at once, so WR 8 connects to a port with
        // nothing listening; its WA carries 9997 where the others carried 0.
        int closed;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        terminal("WR", "8", "IP=127.0.0.1;PO=" + closed + ";CT=5;ST=5;RT=5");
        await(() -> answered("WA"));
        assertEquals(List.of("WA", "8", "9997"), fields(last())); // no bank there
    }

    @Test
    public void framesWithAWrongCheckAreRefusedAndLeftoversBeforeTheirStartDropped() throws Exception {
        // Cleared so that the wait below sees the version set by the state frame, not one left
        // over from an earlier test.
        XBTConfig.TERMINAL_VERSION = "";
        byte[] bad = frame(result("000", "Approved", "SALE APPROVED"));
        // Flips the low bit of the last check character: the body is unchanged, but the check no
        // longer matches.
        bad[bad.length - 1] ^= 1;
        box.send((byte) 2, bad);
        // Exactly one answer, the NAK (0x15); no confirmation frame follows, as one did for the
        // valid result.
        await(() -> answers.size() == 1);
        assertEquals("15", hex(answers.get(0))); // NAK, and nothing reaches the screens or the bank
        assertTrue(events.isEmpty());

        // From this state frame the parser reports state 0 and takes "PT 4.6" as TERMINAL_VERSION.
        byte[] state = frame("B", "0", "0", "PT000001", "PT 4.6", "4.6.6");
        // Three bytes go before the frame: 'X', a stray STX and 'Y'. The frame is still handled,
        // so parsing resumes at the later STX.
        byte[] leftovers = new byte[state.length + 3];
        leftovers[0] = 'X';
        leftovers[1] = 2;
        leftovers[2] = 'Y';
        System.arraycopy(state, 0, leftovers, 3, state.length);
        box.send((byte) 2, leftovers);
        await(() -> events.contains("terminal 0") && "PT 4.6".equals(XBTConfig.TERMINAL_VERSION));

        // F with R: an input request; F alone: the settlement's totals
        terminal("FR", "1003", "", "", "60", "0", "1", "10", "Transaction number", "");
        terminal("F", "000", "", "", "127.0.0.1");
        // A single EOT byte, not a frame; the recorder's endOfTransaction adds "end".
        box.send((byte) 2, new byte[] {4}); // EOT
        await(() -> events.contains("end"));
        // Only the last three events are compared, because the state frame's "terminal 0" comes
        // before them.
        assertEquals(List.of("input 1003 Transaction number", "totals 000", "end"), events.subList(events.size() - 3, events.size()));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("result")));
    }

    // ---- the terminal's side ----

    private static String[] result(String code, String text, String outcome) {
        // 31 empty fields, so every index up to 28 exists. Field 0 is the packet id 5, and the
        // recorder reads fields 1 and 17 back, as in "result 000 / 100001".
        String[] r = new String[31];
        Arrays.fill(r, "");
        r[0] = "5";
        r[1] = code;
        r[2] = text;
        r[4] = "************1111";
        r[17] = "100001";
        r[28] = outcome;
        return r;
    }

    private void terminal(String... fields) {
        box.send((byte) 2, frame(fields));
    }

    /** STX, the fields joined by FS, ETX, then the check: XOR after STX through ETX, inverted, nibbles | 0x30. */
    private static byte[] frame(String... fields) {
        // ISO-8859-1 maps each char to one byte, so fields() can decode the body back to exactly
        // these strings.
        byte[] body = String.join(FS, fields).getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[body.length + 4];
        f[0] = 2;
        System.arraycopy(body, 0, f, 1, body.length);
        f[body.length + 1] = 3;
        // Worked check for the fields "8" and "0": the body is 38 1C 30, and with ETX 03 the XOR
        // is 0x17. Inverted that gives 0xE8, so the check characters are 0x3E and 0x38.
        int x = 0;
        // Bytes are sign-extended when XORed into the int; the & 0xFF below keeps only the low
        // eight bits.
        for (int i = 1; i < body.length + 2; i++) x ^= f[i];
        x = ~x & 0xFF;
        f[body.length + 2] = (byte) (0x30 | x >> 4);
        f[body.length + 3] = (byte) (0x30 | x & 0x0F);
        return f;
    }

    /** The fields of a frame of the phone, its check verified. */
    private static List<String> fields(byte[] f) {
        // Rebuilds the frame from its decoded fields and compares the hex, so a wrong check or
        // wrong framing fails with the raw bytes as the message.
        assertEquals(Arrays.toString(f), hex(frame(new String(f, 1, f.length - 4, StandardCharsets.ISO_8859_1).split(FS, -1))), hex(f));
        // Limit -1 keeps trailing empty fields, such as the empty data of the last YA.
        return List.of(new String(f, 1, f.length - 4, StandardCharsets.ISO_8859_1).split(FS, -1));
    }

    private boolean answered(String id) {
        // length > 3 leaves out the one-byte ACK and NAK answers; the byte after the id must be
        // FS, so the id is the whole first field.
        return answers.stream().anyMatch(a -> a.length > 3 && new String(a, 1, id.length(), StandardCharsets.ISO_8859_1).equals(id)
                && a[id.length() + 1] == 0x1c);
    }

    private byte[] last() {
        return answers.get(answers.size() - 1);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s in all; each round idles the main looper so
        // callbacks posted to it run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails here and not at some later assertion.
        assertTrue(condition.getAsBoolean());
    }

    private class Recorder implements PointTransactionStateInterface {
        /**
         * Each transaction callback becomes one string in events; a print request would add
         * "print" and break the exact list comparisons.
         */
        public void updateTerminalState(GetStateResponse state) { events.add("terminal " + state.getPosState()); }
        public void updateTransactionState(String state) { events.add("state " + state); }
        public void inputRequest(PacketFR rq) { events.add("input " + new String(rq.getDataField(1)) + " " + new String(rq.getDataField(8))); }
        public void printRequest(Packet9 print) { events.add("print"); }
        public void endOfTransaction() { events.add("end"); }
        public void transactionResult(Packet5 r) { events.add("result " + new String(r.getDataField(1)) + " / " + new String(r.getDataField(17))); }
    }
}
