/*
 * Base for the packet classes: subclasses store incoming fields through setParameter, and the
 * framing subclasses call calcCrc for the two check characters they append.
 */
package lorbetro.dev.pos.point.commands;

public abstract class Command {

    public abstract void setParameter(int dataField, byte[] data);

    /**
     * XORs bytes 1 to length-1 (the first byte is skipped), inverts that bit by bit, then emits
     * the high and low nibbles each ORed with 0x30; e.g. {2, 0x41, 3} gives XOR 0x42, inverted
     * 0xBD, so 0x3B and 0x3D.
     */
    public byte[] calcCrc(byte[] buff, int length) {

        byte[] crc = new byte[2];

        byte bb = 0;
        for (int i = 1; i < length; ++i) {
            bb ^= buff[i];
        }
        byte b = 0;
        byte bm = 1;
        for (int i = 0; i < 8; ++i) {
            if (i == 0)
                bm = 1;
            else
                bm = (byte) (bm * 2);
            if ((bb & bm) == 0) {
                b = (byte) (b + bm);
            }
        }
        crc[0] = (byte) ((((byte) (b >> 4)) & 15) | 0x30);

        crc[1] = (byte) ((b & 15) | 0x30);

        return crc;
    }
}
