/*
 * Builds an outgoing command frame from a text message. The message is encrypted through the
 * DESedeEncryption singleton, and the ciphertext is wrapped by Header. Header writes six bytes,
 * 0xbb then 0xaa followed by the total frame length as four little-endian bytes, and then copies
 * the ciphertext after them.
 */
package belmeria.auth.network;

import belmeria.utils.DESedeEncryption;

public class AuthCommand {

    /**
     * The returned array is the whole frame, header included. Its length is 6 plus the ciphertext
     * length.
     */
    public static byte[] makeSndCommand(String m) {
        Header h = new Header();
        h.setExtension(new TextExtension(m));
        return h.getBytes();

    }


    private static class TextExtension {
        private final byte[] data;

        private TextExtension(String m) {
            DESedeEncryption de = DESedeEncryption.getInstance();
            data = de.encrypt(m);
        }

        private int sizeOf() {
            return data.length;
        }

        public int getBytes(byte[] arr, int pos) {
            System.arraycopy(data, 0, arr, pos, data.length);
            pos += data.length;
            return pos;
        }

    }


    private static class Header {
        private final int header = 0xaabb;
        private int length;
        private TextExtension ext;

        public Header setExtension(TextExtension ext) {
            this.ext = ext;
            return this;
        }

        /**
         * Recomputes from scratch on each call, so repeated getBytes calls do not accumulate
         * length. It requires setExtension to have been called first.
         */
        private int getLength() {

            length = 6;
            int add = ext.sizeOf();
            length += add;
            return length;
        }

        private byte[] getBytes() {

            length = getLength();
            byte[] arr = new byte[length];
            int pos = 0;
            arr[pos] = (byte) 0xbb;
            pos++;
            arr[pos] = (byte) 0xaa;
            pos++;
            // Each step shifts out one byte, least significant first. For example, a 20-byte
            // ciphertext gives a length of 26, written as 1A 00 00 00.
            arr[pos] = (byte) (length & 0xff);
            pos++;
            arr[pos] = (byte) ((length & 0xff00) >> 8);
            pos++;
            arr[pos] = (byte) ((length & 0xff0000) >> 16);
            pos++;
            arr[pos] = (byte) ((length & 0xff000000) >> 24);
            pos++;

            // The array was sized to exactly header plus ciphertext, so the position returned here
            // is not needed.
            ext.getBytes(arr, pos);

            return arr;

        }

    }

}
