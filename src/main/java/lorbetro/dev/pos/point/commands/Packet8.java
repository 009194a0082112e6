/*
 * Builds an outgoing packet with id '8' and one caller-set field.
 */
package lorbetro.dev.pos.point.commands;

public class Packet8 extends Command {

    public byte[] packetNr = {'8'};
    public byte[] df1;

    public Packet8() {
    }

    @Override
    public void setParameter(int dataField, byte[] data) {}

    /**
     * Frame: STX (2), '8', FS (28), df1, ETX (3), two check bytes, so the result is df1.length + 6
     * bytes; df1 must be set and at most 194 bytes to fit the buffer.
     */
    public byte[] getBytes() {

        byte[] buf = new byte[200];
        int i = 0;
        int j = 0;

        buf[j++] = 2;

        for (i = 0; i < packetNr.length; i++) {
            buf[j++] = packetNr[i];
        }

        buf[j++] = 28;

        for (i = 0; i < df1.length; i++) {
            buf[j++] = df1[i];
        }

        buf[j++] = 3;

        byte[] crc = calcCrc(buf, j);
        for (i = 0; i < crc.length; i++) {
            buf[j++] = crc[i];
        }

        byte[] packet = new byte[j];
        System.arraycopy(buf, 0, packet, 0, j);

        return packet;
    }
}
