package lorbetro.dev.pos.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationRequest;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.interfaces.FirstDataTransactionInterface;
import lorbetro.dev.pos.fd.ui.FirstDataTransactionActivity;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standins.BlueBox;
import standins.FirstDataTerminal;

/**
 * FirstDataParser's branches that the card jobs rest on, with the terminal's frames coming in over
 * the box's port 2 as XbtService hands them on, and the phone's answers read back at the box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirstDataParserTest {

    /**
     * Its "1234" is the same value connect puts in XBTConfig.BT_PASSW before the service starts.
     */
    private final BlueBox box = new BlueBox("1234");
    /**
     * Callbacks add to it while the test thread reads it, hence a CopyOnWriteArrayList.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        XBTConfig.BT_MAC_ADDRESS = "00:11:22:33:44:55";
        XBTConfig.BT_TYPE = "FULL";
        XBTConfig.BT_PASSW = "1234";
        XBTConfig.POS_TERMINAL = 2;
        box.start(XBTConfig.BT_MAC_ADDRESS);
        Robolectric.buildService(XbtService.class).create();
        // Each step waits for the one before. The terminal's connect frame goes out only once the
        // link is authorized, and the interface is set only once HemsConfig reports the ECR
        // connection.
        await(() -> XbtService.getState() == XbtService.STATE_AUTHORIZED);
        // the terminal asks to be connected as the ECR (IP 0.0.0.0, destination 1)
        box.send((byte) 2, FirstDataTerminal.frame(0xE7, 1, 6, new byte[] {0x21, 0x54, 7, 1, 0, 0, 0, 0, 0, 0}));
        await(HemsConfig::hasEcrConnection);
        // Each callback reduces its request to one line, so an approved sale becomes "result 00 Y"
        // and tests can compare seen with plain lists.
        FirstDataParser.setTransactionInterface(new FirstDataTransactionInterface() {
            public void indicationRequest(EcrIndicationRequest r) { seen.add("indication " + r.getMessageByCode()); }
            public void dialogRequest(EcrDialogRequest r) { seen.add("dialog"); }
            public void authorizationResult(EcrAuthorizationResultRequest r) { seen.add("result " + r.ResponseCode() + " " + r.Approve()); }
            public void resultCommand(EcrExtendedAuthorizationResultRequest r) { seen.add("extended"); }
            public void brakeRequest(EcrBrakeRequest r) { seen.add("brake " + r.getMessageByCode()); }
            public void connectionLost() { seen.add("lost"); }
        });
    }

    @After
    public void disconnect() throws Exception {
        FirstDataParser.removeTransationInterface();
        // The long timeout is put back before the timer stops, so the 300 ms wait set by
        // silentTerminalTimesOutAndDropsItsLink is not left for the next test.
        FirstDataParser.prolongResponseTimer(TerminalResponseTimer.TIMEOUT_LONG);
        FirstDataParser.stopResponseTimer();
        FirstDataCommandManager.stopEcrPing();
        HemsConfig.ECR_DEST_IND = 0;
        // The thread is taken before the disconnect and joined after the box stops, so it has
        // ended before the next test's connect builds a new link.
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        link.join();
    }

    @Test
    public void saleResultApprovedOrDeclinedEndsTheOperationAndIsAnswered() throws Exception {
        // The sale is answered with a PUR10. message and leaves an operation in progress until its
        // result arrives.
        FirstDataCommandManager.startTransaction("000000000566", false, true);
        await(() -> answered("PUR10."));
        assertTrue(HemsConfig.OPERATION_IN_PROGRESS);

        // An approved result must reach the interface, be acknowledged with PUR13. and clear
        // OPERATION_IN_PROGRESS.
        box.send((byte) 2, ecr(result("00", "Y")));
        await(() -> answered("PUR13."));
        assertEquals(List.of("result 00 Y"), seen);
        assertFalse(HemsConfig.OPERATION_IN_PROGRESS);

        // The second sale's declined result is checked only through the callback; seen then holds
        // two entries.
        FirstDataCommandManager.startTransaction("000000000566", false, true);
        box.send((byte) 2, ecr(result("05", "N")));
        await(() -> seen.size() == 2);
        assertEquals("result 05 N", seen.get(1));

        // a void of a receipt the terminal does not know: the brake request
        FirstDataCommandManager.startVoid("4", true);
        box.send((byte) 2, ecr("VOI16.014"));
        await(() -> answered("VOI17.") && seen.size() == 3);
        assertEquals("brake Bad receipt number", seen.get(2));
        assertFalse(HemsConfig.OPERATION_IN_PROGRESS);
    }

    @Test
    public void extendedResultGivesEachDccConfirmationTextItsOwnField() throws Exception {
        List<String> texts = new CopyOnWriteArrayList<>();
        // Replaces the interface set in connect with one that only collects the three DCC texts.
        FirstDataParser.setTransactionInterface(new FirstDataTransactionInterface() {
            public void indicationRequest(EcrIndicationRequest r) { }
            public void dialogRequest(EcrDialogRequest r) { }
            public void authorizationResult(EcrAuthorizationResultRequest r) { }
            public void resultCommand(EcrExtendedAuthorizationResultRequest r) {
                texts.addAll(List.of(r.DCCConfirmationText2(), r.DCCConfirmationText3(), r.DCCConfirmationText4()));
            }
            public void brakeRequest(EcrBrakeRequest r) { }
            public void connectionLost() { }
        });
        // 29 empty fields, with a response code at index 0 and texts at indices 24 to 26. The
        // texts must come out in that order, each from its own field.
        String[] f = new String[29];
        Arrays.fill(f, "");
        f[0] = "000";
        f[24] = "TEXT 2";
        f[25] = "TEXT 3";
        f[26] = "TEXT 4";
        box.send((byte) 2, ecr("PUR20." + String.join("\u001c", f)));
        await(() -> !texts.isEmpty());
        assertEquals(List.of("TEXT 2", "TEXT 3", "TEXT 4"), texts);
    }

    @Test
    public void silentTerminalTimesOutAndDropsItsLink() throws Exception {
        // No frame follows, so the timer runs out and the parser reports "lost" and drops the ECR
        // link.
        FirstDataParser.prolongResponseTimer(300); // what an answer does, with a short wait
        await(() -> seen.contains("lost"));
        assertFalse(HemsConfig.hasEcrConnection());
    }

    @Test
    public void malformedFramesAreDropped() throws Exception {
        // Five broken frames go first and the good one last. seen ends up holding only the good
        // frame's entry, so none of the broken ones reached the interface.
        byte[] good = ecr(result("00", "Y"));
        byte[] badLrc = good.clone();
        // Flips the lowest bit of the last byte.
        badLrc[badLrc.length - 1] ^= 1;
        byte[] tooLong = good.clone();
        tooLong[2] += 3; // a length past the frame's end
        // The last byte is XORed with 1 ^ 3 = 2, the bits that turn 1 into 3, so that this frame
        // is refused for its socket byte and not for its last byte.
        byte[] otherSocket = good.clone();
        otherSocket[3] = 3;
        otherSocket[otherSocket.length - 1] ^= 1 ^ 3;
        // ecr("PUR12x00") has no dot after the type, and {0xE3, 0} is a frame cut to two bytes.
        for (byte[] f : List.of(badLrc, tooLong, otherSocket, ecr("PUR12x00"), new byte[] {(byte) 0xE3, 0})) {
            box.send((byte) 2, f);
        }
        box.send((byte) 2, good);
        await(() -> !seen.isEmpty());
        assertEquals(List.of("result 00 Y"), seen);
    }

    @Test
    public void zeroFareSaleSendsTheTerminalNothing() throws Exception {
        XBTConfig.IS_PENDING = false;
        long receipt = XBTConfig.ECR_RECEIPT_NUM;
        // A zero fare must not start a sale. After a second, no PUR10. has gone to the terminal,
        // IS_PENDING is still false and ECR_RECEIPT_NUM is unchanged.
        Robolectric.buildActivity(FirstDataTransactionActivity.class, new Intent().putExtra("fare", 0.0)).setup();
        long until = System.currentTimeMillis() + 1000;
        // await serves here as a one-second wait that keeps idling the main looper.
        await(() -> System.currentTimeMillis() > until);
        assertFalse(answered("PUR10."));
        assertFalse(XBTConfig.IS_PENDING);
        assertEquals(receipt, XBTConfig.ECR_RECEIPT_NUM);
    }

    // ---- the terminal's frames ----

    /** An authorization result (type 12): DF1 the response code, DF20 approved or not, DF21 flags. */
    private static String result(String code, String approve) {
        String[] f = new String[30];
        Arrays.fill(f, "");
        f[0] = code;
        f[2] = "0000000001";
        f[3] = "000000000566";
        f[5] = "411111******1111";
        f[19] = approve;
        f[20] = "\u0080\u0080\u0080";
        f[29] = "20240101120000";
        return "PUR12." + String.join("\u001c", f);
    }

    /** An ECR message on the ECR socket (01 00): its 2-byte length, then the message. */
    private static byte[] ecr(String message) {
        byte[] m = message.getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[m.length + 2];
        // Big-endian length: the 93-character result above gives 0x00, then 0x5D.
        data[0] = (byte) (m.length >> 8);
        data[1] = (byte) m.length;
        System.arraycopy(m, 0, data, 2, m.length);
        return FirstDataTerminal.frame(0xE3, 1, 0, data);
    }

    /** Whether the phone sent the terminal an ECR message starting so. */
    private boolean answered(String start) {
        // Only port-2 frames count, and the message text is read from byte 7 on.
        for (BluetoothCommand c : box.received()) {
            if (c.port == 2 && c.data.length > 7 && new String(c.data, 7, c.data.length - 7, StandardCharsets.ISO_8859_1).startsWith(start)) return true;
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a looper idle plus a 10 ms sleep, about 5 s. The final assert then
        // fails the test if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
