package lorbetro.dev.ecr.utils;

/**
 * Numbers for ECR command data (CBDF): the number tag 0x0C, the count of the bytes that follow,
 * then the digits as packed BCD, two per byte, most significant first. 0 has no digit bytes and
 * gives 0C 00, 1 gives 0C 01 01 (as the raw frames in EcrCommandMaker carry them), 1234 gives
 * 0C 02 12 34.
 */
public class DataConverter {

    private static final byte NUMBER_TAG = 0x0C;


    public static byte[] intToCBDF(int value){
        // Only zero or positive values give valid digits; a minus sign would be packed as if it
        // were a digit.
        return digitsToCBDF(value == 0 ? "" : String.valueOf(value));
    }


    /**
     * Amounts and prices go in hundredths, so 12.34 gives 0C 02 12 34 and 100 gives 0C 03 01 00 00.
     */
    public static byte[] doubleToCBDF(double value){
        // Rounding absorbs binary fraction errors: 19.99 * 100 is 1998.9999999999998 as a double
        // and gives 1999 here.
        long hundredths = Math.round(value * 100);
        return digitsToCBDF(hundredths == 0 ? "" : String.valueOf(hundredths));
    }


    private static byte[] digitsToCBDF(String digits){

        // An odd count gets a leading 0 digit to fill the first byte.
        if (digits.length() % 2 != 0) digits = "0" + digits;

        // Two leading bytes plus one per digit pair, so "1234" gives 4 bytes.
        byte[] res = new byte[2 + digits.length() / 2];

        res[0] = NUMBER_TAG;
        res[1] = (byte)(digits.length() / 2);

        for (int i = 0; i < digits.length() / 2; i++) {
            // The first digit of each pair goes into the high nibble: "12" gives 0x12.
            res[2 + i] = (byte)(((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }

        return res;
    }

}
