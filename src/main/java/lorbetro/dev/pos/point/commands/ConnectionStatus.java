/*
 * Builds an outgoing "WA" packet from two caller-set fields into a framed byte array.
 */
package lorbetro.dev.pos.point.commands;

public class ConnectionStatus extends Command {

    public byte[] packetNr = {'W', 'A'};
    public byte[] df1;
    public byte[] df2;

    public ConnectionStatus() {
    }

    @Override
    public void setParameter(int dataField, byte[] data) {}

    /**
     * Frame is STX (2), packet id, FS (28), df1, FS, df2, ETX (3), then two check bytes; df1 and
     * df2 must be set, and to fit the 200-byte buffer with eight framing bytes they may total at
     * most 192.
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

        buf[j++] = 3;

        // j already counts ETX, so ETX is inside the check while STX at index 0 is not.
        byte[] crc = calcCrc(buf, j);
        for (i = 0; i < crc.length; i++) {
            buf[j++] = crc[i];
        }

        byte[] packet = new byte[j];
        System.arraycopy(buf, 0, packet, 0, j);

        return packet;
    }
}
