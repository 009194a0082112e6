/*
 * Builds the fixed 0xE7 status frame, message id 0x26, with one 0x91 element whose single data
 * byte is 0x01, closed by 0xFE and an LRC byte.
 */
package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

public class HemsStatusResult {

    private final byte msgType = (byte)0xE7;
    private short length;
    private final byte ver = 0x01;
    private final byte rev = 0x06;
    private final byte msgId = 0x26;
    private HemsElement element;

    public HemsStatusResult() {

        // Element
        byte[] el = new byte[1];
        el[0] = 0x01;
        element = new HemsElement((byte)0x91, el);
    }

    public byte[] getBytes() {
        // With the 3-byte element the frame is 11 bytes: the length field holds 6, the 0xFE marker
        // sits at index 9 and the LRC at 10.
        length = (short)(1 + 5 + element.getLength() + 1 + 1);
        byte[] cmd = new byte[length];          // create the command array
        cmd[0] = msgType;                       // add first byte command number
        cmd[1] = (byte)((length - 5 & 0xFF00) >> 8);    // add next byte length high
        cmd[2] = (byte)((length - 5) & 0x00FF);         // add next byte length low
        cmd[3] = ver;
        cmd[4] = rev;
        cmd[5] = msgId;
        System.arraycopy(element.getBytes(), 0, cmd, 6, element.getLength());
        int pos = 6 + element.getLength();
        cmd[pos++] = (byte)0xFE;
        cmd[pos] = Utils.calculateLRC(cmd, 3, length -4);
        return cmd;
    }
}
