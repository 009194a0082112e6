/*
 * Decodes one taximeter receipt from a byte array into a Paycheck, logging each value as it goes.
 * A single cursor, ptr, moves from the start offset through fixed-width big-endian fields, so the
 * order of reads in parsePaycheck is the byte layout. The FORMAT byte decides how much is read:
 * format 1 stops after the tax status byte, format 2 after the tax flags, and any other value also
 * reads the tax credit id. The two helpers turn 2- and 3-byte groups into non-negative ints.
 */
package lorbetro.dev.taximeter;

import java.util.Locale;

import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.log.Log;

public class PaycheckParser {

    final private static String TAG = "PAYCHECK_PARSER";

    /**
     * RECEIPT_37 and RECEIPT_53 equal the byte counts that parsePaycheck reads for format 1 and
     * format 2 receipts.
     */
    final public static short RECEIPT_59 = 59;
    final public static short RECEIPT_53 = 53;
    final public static short RECEIPT_37 = 37;


    // big-endian 16-bit value, returned unsigned (0..65535)
    private static int toShort(byte msb, byte lsb) {

        // The mask-and-add gives 0..65535, but the cast to short turns 0x8000 and above negative,
        // which the next step undoes by adding 65536: e.g. bytes 0x80,0x01 give 0x8001, the cast
        // yields -32767, and the addition restores 32769.
        int res = (short) ((msb << 8 & 0xff00) + (lsb << 0 & 0xff));

        if(res < 0) {
            res += 65534 + 2;
        }

        return res;
    }

    /**
     * Each byte is masked before shifting so sign extension cannot leak in, giving 0..16777215;
     * e.g. 0x01,0x02,0xFF gives 65536 + 512 + 255 = 66303.
     */
    private static int to3ByteInt(byte msb, byte mb, byte lsb) {

        int res = (msb << 16 & 0xff0000) + (mb << 8 & 0xff00) + (lsb << 0 & 0xff);

        return res;
    }

