/*
 * Builds a type "00" frame with a two-byte length prefix. df1 is private, empty and never
 * assigned, and setParameter does nothing. So the output is always the length, the id, "00" and a
 * 0x2E byte.
 */
package lorbetro.dev.pos.fd.ecr;

public class EcrRegistration00Request extends EcrMessage {

    private byte[] msgId;
    private final byte[] msgType = "00".getBytes();
    private byte[] df1 = new byte[0];

    public EcrRegistration00Request(String id) {
        msgId = id.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] w = new byte[200];

        byte[] msg = msgId;
        int len = msg.length;
        int w_pnt = 2;

        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        msg = msgType;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x2e;

        msg = df1;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        // Big-endian count of the bytes after the prefix. For example, id "01" gives 2+2+1 = 5, so
        // the prefix is 0x00 0x05 and the returned array is 7 bytes long.
        int data_len = w_pnt - 2;
        byte bite = (byte) ((data_len & 0xFF00) >> 8);
        w[0] = bite;
        bite = (byte) (data_len & 0x00FF);
        w[1] = bite;

        byte[] aw = new byte[w_pnt];
        System.arraycopy(w, 0, aw, 0, w_pnt);

        return aw;

    }

    @Override
    public void setParameter(int field, byte[] value) {

    }
}
