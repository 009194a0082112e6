package lorbetro.xbt;

import lorbetro.utils.DataUtils;
import lorbetro.utils.Utils;

/**
 * One frame of the link to the box: the port of the device it is for (1 controller, 2 POS
 * terminal, 3 CAN printer, 4 taximeter, 5 test, 6 ECR, 99 ACK/NAK), a packet number and the data.
 * On the wire it is STX, the data length (2 bytes, big-endian), port, packet number, data and an
 * LRC (the XOR of every byte from the length to the last data byte).
 */
public class BluetoothCommand {

    static final byte STX = 0x02;
    /** STX, two length bytes, port, packet number and LRC around the data. */
    static final int FRAME_OVERHEAD = 6;

    // The box answers every frame on port 99 with the same packet number.
    private static byte lastPackNum = 0;

    public byte port;
    public byte packNum;
    public byte[] data;

    private BluetoothCommand(byte port, byte packNum, byte[] data) {
        this.port = port;
        this.packNum = packNum;
        this.data = data;
    }

    /**
     * Synchronized, so two threads never take the same packet number.
     */
    public static synchronized BluetoothCommand makeCommand(byte port, byte[] data) {
        lastPackNum++;
        return new BluetoothCommand(port, lastPackNum, data);
    }

    /**
     * Reads one whole frame; a frame without STX, of another length or with a wrong LRC gives null.
     */
    public static BluetoothCommand fromBytes(byte[] frame) {
        // Six bytes is the smallest frame: one with no data.
        if (frame.length < FRAME_OVERHEAD || frame[0] != STX) {
            return null;
        }
        int len = Utils.bytes2ToInt(frame[1], frame[2]);
        // The array must be exactly one frame; trailing bytes also give null.
        if (frame.length != len + FRAME_OVERHEAD) {
            return null;
        }
        // The same LRC range as getBytes(), so frames built here pass this check.
        if (Utils.calculateLRC(frame, 1, len + 3) != frame[frame.length - 1]) {
            return null;
        }
        byte[] data = new byte[len];
        // Data starts after STX, the two length bytes, port and packet number.
        System.arraycopy(frame, 5, data, 0, len);
        return new BluetoothCommand(frame[3], frame[4], data);
    }

    public byte[] getBytes() {
        // Three data bytes give a frame of 9 bytes with length bytes 00 03.
        byte[] frame = new byte[data.length + FRAME_OVERHEAD];
        frame[0] = STX;
        // Only the low 16 bits of the length fit, so data must be at most 65535 bytes.
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        frame[3] = port;
        frame[4] = packNum;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = Utils.calculateLRC(frame, 1, data.length + 3);
        return frame;
    }

    @Override
    public String toString() {
        return "PORT=" + (port & 0xFF) + " PACK=" + (packNum & 0xFF) + " [" + data.length + "] "
                + DataUtils.binToHexString(data);
    }

    /**
     * The short form the UI shows: port and the data as text, other bytes in hex.
     */
    public String toStringLog() {
        return (port & 0xFF) + ": " + DataUtils.binToPrintable(data);
    }
}
