/*
 * Builds fixed cash-register commands and sends each one over the Bluetooth service wrapped by
 * BluetoothCommand.makeCommand with type 6. The framed commands take the next value from the
 * static sequence counter through getSequence, fill a TCframeCommand with a command number and an
 * optional payload, and pass its escaped bytes to XbtService.sendCommand. ACK, NAK and TEST skip
 * the counter and send their bytes as they stand. The counter is static state shared by all of
 * these methods; resetSequence sets it back to zero.
 */
package lorbetro.dev.ecr;

import lorbetro.dev.ecr.commands.ControlBytes;
import lorbetro.dev.ecr.commands.DepartmentSale;
import lorbetro.dev.ecr.commands.TCframeCommand;
import lorbetro.dev.ecr.commands.Tender;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class EcrCommandMaker {


    /**
     * Starts at the static default of 0, so the first getSequence call returns 0 even if
     * resetSequence has not been called.
     */
    private static byte currentSequence;


    public static void resetSequence(){
        currentSequence = 0;
    }

    /**
     * Returns the stored value and then advances it. Zero jumps to 32, and any other value is
     * incremented. After a reset the calls return 0, 32, 33 and so on. The byte wraps from 127 to
     * -128, and once the counter comes back to 0 the following call jumps to 32 again.
     */
    public static byte getSequence(){
        byte seq = currentSequence;

        if (currentSequence == 255) currentSequence = 32;

        if (currentSequence == 0) {
            currentSequence = 32;
        } else {
            currentSequence++;
        }

        return seq;
    }



    /**
     * Command 1 with a fixed 11-byte payload, so the frame length field is 12 (the command byte
     * plus the payload).
     */
    public static void someCommand(){


        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = getSequence();
        cmdFrame.cmdNum = 1;
        cmdFrame.cmdData = new byte[]{12, 0, 12, 1, 1, 12, 1, 1, 12, 1, 1};

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }

    /**
     * Command 2 with no payload, so TCframeCommand writes a length of 1 that covers only the
     * command byte.
     */
    public static void fiscalOff(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 2;

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }

    public static void printComment(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 3;

        // Eight bytes: the 0x0b byte followed by the seven bytes of the text.
        cmdFrame.cmdData = new byte[8];

        cmdFrame.cmdData[0] = 0x0b;

        // The copy length is fixed at 7. A source shorter than 7 bytes in the default charset
        // throws IndexOutOfBoundsException, and any bytes after the seventh are left out.
        System.arraycopy("TEST123".getBytes(), 0, cmdFrame.cmdData, 1, 7);

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }


    /**
     * Command 4 with a DepartmentSale payload. The quantity 2.0 is cast to the int 2 when it is
     * encoded.
     */
    public static void departmentSale(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 4;

        DepartmentSale departmentSale = new DepartmentSale();

        departmentSale.departmentNumber = 1;
        departmentSale.itemName = "VODKA 0.7L";
        departmentSale.quantity = 2;
        departmentSale.price = 6.99;

        cmdFrame.cmdData = departmentSale.getBytes();

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }


    /**
     * Command 9 with no payload.
     */
    public static void subtotal(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 9;

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }


    /**
     * Command 10. The amount is nonzero, so Tender encodes 100 through doubleToCBDF and does not
     * use its zero-amount byte pair.
     */
    public static void tender(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 10;

        Tender tender = new Tender();

        tender.tenderNum = 1;
        tender.amount = 100;

        cmdFrame.cmdData = tender.getBytes();

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }


    /**
     * Command 14 with no payload.
     */
    public static void completeTransaction(){

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 14;

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));

    }


    /**
     * Sends a prebuilt frame that begins with STX and ends with ETX. It skips TCframeCommand, so
     * no sequence is taken and no checksum is computed.
     */
    public static void TEST(){

        XbtService.sendCommand(
                BluetoothCommand.makeCommand(
                        (byte)6,
                        new byte[]{0x02, 0x00, 0x10, (byte)0xA3, 0x0C, 0x00, 0x01, 0x0C, 0x00, 0x0C, 0x01, 0x01, 0x0C, 0x01, 0x01, 0x0C, 0x01, 0x01, 0x0E, 0x55, 0x03}
                ));

    }


    /**
     * A single unframed ACK byte. EcrParser treats an incoming one-byte message equal to this
     * value as an acknowledgement.
     */
    public static void sendAck(){

        XbtService.sendCommand(
                BluetoothCommand.makeCommand(
                        (byte)6,
                        new byte[]{ControlBytes.ERC_ACK}
                ));

    }


    /**
     * A single unframed NAK byte, sent by EcrParser when a reply fails to decode.
     */
    public static void sendNak(){

        XbtService.sendCommand(
                BluetoothCommand.makeCommand(
                        (byte)6,
                        new byte[]{ControlBytes.ERC_NAK}
                ));

    }


    /**
     * Command 101 with no payload.
     */
    public static void clearError() {

        final byte seq = getSequence();

        TCframeCommand cmdFrame = new TCframeCommand();

        cmdFrame.sequence = seq;
        cmdFrame.cmdNum = 101;

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte)6, cmdFrame.getBytes()));
    }
}
