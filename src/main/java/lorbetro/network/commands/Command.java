/*
 * Wraps a text payload in a binary frame for sending. makeSndCommand puts a TextExtension inside a
 * Header. The header adds up the total size from the payload's byte count, writes the magic number
 * and the length, then has the extension copy its bytes in after the six-byte prefix.
 */
package lorbetro.network.commands;

/*
 Packet layout: 2-byte magic (0xAABB, little-endian), 4-byte little-endian total length
 (header included), then the text payload.
 */

public class Command {
  public static byte[] makeSndCommand(String str) {
    return new Header().setExtension(new TextExtension(str)).getBytes();
  }

  private static class Header {

    private final int header = 0xAABB;

    private TextExtension ext;
    private int length;

    public Header setExtension(TextExtension ext) {
      this.ext = ext;
      return this;
    }

    private int getLength() {
      // For example, a 10-byte payload gives 2 + 4 + 10 = 16, and that 16 is the value written
      // into the length field.
      length = 2 /* Magic number */ + 4 /* message length */ + ext.sizeOf();
      return length;
    }

    private byte[] getBytes() {
      length = getLength();
      byte[] buf = new byte[length];

      // Magic is written low byte first: buf[0] gets 0xBB and buf[1] gets 0xAA.
      buf[0] = (byte) (0xFF & header);
      buf[1] = (byte) (0xFF & header >> 8);

      // 4 byte message length
      {

        buf[2] = (byte) (0xFF & length);
        buf[3] = (byte) ((0xFF00 & length) >> 8);
        buf[4] = (byte) ((0xFF0000 & length) >> 16);
        buf[5] = (byte) ((0xFF000000 & length) >> 24);

      }

      // The payload starts at offset 6, right after the magic and the length, and the buffer was
      // sized to hold it exactly.
      ext.getBytes(buf, 6);

      return buf;
    }
  }

  private static class TextExtension {
    private byte[] data;

    private TextExtension(String x) {
      // String.getBytes() with no argument encodes with the platform default charset, and the
      // frame length counts these bytes, not characters.
      data = x.getBytes();
    }

    private int sizeOf() {
      return data.length;
    }

    public int getBytes(byte[] arr, int offset) {
      System.arraycopy(data, 0, arr, offset, data.length);
      offset += data.length;
      return offset;
    }


  }

}