    /**
     * There is no length check: receipt_data needs at least 37 bytes from start for format 1, 53
     * for format 2 and 55 for any other format, or an ArrayIndexOutOfBoundsException is thrown
     * part way through.
     */
    public static Paycheck parsePaycheck(byte[] receipt_data, int start) {

        int ptr = start;

        Log.d(TAG, "paycheck data received!");

        Paycheck paycheck = new Paycheck();

        // FORMAT is read first because the two early returns below use it to decide how many
        // trailing fields exist.
        paycheck.FORMAT = receipt_data[ptr++];
        Log.d(TAG, "FORMAT = " + paycheck.FORMAT);

        int trip_num = toShort(receipt_data[ptr++], receipt_data[ptr++]);
        paycheck.TRIP_NUM = trip_num;
        Log.d(TAG, "TRIP NUM = " + paycheck.TRIP_NUM);

        byte trip_start_hour = receipt_data[ptr++];
        byte trip_start_minute = receipt_data[ptr++];
        // Hour and minute are raw single bytes printed as two-digit decimals, so 7 and 5 give
        // "07:05".
        paycheck.START_TIME = String.format(Locale.getDefault(),"%02d:%02d",trip_start_hour, trip_start_minute);
        Log.d(TAG, "TRIP START = " + paycheck.START_TIME);

        paycheck.START_TARIFF = receipt_data[ptr++];
        Log.d(TAG, "START TARIFF = " + paycheck.START_TARIFF);

        paycheck.FARE = to3ByteInt(
                receipt_data[ptr++],
                receipt_data[ptr++],
                receipt_data[ptr++]
        );
        Log.d(TAG, "FARE = " + paycheck.FARE);

        paycheck.EXTRA = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]
        );
        Log.d(TAG, "EXTRAS = " + paycheck.EXTRA);

        // Distance arrives in tenths: raw 0x00,0x7B is 123 and becomes 12.3.
        paycheck.DISTANCE =
                (double)toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]) / 10;


        Log.d(TAG, "DISTANCE = " + paycheck.DISTANCE);

        byte end_hour = receipt_data[ptr++];
        byte end_minute = receipt_data[ptr++];

        // The pair 0xff,0xff leaves END_TIME empty instead of formatting it.
        if(end_hour == (byte)0xff && end_minute == (byte)0xff) {
            paycheck.END_TIME = "";
        }
        else {
            paycheck.END_TIME = String.format(Locale.getDefault(),"%02d:%02d", end_hour, end_minute);
        }

        Log.d(TAG, "TRIP END = " + paycheck.END_TIME);

        byte trip_day = receipt_data[ptr++];
        byte trip_month = receipt_data[ptr++];

        int year_now = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]
        );

        // DATE is left empty only when day, month and year all hold their 0xff marker values; any
        // other mix is formatted as day.month.year.
        if(trip_day == (byte)0xff && trip_month == (byte)0xff && year_now == 0xffff) {
            paycheck.DATE = "";
        }
        else {
            paycheck.DATE = String.format(Locale.getDefault(),"%02d.%02d.%d",trip_day, trip_month, year_now);
        }

        Log.d(TAG, "DATE = " + paycheck.DATE);

        paycheck.FLAGS1 = receipt_data[ptr++];
        Log.d(TAG, "FLAGS1 = " + paycheck.FLAGS1);
        Log.d(TAG, "FLAGS1 DETAILS:\n" + Paycheck.getTripFlags1Details(paycheck.FLAGS1));


        paycheck.FLAGS2 = receipt_data[ptr++];
        Log.d(TAG, "FLAG2 = " + paycheck.FLAGS2);
        Log.d(TAG, "FLAGS2 DETAILS:\n" + Paycheck.getTripFlags2Details(paycheck.FLAGS2));


        // The cast back to short makes raw values from 0x8000 up negative again, e.g. 0x80,0x00
        // gives -32768.
        paycheck.MAX_VEL = (short) toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "MAX VEL = " + paycheck.MAX_VEL);


        paycheck.TIPS = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "TIPS = " + paycheck.TIPS);

        // Stored in tenths like DISTANCE, so raw 190 becomes 19.0.
        paycheck.PVN =
                (double) toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]
                ) / 10;

        Log.d(TAG, "PVN % = " + paycheck.PVN);

        paycheck.RECEIPT_NUM = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "RECEIPT = " + paycheck.RECEIPT_NUM);

        paycheck.DRIVER_NUM = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "DRIVER = " + paycheck.DRIVER_NUM);

        paycheck.CAR_REG_NUM = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "CAR = " + paycheck.CAR_REG_NUM);


        paycheck.TAXIMETER_SN = to3ByteInt(
                receipt_data[ptr++],
                receipt_data[ptr++],
                receipt_data[ptr++]);

        Log.d(TAG, "TAX NUM = " + paycheck.TAXIMETER_SN);


        paycheck.TAX_STATUS = receipt_data[ptr++];
        Log.d(TAG, "STATUS = " + paycheck.TAX_STATUS);

        // Format 1 receipts end after the tax status byte, 37 bytes from start; the discount,
        // boarding, tariff and flag fields below are not read.
        if(paycheck.FORMAT == 1) {

            Log.d(TAG, "STORNOFAHRT = " + paycheck.isStornofahrt());
            return paycheck;
        }

        paycheck.FARE_WD = to3ByteInt(
                receipt_data[ptr++],
                receipt_data[ptr++],
                receipt_data[ptr++]
        );
        Log.d(TAG, "FARE - DISCOUNT = " + paycheck.FARE_WD);

        paycheck.EXTRA_WD = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]
        );
        Log.d(TAG, "EXTRAS - DISCOUNT = " + paycheck.EXTRA_WD);


        paycheck.BOARDING = toShort(
                receipt_data[ptr++],
                receipt_data[ptr++]
        );
        Log.d(TAG, "BOARDING = " + paycheck.BOARDING);


        // Eight one-byte tariff slots follow; each is appended as a character unless it holds
        // 0xff, and ptr moves past every slot either way. Slots 2 to 8 carry a leading comma, so
        // 'A',0xff,'C' followed by five 0xff bytes gives "A,C", while a skipped first slot leaves
        // the list starting with a comma.
        String tariff_list = "";

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        if(receipt_data[ptr] != (byte)0xff) {
            tariff_list += "," + (char)receipt_data[ptr];
        }
        ptr++;

        paycheck.TARIFF_LIST = tariff_list;

        Log.d(TAG, "TARIFF LIST = " + tariff_list);


        paycheck.TAX_FLAGS = receipt_data[ptr++];
        Log.d(TAG, "TAX FLAGS = " + paycheck.TAX_FLAGS);

        Log.d(TAG, "STORNOFAHRT = " + paycheck.isStornofahrt());
        Log.d(TAG, "PAUSCHALPREIS = " + paycheck.isFixedPrice());
        Log.d(TAG, "DISCOUNT FARE = " + paycheck.isDiscountFare());

        // Format 2 receipts end after TAX_FLAGS, 53 bytes from start.
        if(paycheck.FORMAT == 2) {
            Log.d(TAG, "STORNOFAHRT = " + paycheck.isStornofahrt());
            return paycheck;
        }

        // The second byte is read without advancing ptr because it is the last field.
        paycheck.TAX_CREDIT_ID = toShort(
                receipt_data[ptr++],
                receipt_data[ptr]
        );
        Log.d(TAG, "TAX_CREDIT_ID = " + paycheck.TAX_CREDIT_ID);


        return paycheck;
    }
}
