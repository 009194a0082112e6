/*
 * Builds the reply to a brake message: a two-byte big-endian length, the message id bytes, type
 * "17", then a 0x2E byte; no data fields are sent.
 */
package lorbetro.dev.pos.fd.ecr;

/**
 * message type 17 "Brake response"
 *
 */
public class EcrBrakeResponse extends EcrMessage
{
    private byte[] msgId;
    private final byte[] msgType = "17".getBytes();

    public EcrBrakeResponse(String msgId)
    {
        this.msgId = msgId.getBytes();
    }

    @Override
    public void setParameter(int fd, byte[] e)
    {
        //тут нет DFields вообще
    }

    @Override
    public byte[] getBytes()
    {
        byte[] prepareBytes = new byte[200];  //TODO: Is 200 is enough for response?
        int offset = 2; //relative offset
        // Bytes 0-1 are left for the length until the payload size is known.
        System.arraycopy(msgId, 0, prepareBytes, offset, msgId.length);
        offset += msgId.length;

        System.arraycopy(msgType, 0, prepareBytes, offset, msgType.length);
        offset += msgType.length;

        prepareBytes[offset] = 0x2E;
        offset += 1;

        // Counts everything after the length bytes; e.g. a 2-byte id gives 5, written as 0x00
        // 0x05.
        int payloadSize = offset - 2;
        byte msb = (byte) ((payloadSize & 0xff00) >> 8);
        byte lsb = (byte) (payloadSize & 0x00ff);
        prepareBytes[0] = msb;
        prepareBytes[1] = lsb;

        // Copies out only the written part of the work buffer.
        byte[] cmdBytes = new byte[offset];
        System.arraycopy(prepareBytes, 0, cmdBytes, 0, cmdBytes.length);

        return cmdBytes;
    }
}
