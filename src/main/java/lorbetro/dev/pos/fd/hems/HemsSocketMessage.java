package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

/**
 * Frame that wraps raw socket data for the ECR. Two socket-number bytes replace the version,
 * revision and id header.
 */
public class HemsSocketMessage {

    private final byte msgType = (byte)0xE3;
    private short length;
    private short socketNum;
    private byte[] msgData;

    public HemsSocketMessage(short socketNum, byte[] data) {
        this.socketNum = socketNum;
        msgData = data;
    }

    public byte[] getBytes() {
        // The header is 5 bytes plus the data, terminator and LRC. 10 data bytes make a 17-byte
        // frame with a length field of 12.
        length = (short)(1 + 4 + msgData.length + 1 + 1);
        byte[] cmd = new byte[length];          // create the command array
        cmd[0] = msgType;                       // add first byte command number
        cmd[1] = (byte)((length - 5 & 0xFF00) >> 8);    // add next byte length high
        cmd[2] = (byte)((length - 5) & 0x00FF);         // add next byte length low
        // add socket number
        cmd[3] = (byte)((socketNum & 0xFF00) >> 8);    // socket number high
        cmd[4] = (byte)(socketNum & 0x00FF);         // socket number low
        // add message data
        System.arraycopy(msgData, 0, cmd, 5, msgData.length);
        int pos = 5 + msgData.length;
        cmd[pos++] = (byte)0xFE;
        cmd[pos] = Utils.calculateLRC(cmd, 3, length -4);
        return cmd;
    }
}
