/*
 * Builds a type "18" command frame as a byte array with a two-byte length prefix. Callers fill the
 * public dfN arrays directly, then call getBytes. getBytes writes the id, the type and a 0x2E
 * byte, then the seven fields in order with 0x1C bytes between them, and finally the length.
 */
package lorbetro.dev.pos.fd.ecr;

public class EcrInitiateCommandRequest extends EcrMessage {

    private byte[] msgId;
    /**
     * Encoded with the platform default charset, the same one the constructor uses for the id.
     */
    private final byte[] msgType = "18".getBytes();
    /**
     * Fields default to empty arrays, so an unset field adds no bytes but its separator is still
     * written.
     */
    public byte[] df1 = new byte[0];
    public byte[] df2 = new byte[0];
    public byte[] df3 = new byte[0];
    public byte[] df4 = new byte[0];
    public byte[] df5 = new byte[0];
    public byte[] df6 = new byte[0];
    public byte[] df7 = new byte[0];

    public EcrInitiateCommandRequest(String id) {
        msgId = id.getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Scratch buffer, with writing starting at index 2. More than 198 content bytes throw
        // ArrayIndexOutOfBoundsException.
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

        w[w_pnt++] = (byte) 0x1c;

        msg = df2;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        w[w_pnt++] = (byte) 0x1c;

            msg = df3;
            len = msg.length;
            for (int i = 0; i < len; i++) {
                w[w_pnt++] = msg[i];
            }

        w[w_pnt++] = (byte) 0x1c;

        msg = df4;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        msg = df5;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        w[w_pnt++] = (byte) 0x1c;

        msg = df6;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        w[w_pnt++] = (byte) 0x1c;

        msg = df7;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;



        // The length counts the bytes after the prefix and is stored big-endian. For example, id
        // "01" with all fields empty gives 2+2+1 bytes plus six 0x1C bytes, which is 11, so
        // w[0]=0x00 and w[1]=0x0B.
        int data_len = w_pnt - 2;
        byte bite = (byte) ((data_len & 0xFF00) >> 8);
        w[0] = bite;
        bite = (byte) (data_len & 0x00FF);
        w[1] = bite;

        // Trims the result to the bytes actually written.
        byte[] aw = new byte[w_pnt];
        System.arraycopy(w, 0, aw, 0, w_pnt);

        return aw;

    }

    @Override
    public void setParameter(int field, byte[] value) {

    }
}
