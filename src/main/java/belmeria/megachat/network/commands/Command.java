/*
 * Frames text as a byte packet: a six-byte header, then the text's bytes in the platform default
 * charset. The header holds the marker 43707 written low byte first and the total packet length as
 * four little-endian bytes. makeSndCommand attaches a TextExtension to a new Header and asks the
 * Header for its bytes, which sizes the buffer and copies the text in at offset 6.
 */
package belmeria.megachat.network.commands;

public class Command {
	private static class TextExtension{
		private byte data[];
		private TextExtension(String text){
			data = text.getBytes();
		}
		
		private int sizeOf(){
			return data.length;
		}
		
		public int getBytes(byte[] buffer, int offset){
			System.arraycopy(data, 0, buffer, offset, data.length);
			return offset + data.length;
		}
	}
	
	private static class Header{
		private final int header = 43707;	//BBAA
		private int length; 
		private TextExtension ext;
		public Header setExtension(TextExtension ext){
			this.ext = ext;
			return this;
		}

		private int getLength() {
			// The length counts the header as well: text "hi" gives 2 + 6 = 8, so bytes 2 to 5 are
			// 08 00 00 00.
			length = ext.sizeOf() + 6;  
			return length;
		}
		
		private byte[] getBytes(){
			length = getLength();
			byte buffer[] = new byte[length];
			buffer[0] = (byte)(header&0xFF);
			buffer[1] = (byte) ((header&0xFF00)>>8);
			buffer[2] = (byte) (length&0xFF);
			buffer[3] = (byte)((length&0xFF00)>>8);
			buffer[4] = (byte)((length&0xFF0000)>>16);
			buffer[5] = (byte)((length&0xFF000000)>>24);
			ext.getBytes(buffer,6);
			return buffer;
		}
	}
	
	public static byte[] makeSndCommand(String text){
		Header header = new Header();
		header.setExtension(new TextExtension(text));
    	return header.getBytes();
	}
}
