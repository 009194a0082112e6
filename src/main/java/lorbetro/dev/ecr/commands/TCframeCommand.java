/*
 * Serializes one command into a framed, escaped byte array. getBytes writes the sequence, pid 3, a
 * two-byte length (low byte first) counting the command byte plus the payload, the command number,
 * the payload, and the two checksum bytes from getCrc. escapedBody then escapes control bytes and
 * wraps the result in STX and ETX. getCrc reads the same fields, so all of them must be set before
 * getBytes is called.
 */
package lorbetro.dev.ecr.commands;

import android.util.Log;

import lorbetro.utils.Utils;

public class TCframeCommand {

    public byte sequence;

    public byte cmdNum;

    public byte[] cmdData;

    public final byte pid = 3;

    public byte[] getBytes(){

        // The frame has seven bytes of overhead. A frame over 1000 bytes, either before escaping
        // or after escaping in escapedBody, throws ArrayIndexOutOfBoundsException.
        byte[] res = new byte[1000];

        int cmdWriteIndex = 0;

        res[cmdWriteIndex++] = sequence;
        res[cmdWriteIndex++] = pid;


        if (cmdData == null || cmdData.length == 0) {

            res[cmdWriteIndex++] = 0x01;
            res[cmdWriteIndex++] = 0x00;

        } else {

            // The length counts the command byte plus the payload, low byte first. An 11-byte
            // payload gives 12, written as 0x0C then 0x00.
            res[cmdWriteIndex++] = (byte)((1+cmdData.length)&0x00ff);
            res[cmdWriteIndex++] = (byte)(((1+cmdData.length)&0xff00)>>8);

        }


        res[cmdWriteIndex++] = cmdNum;

        if (cmdData != null && cmdData.length != 0) {

            for (int i = 0; i < cmdData.length; i++) {

                res[cmdWriteIndex++] = cmdData[i];

            }

        }


        // The checksum covers the unescaped fields, because escaping only happens afterwards in
        // escapedBody.
        byte[] crc = getCrc();

        res[cmdWriteIndex++] = crc[0];
        res[cmdWriteIndex++] = crc[1];

        byte[] resNosp = new byte[cmdWriteIndex];

        System.arraycopy(res, 0, resNosp, 0, resNosp.length);

        return escapedBody(resNosp);

    }


    /**
     * CRC1 XORs the sequence, pid, both length bytes, the command number and every payload byte.
     * CRC2 adds the same bytes and then adds the payload length plus 4. For example, fiscalOff
     * with sequence 32 gives CRC1 = 32^3^1^0^2 = 32 and CRC2 = 32+3+1+0+2+4 = 42.
     */
    public byte[] getCrc(){

        byte[] res = new byte[2];

        byte CRC1 = (byte)(sequence ^ pid);
        byte CRC2 = (byte)(sequence + pid);

        if (cmdData == null || cmdData.length == 0) {

            CRC1 ^= 1;
            CRC1 ^= (byte)0;

            CRC2 = (byte)(CRC2 + 1);
            CRC2 = (byte)(CRC2 + 0);

        } else {

            CRC1 ^= (byte)((1+cmdData.length)&0x00ff);
            CRC1 ^= (byte)(((1+cmdData.length)&0xff00)>>8);

            CRC2 = (byte)(CRC2 + (byte)((1+cmdData.length)&0x00ff));
            CRC2 = (byte)(CRC2 + (byte)(((1+cmdData.length)&0xff00)>>8));

        }


        CRC1 ^= cmdNum;
        CRC2 = (byte)(CRC2 + cmdNum);


        if (cmdData != null && cmdData.length != 0) {

            for (int i = 0; i < cmdData.length; i++) {

                CRC1 ^= cmdData[i];
                CRC2 = (byte)(CRC2 + cmdData[i]);

            }

        }


        res[0] = CRC1;

        // 1 - len pid
        // 2 - len data
        // 1 - len cmdNum
        // 2 - len crc
        // 1 - len sequence
        if (cmdData != null && cmdData.length != 0) {

            // Adds up to the payload length plus 4, the same count that checkCrc derives from the
            // frame length. The empty-payload branch below gives 4.
            int addToCrc2 = 0;

            addToCrc2 += 2;            // len
            addToCrc2 += (1+cmdData.length); // cmdNum + cmdData
            addToCrc2++;               // crc1

            CRC2 += addToCrc2;

        } else {

            int addToCrc2 = 2;         // len
            addToCrc2 += 1;            // cmdNum
            addToCrc2 += 1;            // crc1

            CRC2 += addToCrc2;

        }


        res[1] = CRC2;


        Log.d("TC", String.format("CRC: %d, %d", res[0], res[1]));

        return res;

    }


    /**
     * Puts STX (2) in front and ETX (3) at the end. Each body byte equal to 2, 3, 6, 16 or 21
     * becomes DLE (16) followed by the byte plus 160, so the pid 3 is sent as 16, 0xA3.
     */
    private byte[] escapedBody(byte[] body){

        Log.d("TC", "Escapping command: " + Utils.binToPrintable(body));

        byte[] res = new byte[1000];

        res[0] = 2;

        int cnt = 1;


        for (int i = 0; i < body.length; i++) {

            if ((body[i] == 2) ||
                (body[i] == 3) ||
                (body[i] == 6) ||
                (body[i] == 16) ||
                (body[i] == 21)) {

                res[cnt++] = 16;
                res[cnt++] = (byte)(body[i] + 160);

            } else {

                res[cnt++] = body[i];

            }
        }

        res[cnt++] = 3;

        byte[] res2 = new byte[cnt];

        System.arraycopy(res, 0, res2, 0, res2.length);

        return res2;

    }

}
