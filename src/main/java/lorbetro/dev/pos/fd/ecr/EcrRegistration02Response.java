/*
 * Builds a type "03" frame: a two-byte big-endian length, then the id, "03" and a 0x2E byte. It
 * has no data fields.
 */
package lorbetro.dev.pos.fd.ecr;

public class EcrRegistration02Response extends EcrMessage {

    private byte[] msgId;
    private final byte[] msgType = "03".getBytes();

    public EcrRegistration02Response(String id) {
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

        // For example, id "01" gives 2+2+1 = 5 bytes after the prefix, so the prefix is 0x00 0x05.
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
