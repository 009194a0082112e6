package lorbetro.utils;

import java.io.IOException;

/**
 * Base64 for the data the app sends and receives as text: chat messages, receipt bodies, the logo,
 * icons and templates. The encoded text has no line breaks, so it fits in one field of a command.
 */
public class Base64
{
	public static String encodeBytes(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks in the input are skipped. Malformed input is reported as an IOException, which
	 * the callers catch as a decode error.
	 */
	public static byte[] decode(String s) throws IOException
	{
		// Base64 text is ASCII, so the platform charset gives the same bytes.
		return decode(s.getBytes());
	}

	public static byte[] decode(byte[] source) throws IOException
	{
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The original exception is kept as the cause for the log.
			throw new IOException("Bad Base64 input", e);
		}
	}
}
