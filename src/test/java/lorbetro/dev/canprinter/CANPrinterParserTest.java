/*
 * Feeds CANPrinterParser one-byte status frames from the box's port 3 and logs which receiver
 * callbacks each frame triggers, as strings in `events`. The receiver is installed through a
 * static setter, and `XBTConfig.BT_TYPE` is a global, so the After method undoes both. A FULL box
 * turns status 0 into completion and 10 or 99 into an error with its message. A LIGHT box reports
 * code 13 as completion, where FULL only ends printing.
 */
package lorbetro.dev.canprinter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.interfaces.PrintingStateReceiver;
import lorbetro.xbt.BluetoothCommand;

/** The printer's status byte (the box's port 3) as the printing screen hears of it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CANPrinterParserTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Captured when the test object is built, before the test overwrites the global, so the After
     * step can put it back.
     */
    private final String boxType = XBTConfig.BT_TYPE;

    @After
    public void removeListener() {
        // The receiver is held statically; without removing it, frames parsed by later tests would
        // still land in this test's list.
        CANPrinterParser.removePrintingStateInterafce();
        XBTConfig.BT_TYPE = boxType;
    }

    @Test
    public void statusBytesBecomeCompletionOrTheirErrors() {
        CANPrinterParser.setPrintingStateInterface(new PrintingStateReceiver() {
            public void printError(int code, int idRes) {
                // The resource id is resolved to its text, so the expected list checks the message
                // the user would see, e.g. "10 Printer is out of paper".
                events.add(code + " " + RuntimeEnvironment.getApplication().getString(idRes));
            }
            public void printError(String message) { events.add(message); }
            public void printCompleted() { events.add("printed"); }
            public void finishPrinting() { events.add("end"); }
        });
        XBTConfig.BT_TYPE = "FULL";
        // Each code is sent alone, so the log reads in code order: 0 gives two entries, 10 two, 13
        // only "end", 99 two.
        for (int code : new int[] {0, 10, 13, 99}) status(code);
        assertEquals(List.of("printed", "end", "10 Printer is out of paper", "end", "end",
                "99 Unknown printer error", "end"), events);

        events.clear();
        XBTConfig.BT_TYPE = "LIGHT";
        status(13);
        assertEquals(List.of("printed", "end"), events);
    }

    private static void status(int code) {
        // The int is narrowed to a byte; the codes used all fit, while anything above 127 would
        // arrive negative.
        CANPrinterParser.parseCommand(BluetoothCommand.makeCommand((byte) 3, new byte[] {(byte) code}));
    }
}
