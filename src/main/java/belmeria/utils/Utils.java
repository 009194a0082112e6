/*
 * Static helpers for the package: file-name constants used by the logger and track manager,
 * current-time formatting, parsing of "H:M" times and cent-style prices, an ellipsoid distance
 * between two coordinate pairs, hex conversion and version ordering. No method changes shared
 * state; each result depends only on the arguments and, for the time methods, the system clock.
 */
package belmeria.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    /**
     * These are bare names with no directory; XLogger and XTrackManager put their own root path in
     * front of them.
     */
    public final static String SORD_FILE_NAME = "ord.xmain";
    public final static String TAXINFO_FILE_NAME = "taxinfo.xmain";
    public final static String LOG_FILE_NAME = "xmain.log";
    public final static String TRACK_FILE_NAME = "xmaintrack.txt";
    public final static String TEMP_TRACK_FILE_NAME = "xmaintracktemp.txt";

    public final static String RSO_FILE_NAME = "rsorder.xmain";
    public final static String RSO_PASS_FILE_NAME = "rspassengers.xmain";
    public final static String TRIPINFO_FILE_NAME = "tripinfo.xmain";
    public final static String PAYCHECK_NUMBERS_FILE_NAME = "pnumbers.xmain";
    public final static String PAYCHECKS_FILE_NAME = "paychecks.xmain";
    public static final String STAX_BACKUP_FILE_NAME = "stax.xmain";

    public static String getCurrentTime(SimpleDateFormat simpleDateFormat) {
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    /**
     * The fixed-width pattern with the largest unit first makes these strings sort in time order,
     * which XLogger relies on when it deletes the oldest rotated logs.
     */
    public static String getCurrentDateTimeWithNoSeparators() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        return sdf.format(d);
    }

    public static String getCurrentDateTime() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss", Locale.US);
        return sdf.format(d);
    }

    /**
     * Divides by 1000 and then 60, and keeps the minutes modulo 60, so hours are dropped: 125000
     * gives "02 : 05", and 3725000 also gives "02 : 05".
     */
    public static String formatTime(long time) {
        long sec = time / 1000;
        long min = sec / 60;
        sec = sec % 60;
        min = min % 60;

        String secS = sec + "";
        String minS = min + "";
        if (sec < 10)
            secS = "0" + sec;
        if (min < 10)
            minS = "0" + min;

        return minS + " : " + secS;
    }

    /**
     * Returns time1 minus time2 in minutes, e.g. "10:30" and "09:45" give 630 - 585 = 45; a string
     * without ':' makes substring(0, -1) throw StringIndexOutOfBoundsException instead.
     */
    public static int getTimeDif(String time1, String time2) throws NumberFormatException {
        int sh = Integer.parseInt(time1.substring(0, time1.indexOf(':')));
        int sMin = Integer.parseInt(time1.substring(time1.indexOf(':') + 1));
        int fh = Integer.parseInt(time2.substring(0, time2.indexOf(':')));
        int fMin = Integer.parseInt(time2.substring(time2.indexOf(':') + 1));
        return (sh * 60 + sMin) - (fh * 60 + fMin);
    }

    /**
     * Puts a point before the last two characters and pads short input with zeros: "5" gives
     * "0.05", "45" gives "0.45", "1234" gives "12.34"; an empty string comes back unchanged.
     */
    public static String getPriceFromString(String scost) {
        if (scost.length() == 0) return scost;
        if (scost.length() == 1) return "0.0" + scost;
        if (scost.length() == 2) return "0." + scost;
        String hcost = scost.substring(0, scost
                .length() - 2);
        String mcost = scost
                .substring(scost.length() - 2);
        return hcost + "." + mcost;

    }

    /**
     * The factor turns degrees into radians. Every Y term and every half-difference ends up
     * squared, so swapping the two points gives the same result. For identical points halfAngle is
     * 0, ratio becomes 0/0 = NaN, and the cast of NaN to long yields 0.
     */
    public static long calculateDistance(double STARTPOINT_X, double STARTPOINT_Y, double ENDPOINT_X, double ENDPOINT_Y) {
        final double MULTIPLIER_PI = 0.01745329252;
        double startRad = STARTPOINT_X * MULTIPLIER_PI;
        double endRad = MULTIPLIER_PI * ENDPOINT_X;
        double halfSum = (startRad + endRad) / 2.0;
        double halfDiff = (startRad - endRad) / 2.0;
        double halfOtherDiff = (STARTPOINT_Y * -MULTIPLIER_PI - -MULTIPLIER_PI * ENDPOINT_Y) / 2.0;

        double sinHalfDiff = Math.sin(halfDiff);
        double cosHalfOtherDiff = Math.cos(halfOtherDiff);
        double cosHalfSum = Math.cos(halfSum);
        double sinHalfOtherDiff = Math.sin(halfOtherDiff);
        double sinHalfSum = Math.sin(halfSum);
        double cosHalfDiff = Math.cos(halfDiff);

        double FE2_z = sinHalfDiff * sinHalfDiff * cosHalfOtherDiff * cosHalfOtherDiff
                + cosHalfSum * cosHalfSum * sinHalfOtherDiff * sinHalfOtherDiff;
        double FN2_z = cosHalfDiff * cosHalfDiff * cosHalfOtherDiff * cosHalfOtherDiff
                + sinHalfSum * sinHalfSum * sinHalfOtherDiff * sinHalfOtherDiff;

        double halfAngle = Math.atan2(Math.sqrt(FE2_z), Math.sqrt(FN2_z));
        double ratio = Math.sqrt(FE2_z * FN2_z) / halfAngle * 3.0;

        // ellipsoid distance with flattening correction
        return (long) (halfAngle * 2.0 * 6378135.0 * ((ratio - 1.0) / (FN2_z * 2.0) * 0.0033528106647474805 * sinHalfSum * sinHalfSum
                * cosHalfDiff * cosHalfDiff + 1.0 - (ratio + 1.0) / (FE2_z * 2.0) * 0.0033528106647474805 * cosHalfSum * cosHalfSum * sinHalfDiff * sinHalfDiff));
    }

    static char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Masking with 0x0f drops the sign bits of negative bytes: (byte) -1 gives "FF", and 10 gives
     * "0A".
     */
    public static String byteToHex(byte b) {
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }

    /**
     * Takes two characters per byte, high nibble first, so "0AFF" gives {10, -1}; an odd length
     * makes charAt(i + 1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Right-aligns each dot-separated part in a field at least four wide and compares the strings,
     * so "1.10" ("   1  10") ranks above "1.9" ("   1   9"). Longer parts are not cut and shift
     * the alignment, and with equal leading parts the version with fewer parts is smaller.
     */
    public static int compareVersions(String str1, String str2) {
        return normalisedVersion(str1).compareTo(normalisedVersion(str2));
    }

    private static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    private static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Pads only to width two: "7" gives "07", "" gives "00", and longer strings are returned
     * unchanged.
     */
    public static String zeroPad2(String s) {
        if (s.length() == 1) return '0' + s;
        if (s.length() == 0) return "00";
        return s;
    }
}
