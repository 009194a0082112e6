/*
 * Builds the frame that reports a connection state for one destination index: a 0xE7 frame with
 * version, revision and message id 0x22. It carries two tagged elements, 0x54 with the index and
 * 0x55 with state, index and reason, then an 0xFE marker and an LRC byte. ServerConnection sends
 * it with the state constants below.
 */
package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

public class HemsConnectResult {

    public static final byte STATE_UNDEFINED = 0x00;
    public static final byte STATE_CONNECTED = 0x01;
    public static final byte STATE_NO_CONNECTION = 0x02;
    public static final byte STATE_DISCONNECTED_REQUEST = 0x03;
    public static final byte STATE_DISCONNECTED_HOST = 0x04;

    private final byte msgType = (byte)0xE7;
    private short length;
    private final byte ver = 0x01;
    private final byte rev = 0x06;
    private final byte msgId = 0x22;
    private HemsElement[] elements = new HemsElement[2];

    public HemsConnectResult(byte destInd, byte reason, byte connectState) {
        // Element 0
        byte[] el0 = new byte[1];
        el0[0] = destInd;
        elements[0] = new HemsElement((byte)0x54, el0);
        // Element 1
        byte[] el1 = new byte[3];
        el1[0] = connectState;
        el1[1] = destInd;
        el1[2] = reason;
        elements[1] = new HemsElement((byte)0x55, el1);
    }

    public byte[] getBytes() {
        // The six header bytes are type, two length bytes, ver, rev and id. With 3 + 5 element
        // bytes the total is 16, and the length field holds 16 - 5 = 11, counting ver through the
        // last element.
        length = (short) (1 + 5 + elements[0].getLength() + elements[1].getLength() + 1 + 1);
        byte[] cmd = new byte[length];          // create the command array
        cmd[0] = msgType;                       // add first byte command number
        cmd[1] = (byte)((length - 5 & 0xFF00) >> 8);    // add next byte length high
        cmd[2] = (byte)((length - 5) & 0x00FF);         // add next byte length low
        cmd[3] = ver;
        cmd[4] = rev;
        cmd[5] = msgId;
        int i = 6;
        for(int j=0; j<elements.length; j++) {
            System.arraycopy(elements[j].getBytes(), 0, cmd, i, elements[j].getLength());
            i += elements[j].getLength();
        }
        cmd[i++] = (byte)0xFE;
        // The LRC fills the final byte, index 15 here, right after the 0xFE marker at index 14.
        cmd[i] = Utils.calculateLRC(cmd, 3, length -4);
        return cmd;
    }
}
