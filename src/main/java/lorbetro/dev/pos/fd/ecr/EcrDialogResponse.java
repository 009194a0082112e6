/*
 * Builds the reply to a dialog message: a two-byte big-endian length, the message id, type "23"
 * and a 0x2E byte, with no data fields.
 */
package lorbetro.dev.pos.fd.ecr;

/**
 * message type 23
 *
 */
public class EcrDialogResponse extends EcrMessage
{
    private byte[] msgId;
    private final byte[] msgType = "23".getBytes();

    public EcrDialogResponse(String msgId)
    {
        this.msgId = msgId.getBytes();
    }

    @Override
    public void setParameter(int fd, byte[] e)
    {
        //тут установка параметров не предусмотрена...
        //так что пустой
    }

    @Override
    public byte[] getBytes()
    {
        byte[] prepareBytes = new byte[200];  // TODO: Why 200?
        // Bytes 0-1 wait for the length.
        int offset = 2; //relative offset
        System.arraycopy(msgId, 0, prepareBytes, offset, msgId.length);
        offset += msgId.length;

        System.arraycopy(msgType, 0, prepareBytes, offset, msgType.length);
        offset += msgType.length;

        prepareBytes[offset] = 0x2E;
        offset += 1;

        // Example: a 2-byte id gives 2 + 2 + 1 = 5, sent as 0x00 0x05, for 7 bytes in all; the
        // high byte holds bits 8-15.
        int payloadSize = offset - 2;
        byte msb = (byte) ((payloadSize & 0xff00) >> 8);
        byte lsb = (byte) (payloadSize & 0x00ff);
        prepareBytes[0] = msb;
        prepareBytes[1] = lsb;

        // Returns a trimmed copy of the work buffer.
        byte[] cmdBytes = new byte[offset];
        System.arraycopy(prepareBytes, 0, cmdBytes, 0, cmdBytes.length);

        return cmdBytes;
    }
}
