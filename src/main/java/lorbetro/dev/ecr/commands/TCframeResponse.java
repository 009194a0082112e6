/*
 * Decodes a reply frame into its sequence, pid, return code and data. decodeData first removes DLE
 * escapes, then checks the minimum length and the checksum, and only then reads the fields. The
 * unescaped frame is read as STX, sequence, pid, two length bytes, return code, data, two checksum
 * bytes, then ETX. Any failure returns null.
 */
package lorbetro.dev.ecr.commands;

import android.util.Log;

import java.util.Arrays;

import lorbetro.utils.Utils;

public class TCframeResponse {

    public byte sequence;

    public byte rc;

    public byte pid = 3;

    public byte[] cmdData;

    public static TCframeResponse decodeData(byte[] data){

        // 1. Uncompres data(clear ECR control sequences)

        byte[] unescaped = new byte[data.length];

        // Set after a DLE byte. The DLE is dropped, and 160 is subtracted from the following byte
        // to undo escapedBody, so 16, 0xA3 becomes 3. A second DLE only sets the flag again, and a
        // trailing DLE yields nothing.
        boolean breakNext = false;

        int unescapedIndex = 0;
        int index = 0;

        while (index < data.length){

            if (data[index] == ControlBytes.ERC_DLE) {
                breakNext = true;
                index++;
                continue;
            }

            if (breakNext) {
                unescaped[unescapedIndex++] = (byte)(data[index] - 160);
                breakNext = false;
            } else {
                unescaped[unescapedIndex++] = data[index];
            }
            index++;
        }

        // Unescaping never lengthens the input, so the buffer sized to data.length is enough. It
        // is trimmed here to the bytes actually written.
        byte[] decoded = Arrays.copyOfRange(unescaped, 0, unescapedIndex);

        Log.d("TC", "decoded data: " + Utils.binToPrintable(decoded));

        // STX, seq, pid, len(2), rc, crc(2), ETX
        if (decoded.length < 9) {
            Log.e("TC", "FRAME TOO SHORT");
            return null;
        }

        // Check CRC
        if (!checkCrc(decoded)) return null;

        TCframeResponse res = new TCframeResponse();

        res.sequence = decoded[1];
        res.pid = decoded[2];
        res.rc = decoded[5];
        // The data runs from index 6 up to the two checksum bytes and the final byte. The length
        // bytes at indexes 3 and 4 are not read.
        res.cmdData = Arrays.copyOfRange(decoded, 6, decoded.length - 3);

        Log.d("TC", res.toString());

        return res;
    }


    /**
     * crc1 XORs and crc2 sums the bytes from the sequence through the last data byte. crc2 then
     * gets the frame length minus 5, the count of bytes from the length field through the first
     * checksum byte. This matches getCrc: a 9-byte frame with no data adds 4.
     */
    private static boolean checkCrc(byte[] commandBody){

        byte crc1 = commandBody[1];
        // Each loop step narrows crc2 back to a byte, but the final addition can go past byte
        // range, so it is cast again before the comparison.
        int crc2 = commandBody[1];

        for (int i = 2; i < commandBody.length-3; i++) {

            crc1 = (byte)(crc1 ^ commandBody[i]);
            crc2 = (byte)(crc2 + commandBody[i]);

        }

        crc2 += (commandBody.length-4-1);

        Log.d("TC", String.format("CRC: %d, %d", crc1, (byte)crc2));

        if (!((crc1 == commandBody[commandBody.length-3]) && ((byte)crc2) == commandBody[commandBody.length-2])) {
            Log.e("TC", "CRC NOT OK");
            return false;

        } else {
            Log.d("TC", "CRC OK");
            return true;

        }

    }

    /**
     * Prints one field per CRLF-separated line, with the data bytes made printable.
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("SEQ = " + sequence);
        sb.append("\r\nPID = " + pid);
        sb.append("\r\nRC = " + rc);
        sb.append("\r\nCMD = " + Utils.binToPrintable(cmdData));

        return sb.toString();
    }
}
