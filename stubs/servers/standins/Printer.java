package standins;

import java.io.PrintStream;
import java.nio.charset.Charset;

import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the CAN printer behind the Bluetooth box (a device: plain stand-in), the box's
 * port-3 handler. A print job is one frame of text in the printer's code page (the settings'
 * PRNT_ENC, ISO-8859-13 unless -Dprinter.charset says otherwise), lines ending in CR, with the
 * control pairs 04 30 (start) and 04 31 (end) that lorbetro/dev/canprinter/Cmds names. It prints
 * the text as a block on the given stream and answers the one status byte CANPrinterParser reads:
 * 0 printed, or 10 out of paper while its paper is out (`box paper out`, `box paper in`).
 */
public class Printer implements BlueBox.PortHandler {

    public static final String HELP = "box lines for the printer: paper out | paper in";

    private static final byte OK = 0;
    private static final byte OUT_OF_PAPER = 10;

    private final PrintStream out;
    private final Charset charset = Charset.forName(System.getProperty("printer.charset", "ISO-8859-13"));
    private boolean paper = true;

    public Printer(PrintStream out) {
        this.out = out;
    }

    @Override
    public synchronized byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        if (paper) {
            String text = new String(cmd.data, charset)
                    .replace("\u0004\u0030", "").replace("\u0004\u0031", "").replace('\r', '\n');
            out.println("--- printed\n" + text.strip() + "\n---");
        }
        box.send((byte) 3, new byte[] {paper ? OK : OUT_OF_PAPER});
        return BlueBox.ACK;
    }

    /** A `box paper ...` line, without the word box; returns what to print. */
    public synchronized String command(String line) {
        paper = !line.trim().equals("paper out");
        return "printer: paper " + (paper ? "in" : "out");
    }
}
