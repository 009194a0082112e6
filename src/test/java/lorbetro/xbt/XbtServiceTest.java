/*
 * Checks XbtService end to end against a BlueBox reached through the Robolectric Bluetooth
 * shadows. Each test calls connect first, which writes the static XBTConfig fields, starts the box
 * on the shared MAC and creates the service, which then links up and authorizes. Tests then push
 * frames through the app's command makers and parsers and read the result back from the box's
 * received log, filtered by port. The After hook tears the link down in a fixed order, so that no
 * live link thread carries over into the next test.
 */
package lorbetro.xbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.CANPrinterParser;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.canprinter.interfaces.PrintingStateReceiver;
import lorbetro.dev.controller.ControllerCommandMaker;
import lorbetro.dev.ecr.EcrCommandMaker;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.inpas.InpassCommandManager;
import lorbetro.dev.taximeter.HaleTaximeterDirect;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.test.TestPortCommandMaker;
import lorbetro.dev.test.TestPortParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standins.BlueBox;

/**
 * XbtService over the Bluetooth shadows to the stand-in box: the controller's authorization, the
 * ACK/NAK queue and the frames of every port, each way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XbtServiceTest {

    /**
     * The box listens under this address, and BT_MAC_ADDRESS points the service at it, so both
     * must hold the same value.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Replaced by every call to connect; disconnect uses it, so each test must call connect before
     * anything else.
     */
    private BlueBox box;

    /**
     * The XBTConfig fields are static, so each of them is set again here; otherwise a value from
     * an earlier test would carry over. Equal passwords lead to authorization; unequal ones lead
     * to the wrong-password broadcast.
     */
    private void connect(String boxPassword, String appPassword) throws Exception {
        XBTConfig.BT_MAC_ADDRESS = MAC;
        XBTConfig.BT_TYPE = "FULL";
        XBTConfig.BT_PASSW = appPassword;
        XBTConfig.XTAXIMETER_HASH = "";
        // This terminal number comes back to the box as the port 1 frame "POS=4" during
        // authorization.
        XBTConfig.POS_TERMINAL = 4;
        XBTConfig.PRINTER_ENCODING = "US-ASCII";
        box = new BlueBox(boxPassword);
        box.start(MAC);
        Robolectric.buildService(XbtService.class).create();
    }

    @After
    public void disconnect() throws Exception {
        // The thread is captured before disconnecting so that this same thread can be joined once
        // the box has closed its end.
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        // the link thread reads the end of the stream and reports the loss before the next test
        box.stop();
        link.join();
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about 5 s in all. Each pass idles the main looper so
     * that posted work runs, such as broadcasts and activity finishes. The final assert turns a
     * timeout into a test failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the frames the box got on one port, in the order they arrived.
     */
    private List<BluetoothCommand> received(int port) {
        List<BluetoothCommand> list = new ArrayList<>();
        for (BluetoothCommand cmd : box.received()) {
            if (cmd.port == port) {
                list.add(cmd);
            }
        }
        return list;
    }

    /**
     * Decodes each frame with the default charset and compares it whole, which suits the ASCII
     * text frames of these tests.
     */
    private boolean sent(int port, String text) {
        for (BluetoothCommand cmd : received(port)) {
            if (new String(cmd.data).equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void boxConnectedWithTheRightPasswordIsAuthorized() throws Exception {
        connect("4321", "4321");

        // POS=4 is the frame waited on, and the next line expects PASW=4321 to have reached the
        // box by then as well.
        await(() -> sent(1, "POS=4"));
        assertTrue(sent(1, "PASW=4321"));
        assertEquals(XbtService.STATE_AUTHORIZED, XbtService.getState());
        assertTrue(XBTConfig.isAuthorized);
    }

    @Test
    public void wrongPasswordIsBroadcast() throws Exception {
        connect("4321", "1234");

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        await(() -> broadcasts.stream().anyMatch(i -> XbtService.ACTION_WRONG_PASSWORD.equals(i.getAction())));
        // A rejected password leaves the link connected but not authorized.
        assertEquals(XbtService.STATE_CONNECTED, XbtService.getState());
        assertFalse(XBTConfig.isAuthorized);
    }

    @Test
    public void nakedFrameIsSentAgainBeforeTheNextOne() throws Exception {
        AtomicInteger test = new AtomicInteger();
        connect("4321", "4321");
        // The counter is 0 only for the first port 5 frame, so that frame alone gets NAK and every
        // other frame gets ACK.
        box.setPortHandler((b, cmd) -> cmd.port == 5 && test.getAndIncrement() == 0 ? BlueBox.NAK : BlueBox.ACK);
        await(() -> XbtService.getState() == XbtService.STATE_AUTHORIZED);

        TestPortCommandMaker.TEST();
        // CLA is queued after the test frame, so its position shows whether the resend went out
        // ahead of later frames.
        ControllerCommandMaker.CLEAR_ALL();

        await(() -> sent(1, "CLA"));
        List<BluetoothCommand> tests = received(5);
        assertEquals(2, tests.size());
        // The resent frame must carry exactly the bytes of the refused one.
        assertArrayEquals(tests.get(0).getBytes(), tests.get(1).getBytes());
        List<BluetoothCommand> all = box.received(); // a frame an earlier test left queued may come later
        int cla = 0;
        while (!(all.get(cla).port == 1 && new String(all.get(cla).data).equals("CLA"))) cla++;
        // The resend must come before CLA in the box's log, which shows the queue holds later
        // frames until the NAKed one is acknowledged.
        assertTrue("the frame is sent again before CLA", all.indexOf(tests.get(1)) < cla);
    }

    @Test
    public void framesCrossTheLinkOnEveryPort() throws Exception {
        connect("4321", "4321");
        await(() -> XbtService.getState() == XbtService.STATE_AUTHORIZED);

        // phone to box
        ControllerCommandMaker.SET_SHIFT_ID("7");
        // One command per port: this one arrives on port 2 as the single byte 6, and the lines
        // around it cover ports 1 and 3 to 6.
        InpassCommandManager.ACK();
        PrinterController.print("RECEIPT");
        TaximeterController.writeDriverNumber((short) 7);
        TestPortCommandMaker.TEST();
        EcrCommandMaker.sendAck();
        await(() -> received(6).size() == 1 && received(4).size() == 1); // port 4 goes through the taximeter's own queue
        // Shift id "7" is zero-padded to 20 digits after "CHNR=".
        assertTrue(sent(1, "CHNR=00000000000000000007"));
        assertArrayEquals(new byte[] {6}, received(2).get(0).data);
        assertTrue(sent(3, "RECEIPT"));
        // Port 4 carries exactly the bytes a fresh HaleTaximeterDirect builds for driver 7.
        assertArrayEquals(new HaleTaximeterDirect().writeDriverNumber((short) 7).data, received(4).get(0).data);
        assertEquals(21, received(5).get(0).data.length);

        // box to phone
        List<String> events = new CopyOnWriteArrayList<>();
        // Only printCompleted and the two error callbacks record events; finishPrinting is
        // ignored.
        CANPrinterParser.setPrintingStateInterface(new PrintingStateReceiver() {
            public void printError(int code, int idRes) { events.add("error " + code); }
            public void printError(String message) { events.add(message); }
            public void printCompleted() { events.add("printed"); }
            public void finishPrinting() { }
        });
        TestPortParser.setTestPortInterface(events::add);
        // A single 0 byte on the printer port is reported as "printed".
        box.send((byte) 3, new byte[] {0});
        // The test port hands the text on in bracketed hex form, one "[0x..]" per byte, and events
        // keeps the order of the two sends.
        box.send((byte) 5, "PONG".getBytes());
        await(() -> events.size() == 2);
        assertEquals(List.of("printed", "[0x50][0x4F][0x4E][0x47]"), events);

        // The reader is built with "$validation" false before the track is sent, so it is waiting
        // when the data arrives.
        Intent read = new Intent().putExtra("$validation", false);
        ActivityController<HaleCardReaderActivity> reader =
                Robolectric.buildActivity(HaleCardReaderActivity.class, read).setup();
        box.send((byte) 2, "4000123412341234=2512".getBytes());
        await(() -> reader.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        // Only the part of the port 2 data before '=' comes back as "$track".
        assertEquals("4000123412341234", shadowOf(reader.get()).getResultIntent().getStringExtra("$track"));
    }
}
