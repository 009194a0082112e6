/*
 * Builds the 0xE7 frame with message id 0x24, laid out like the connect result but with a single
 * 0x55 element. Its payload is fixed: the disconnected-by-request state, then 0x01 and 0x00.
 */
package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

public class HemsDisconnectResult {

    private final byte msgType = (byte)0xE7;
    private short length;
    private final byte ver = 0x01;
    private final byte rev = 0x06;
    private final byte msgId = 0x24;
    private HemsElement element;

    public HemsDisconnectResult(byte endCause) {
        // Element
        byte[] el = new byte[3];
        el[0] = HemsConnectResult.STATE_DISCONNECTED_REQUEST;
        el[1] = 0x01;
        el[2] = 0x00;
        element = new HemsElement((byte)0x55, el);
    }

    public byte[] getBytes() {
        // The 5-byte element gives 13 bytes in all and a length field of 8. The 0xFE marker lands
        // at index 11 and the LRC at 12.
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
