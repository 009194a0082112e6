/*
 * Builds the binary frame for an outgoing text command: two marker bytes, a four-byte
 * little-endian total length, a four-byte little-endian session id that is always zero, then the
 * text bytes. For example, a 3-byte text gives a length of 13, so the frame begins DD FF 0D 00 00
 * 00 followed by four zero bytes and the 3 text bytes.
 */
package lorbetro.clicktaxi;

import java.util.Locale;

import lorbetro.log.Log;

public class Command {

    public static final String TAG = "ClickTaxi CMD";

    public static byte[] makeSndCommand(String sndString) {

        Header header = new Header();
        header.setExtension(new TextExtension(sndString));

        Log.d(TAG, String.format(Locale.getDefault(), "SND: L=%d, S=%d, l=%d, TEXT=%s",
                header.getLength(), header.sessId, header.extension.sizeOf(), new String(header.extension.data)));

        return header.getBytes();
    }

    private static class Header {

        private final int header;
        private int length;
        private int sessId;
        private TextExtension extension;

        private Header() {
            // getBytes writes this same value low byte first as DD FF rather than reading this
            // field.
            header = 0xFFDD;
        }

        public Header setExtension(TextExtension extension) {
            this.sessId = 0;
            this.extension = extension;
            return this;
        }


        private int getLength() {
            // 10 covers the 2 marker bytes, 4 length bytes and 4 session bytes; the length counts
            // the whole frame, header included.
            this.length = extension.sizeOf() + 10;
            return length;
        }

        private byte[] getBytes() {

            length = getLength();
            byte[] buf = new byte[length];

            int idx = 0;

            //beginning bytes
            buf[idx++] = (byte) 0xDD;
            buf[idx++] = (byte) 0xFF;

            //length
            buf[idx++] = (byte) (0x000000FF & (length));
            buf[idx++] = (byte) ((0x0000FF00 & (length)) >> 8);
            buf[idx++] = (byte) ((0x00FF0000 & (length)) >> 16);
            buf[idx++] = (byte) ((0xFF000000 & (length)) >> 24);

            //session
            buf[idx++] = (byte) (0x000000FF & (sessId));
            buf[idx++] = (byte) ((0x0000FF00 & (sessId)) >> 8);
            buf[idx++] = (byte) ((0x00FF0000 & (sessId)) >> 16);
            buf[idx++] = (byte) ((0xFF000000 & (sessId)) >> 24);

            //extension
            idx = extension.getBytes(buf, idx);

            return buf;
        }
    }

    private static class TextExtension {

        private byte[] data;

        private TextExtension(String text) {
            // getBytes uses the platform default charset, so sizeOf counts encoded bytes, which
            // can exceed the string's character count.
            this.data = text.getBytes();
        }

        /**
         * Copies the text after the header and returns the next free index, which equals the
         * buffer length in getBytes.
         */
        public int getBytes(byte[] buf, int idx) {
            System.arraycopy(data, 0, buf, idx, data.length);
            return idx + data.length;
        }

        private int sizeOf() {
            return data.length;
        }

    }

}
