/*
 * Builds an outgoing "FA" packet from three caller-set fields.
 */
package lorbetro.dev.pos.point.commands;

public class PacketFA extends Command {

    public byte[] packetNr = {'F', 'A'};
    public byte[] df1;
    public byte[] df2;
    public byte[] df3;

    public PacketFA() {
    }

    @Override
    public void setParameter(int dataField, byte[] data) {
    }

    /**
     * Frame: STX (2), 'F', 'A', an FS (28) before each of df1, df2 and df3, ETX (3) and two check
     * bytes; all three must be set, and with nine framing bytes the packet must fit 200, so the
     * fields total at most 191.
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

        buf[j++] = 28;

        for (i = 0; i < df2.length; i++) {
            buf[j++] = df2[i];
        }

        buf[j++] = 28;

        for (i = 0; i < df3.length; i++) {
            buf[j++] = df3[i];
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
