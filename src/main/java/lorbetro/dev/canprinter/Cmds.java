/*
 * Byte constants for printer command framing and control; CLEAR_BUFFER is the command code both
 * printer senders pass to BluetoothCommand.makeCommand.
 */
package lorbetro.dev.canprinter;

public class Cmds {

    public static final byte HEADER1 = 0x04;
    public static final byte HEADER2 = 0x30;
    public static final byte FOOTER1 = 0x04;
    public static final byte FOOTER2 = 0x31;
    public static final byte UNBLOCK = 0x55;
    public static final byte BLOCK = 0x42;

    public static final byte CLEAR_BUFFER = 0x03;
}
