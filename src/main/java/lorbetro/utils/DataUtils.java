/*
 * Converts between byte arrays and uppercase hexadecimal text, and renders bytes as readable text
 * for logs. BIN_LOOKUP holds mnemonic names for ASCII codes 0 through 32, and
 * byteToPrintableMnemonics uses it for any character below '!'.
 */
package lorbetro.utils;

public class DataUtils
{
	public static final String[] BIN_LOOKUP = new String[] 
	{
		"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO",
		"SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS",
		"GS", "RS", "US", " "
	};
	
	public static String binToHexString(byte[] bindata) {
		int len = bindata.length;
		StringBuffer result = new StringBuffer(len * 2);
		int i, h, l;
		// The loop produces two output characters per input byte: an even i gives the high nibble
		// and an odd i gives the low nibble. For example, byte 0x3C gives h=3 and then l=12,
		// producing "3C".
		for (i = 0; i < len * 2; i++) {
			if (i % 2 == 0) {
				h = bindata[i / 2] & 0xFF;
				h = h >> 4;
			} else {
				l = bindata[i / 2] & 0xFF;
				l = l & 0xF;
				h = l;
			}
			// Nibbles 0 to 9 map to digit characters and 10 to 15 map to 'A' to 'F'.
			h = h < 10 ? '0' + h : 'A' + h - 10;
			result.append((char)h);
		}
		return result.toString();
	}

	public static byte[] hexStringToBin(String hexStr, boolean oddLengthMeansLeadingZero) {
		// When the flag allows it, an odd-length string is read as if it had an implicit leading
		// zero. Otherwise it is rejected.
		int oddIncrement = (hexStr.length() % 2 == 1) ? 1 : 0;
		if (oddIncrement > 0 && !oddLengthMeansLeadingZero) {
			throw new IllegalArgumentException("Hex string has odd number of characters " + hexStr);
		}
		int 
			bufLen = hexStr.length() / 2 + oddIncrement,
			i, j, n;
		char ch;
		byte[] binData = new byte[bufLen];
		for (i = 0; i < hexStr.length(); i++) {
			ch = Character.toUpperCase(hexStr.charAt(i));
			if (ch >= '0' && ch <= '9') {
				n = ch - '0';
			} else if (ch >= 'A' && ch <= 'F') {
				n = ch - 'A' + 10;
			} else {
				throw new IllegalArgumentException("Non?hex character in string " + hexStr);
			}
			j = n;
			// Parity decides which characters are high nibbles. With even length, even positions
			// are high. With odd length, the first character sits alone in the low nibble of byte
			// 0. For example, "ABC" gives oddIncrement 1 and bufLen 2, then A goes to the low
			// nibble of byte 0, B to the high nibble of byte 1 and C to its low nibble, giving
			// 0x0A 0xBC.
			if ((oddIncrement == 0 && i % 2 == 0) || (oddIncrement > 0 && i % 2 != 0)) {
				j = j << 4;
			}
			// OR-ing into the zero-initialized array combines the two nibbles of each byte.
			binData[(i + oddIncrement) / 2] |= j;
		}
		return binData;
	}
	
	public static char getHexChar(int value) {
		if (0xA <= value && value <= 0xF) {
			return (char) ('A' + value - 0xA);
		} else if (0 <= value && value <= 9) {
			return (char) ('0' + value);
		} else {
			throw new IllegalArgumentException("Invalid value " + value);
		}
	}
	
	public static String binToPrintable(byte[] bindata, int offset, int len) {
		StringBuilder bld = new StringBuilder();
		for(int i = offset; i < offset + len; i++) {
			byteToPrintable(bld, bindata[i]);
		}
		return bld.toString();
	}
	
	public static String binToPrintable(byte[] bindata) {
		return binToPrintable(bindata, 0, bindata.length);
	}
	
	/**
	 * Prints character if it is ASCII standard printable, otherwise
	 * prints [0xXY] hex
	 * @param bld
	 * @param b
	 */
	public static void byteToPrintable(StringBuilder bld, byte b) {
		char ch = (char) b;
		// Only '!' through '~' (0x21 to 0x7E) are appended as they are. Space, control codes and
		// negative bytes, whose char cast lands above '~', become bracketed hex such as [0x0A] or
		// [0xFF].
		if (ch >= '!' && ch <= '~') {
			bld.append(ch);
		} else {
			bld.append("[");
			bld.append("0x");
			bld.append(String.format("%02X", b));
			bld.append("]");
		}
	}
	
	/**
	* Prints chars below 21h ASCII as mnemonics, chars above 7Eh as [0xXY] hex, rest as usual
	* Useful when processing ASCII with control symbols
	* @param bld
	* @param b
	*/
	public static void byteToPrintableMnemonics(StringBuilder bld, byte b) {
		char ch = (char) b;
		// Codes 0 to 32 index directly into BIN_LOOKUP, so a space prints as "[ ]".
		if (ch < '!') {
			bld.append("[");
			bld.append(DataUtils.BIN_LOOKUP[ch]);
			bld.append("]");
		} else if (ch > '~') {
			bld.append("[");
			bld.append("0x");
			bld.append(String.format("%02X", b));
			bld.append("]");
		} else {
			bld.append(ch);
		}
	}
	
	public static boolean isNumeric(String str)  
	{  
	  // An empty string has no characters and so returns true. Character.isDigit also accepts
	  // non-ASCII Unicode digits.
	  for (char c : str.toCharArray())  
	  {  
	    if (!Character.isDigit(c)) return false;  
	  }  
	  return true;  
	}
}
