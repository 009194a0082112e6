package lorbetro.utils;

/**
 * The taximeter keeps the letters of the car number prefix (the region code before the number)
 * in one 32-bit parameter, one ASCII character a byte, the first letter in the highest used byte.
 * For example, 0x00004142 is "AB". Zero bytes hold no letter and are skipped.
 */
public class CarNumberPrefixExtracter
{
	public String extractPrefix(int value)
	{
		StringBuilder prefix = new StringBuilder();
		for (int shift = 24; shift >= 0; shift -= 8)
		{
			// The mask keeps one byte even with the sign bit set, so a letter in the top byte is
			// read correctly.
			int c = (value >> shift) & 0xFF;
			if (c != 0)
				prefix.append((char)c);
		}
		return prefix.toString();
	}
}
