/*
 * Encodes one tag-length-value element: a tag byte, a one-byte data length, then the data.
 */
package lorbetro.dev.pos.fd.hems;

public class HemsElement {

    private byte elementNum;
    private byte[] data;

    public HemsElement(byte elementNum, byte[] data) {

        this.elementNum = elementNum;
        this.data = data;
    }

    /**
     * Lengths are signed bytes, so data over 125 bytes makes 2 + length negative, and getBytes
     * then fails allocating its array.
     */
    public byte getLength() {

        return (byte)(2 + data.length);
    }

    public byte[] getBytes() {

        byte len = (byte)(2 + data.length);
        byte[] bin = new byte[len];
        // add element number
        bin[0] = elementNum;
        // add element data length
        bin[1] = (byte)(len - 2);
        // add element data
        System.arraycopy(data, 0, bin, 2, data.length);
        return bin;
    }
}
