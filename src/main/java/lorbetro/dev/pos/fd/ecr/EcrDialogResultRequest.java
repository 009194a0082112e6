/*
 * Builds the outgoing dialog result message: a length prefix, the message id, type "24", a 0x2E
 * byte, then df1 and df2, each followed by a 0x1C byte. Callers fill the public df1 and df2 before
 * calling getBytes. Both default to empty, and setParameter is ignored.
 */
package lorbetro.dev.pos.fd.ecr;

/**
 * message type 24
 *
 */
public class EcrDialogResultRequest extends EcrMessage
{
    private byte[] msgId;
    private final byte[] msgType = "24".getBytes();
    public byte[] df1 = new byte[0];   // TODO: Ask, what data is real here
    /**
     * An empty field still produces its 0x1C byte.
     */
    public byte[] df2 = new byte[0];

    public EcrDialogResultRequest(String msgId)
    {
        this.msgId = msgId.getBytes();
    }


    @Override
    public void setParameter(int fd, byte[] e)
    {
    }

    @Override
    public byte[] getBytes()
    {
        byte[] prepareBytes = new byte[200]; //TODO: Check, is it enough
        // Bytes 0-1 are reserved for the length; everything written must fit in the 200-byte
        // buffer or arraycopy throws.
        int offset = 2; //relative offset
        System.arraycopy(msgId, 0, prepareBytes, offset, msgId.length);
        offset += msgId.length;

        System.arraycopy(msgType, 0, prepareBytes, offset, msgType.length);
        offset += msgType.length;

        prepareBytes[offset] = 0x2E;
        offset += 1;
        //data field

        int dataFieldLen = df1.length;
        System.arraycopy(df1, 0, prepareBytes, offset, dataFieldLen);
        offset += dataFieldLen;

        prepareBytes[offset] = 0x1C;
        offset += 1;
        //data field

        int dataFieldLen2 = df2.length;
        System.arraycopy(df2, 0, prepareBytes, offset, dataFieldLen2);
        offset += dataFieldLen2;

        prepareBytes[offset] = 0x1C;
        offset += 1;

        // Example: id "01" with both fields empty gives 2 + 2 + 1 + 0 + 1 + 0 + 1 = 7, written as
        // 0x00 0x07.
        int payloadSize = offset - 2;
        byte msb = (byte) ((payloadSize & 0xff00) >> 8);
        byte lsb = (byte) (payloadSize & 0x00ff);
        prepareBytes[0] = msb;
        prepareBytes[1] = lsb;

        byte[] cmdBytes = new byte[offset];
        System.arraycopy(prepareBytes, 0, cmdBytes, 0, cmdBytes.length);

        return cmdBytes;
    }
}
