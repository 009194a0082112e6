package lv.welronor.ecremv.lib.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;

/**
 * Helpers for the message codec: field bytes in the platform charset (as the parsers read them
 * back), fixed-width splitting, amounts and log formatting.
 */
public class Utils {

    /**
     * Bytes of a fixed-width field. A value that does not give exactly length bytes is refused,
     * so a field never shifts the ones after it.
     */
    public static byte[] exactBytesFromString(String string, int length) throws BadMessagePartException {
        // Length counts bytes in the platform charset, so a non-ASCII character such as "é" takes
        // two in UTF-8.
        byte[] bytes = string.getBytes();
        if (bytes.length != length) {
            throw new BadMessagePartException("field of " + bytes.length + " bytes, " + length + " expected");
        }
        return bytes;
    }

    /**
     * Bytes of a field with an upper limit; a longer value is refused rather than cut.
     */
    public static byte[] maxLimitedByesFromString(String string, int maxLength) throws BadMessagePartException {
        // Same byte count as above, so non-ASCII text reaches the limit sooner than its character
        // count.
        byte[] bytes = string.getBytes();
        if (bytes.length > maxLength) {
            throw new BadMessagePartException("field of " + bytes.length + " bytes, at most " + maxLength + " allowed");
        }
        return bytes;
    }

    /**
     * Amounts travel in minor units, so "000000001250" with the numeric code "978" gives
     * "12.50 EUR". A code that names no known currency is printed as given.
     */
    public static String formatAmount(String amount, String currencyCode) {
        String currencyName = currencyCode;
        for (Currency currency : Currency.getAvailableCurrencies()) {
            // Currencies with no numeric code give -1, formatted "-01", which matches no
            // three-digit code; the loop does not stop, so a later match replaces an earlier one.
            if (String.format("%03d", currency.getNumericCode()).equals(currencyCode)) {
                currencyName = currency.getCurrencyCode();
            }
        }
        // The amount must be a decimal number, or BigDecimal throws; leading zeros drop away, and
        // "5" gives "0.05".
        return new BigDecimal(amount).movePointLeft(2).toPlainString() + " " + currencyName;
    }

    /**
     * Shows a flag byte in hex and as its eight bits, for example 0x81 gives "0x81 [10000001]".
     */
    public static String formatFlagByteForLog(byte flagByte) {
        // The mask keeps negative bytes to eight bits instead of 32.
        String bits = String.format("%8s", Integer.toBinaryString(flagByte & 0xFF)).replace(' ', '0');
        return String.format("0x%02X", flagByte & 0xFF) + " [" + bits + "]";
    }

    /**
     * Cuts the text into pieces of size characters; the last piece holds what is left and may be
     * shorter. An empty text gives an empty list.
     */
    public static List<String> splitEqually(String text, int size) {
        // Ceiling division: 10 characters with size 4 give three parts of 4, 4 and 2. size must be
        // positive; 0 divides by zero.
        List<String> parts = new ArrayList<>((text.length() + size - 1) / size);
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }

    /**
     * Two upper-case hex digits per byte, with no separators.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives 0 to 255, so the byte -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
