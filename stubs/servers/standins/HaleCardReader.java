package standins;

import java.nio.charset.StandardCharsets;

import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the Hale card reader behind the Bluetooth box (a device: plain stand-in), the box's
 * port-2 device with POS_TYPE 4. As HaleCardReaderParser reads it, the reader sends the track of
 * a card swiped through it as text, one frame: `box pos card <track>`, e.g. `box pos card
 * 6001000000000101=2512`. The app sends the reader nothing.
 */
public class HaleCardReader implements BlueBox.Device {

    public static final String HELP = "box pos lines for the Hale card reader: card <track>";

    private final BlueBox box;

    public HaleCardReader(BlueBox box) {
        this.box = box;
    }

    @Override
    public byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        return BlueBox.ACK;
    }

    /** A `box pos ...` line, without `box pos`; returns what to print. */
    @Override
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (!w[0].equals("card") || w.length != 2) return HELP;
        box.send((byte) 2, w[1].getBytes(StandardCharsets.US_ASCII));
        return "hale card reader: card " + w[1] + " swiped";
    }
}
