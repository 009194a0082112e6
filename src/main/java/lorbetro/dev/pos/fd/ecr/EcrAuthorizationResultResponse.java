/*
 * Builds the fixed reply to an authorization result message: a two-byte big-endian length, the
 * message id bytes, type "13" and a 0x2E byte, with no data fields.
 */
package lorbetro.dev.pos.fd.ecr;

/**
 * message type 13
 *
 */
public class EcrAuthorizationResultResponse extends EcrMessage
{
    private byte[] cmdBytes;
    private byte[] msgId;
    private final byte[] msgType = "13".getBytes();

    public EcrAuthorizationResultResponse(String msgId)
    {
        this.msgId = msgId.getBytes();
    }

    /**
     * There are no data fields, so parameters are ignored.
     */
    @Override
    public void setParameter(int fd, byte[] e)
    {
    }

    @Override
    public byte[] getBytes()
    {
        byte[] prepareBytes = new byte[200];  //TODO: Is 200 is enough for response?
        // Bytes 0-1 are reserved for the length, filled in once the payload size is known.
        int offset = 2; //relative offset
        System.arraycopy(msgId, 0, prepareBytes, offset, msgId.length);
        offset += msgId.length;
        System.arraycopy(msgType, 0, prepareBytes, offset, msgType.length);
        offset += msgType.length;

        prepareBytes[offset] = 0x2E;
        offset += 1;

        // The length excludes its own two bytes; e.g. a 2-byte id gives 2 + 2 + 1 = 5, written as
        // 0x00 0x05, for a 7-byte result.
        int payloadSize = offset - 2;
        byte msb = (byte) ((payloadSize & 0xff00) >> 8);
        byte lsb = (byte) (payloadSize & 0x00ff);
        prepareBytes[0] = msb;
        prepareBytes[1] = lsb;

        // Trims the 200-byte work buffer to the bytes actually written.
        cmdBytes = new byte[offset];
        System.arraycopy(prepareBytes, 0, cmdBytes, 0, cmdBytes.length);

        return cmdBytes;
    }
}
