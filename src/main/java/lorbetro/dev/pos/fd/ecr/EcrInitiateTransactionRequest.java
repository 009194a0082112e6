/*
 * Builds a type "10" transaction frame with a two-byte big-endian length prefix. Callers assign
 * the nineteen public dfN arrays and then call getBytes. getBytes copies the id, the type and a
 * 0x2E byte, then each field from df1 to df19 in order. A 0x1C byte follows every field except
 * df19. Because unset fields default to empty arrays and still get their separator, each field
 * keeps its position in the frame whether it is set or not.
 */
package lorbetro.dev.pos.fd.ecr;

public class EcrInitiateTransactionRequest extends EcrMessage {

    private byte[] msgId;
    /**
     * Default-charset bytes, like the id passed to the constructor.
     */
    private final byte[] msgType = "10".getBytes();
    /**
     * Empty by default, so an unused field contributes only its 0x1C separator.
     */
    public byte[] df1 = new byte[0];
    public byte[] df2 = new byte[0];
    public byte[] df3 = new byte[0];
    public byte[] df4 = new byte[0];
    public byte[] df5 = new byte[0];
    public byte[] df6 = new byte[0];
    public byte[] df7 = new byte[0];
    public byte[] df8 = new byte[0];
    public byte[] df9 = new byte[0];
    public byte[] df10 = new byte[0];
    public byte[] df11 = new byte[0];
    public byte[] df12 = new byte[0];
    public byte[] df13 = new byte[0];
    public byte[] df14 = new byte[0];
    public byte[] df15 = new byte[0];
    public byte[] df16 = new byte[0];
    public byte[] df17 = new byte[0];
    public byte[] df18 = new byte[0];
    public byte[] df19 = new byte[0];


    public EcrInitiateTransactionRequest(String id) {
        msgId = id.getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Fixed 200-byte work area. The first two bytes are reserved for the length, so the id,
        // type and fields together may hold at most 198 bytes. Beyond that,
        // ArrayIndexOutOfBoundsException is thrown.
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
        // Marks the end of the id and type header, before the data fields.
        w[w_pnt++] = (byte) 0x2e;

        msg = df1;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        // Field separator, repeated after each field up to df18.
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

        w[w_pnt++] = (byte) 0x1c;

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

        msg = df8;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df9;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df10;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df11;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df12;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df13;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df14;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df15;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df16;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df17;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        msg = df18;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }
        w[w_pnt++] = (byte) 0x1c;

        // The last field has no trailing separator, so the frame ends directly after its bytes.
        msg = df19;
        len = msg.length;
        for (int i = 0; i < len; i++) {
            w[w_pnt++] = msg[i];
        }

        // Counts the bytes after the prefix: high byte first, then low byte. For example, id "01"
        // with every field empty gives 2+2+1+18 = 23, so the prefix is 0x00 0x17 and the returned
        // array is 25 bytes long.
        int data_len = w_pnt - 2;
        byte bite = (byte) ((data_len & 0xFF00) >> 8);
        w[0] = bite;
        bite = (byte) (data_len & 0x00FF);
        w[1] = bite;

        // Copies out only the written part of the buffer.
        byte[] aw = new byte[w_pnt];
        System.arraycopy(w, 0, aw, 0, w_pnt);

        return aw;

    }

    @Override
    public void setParameter(int field, byte[] value) {

    }
}
