/*
 * Formats the receipt for a successfully sent batch report from a PacketF: an optional file line,
 * merchant and terminal IDs, date and time, host, count and total amount, a confirmation message
 * and the terminal version, then six carriage returns of feed.
 */
package lorbetro.dev.pos.point.templates.fdl;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.utils.Utils;

public class BatchSuccess {

    public static String PinVerifiedtoString(PacketF p) {
        StringBuffer sb = new StringBuffer();

        //BATCH HEADER
        StringBuffer batchHeader = new StringBuffer();
        String fails = new String(p.getDataField(8));
        // An empty field 8 drops the Fails line entirely.
        fails = fails.equals("") ? "" : ("Fails: " + fails);
        if (!fails.equals(""))
            batchHeader.append("\r" + Utils.shiftLeft(fails, Utils.pad(fails.length())));

        batchHeader.append("\r\rTirgotāja ID: " + new String(p.getDataField(6)));
        batchHeader.append("\rTerm.: " + new String(p.getDataField(5)));
        // Field 7 holds the date in its first eight characters and the time after them; a value
        // shorter than eight characters makes substring throw.
        batchHeader.append("\rDatums: " + Utils.formatDate(new String(p.getDataField(7)).substring(0, 8), '/'));
        batchHeader.append("\rLaiks: " + Utils.formatTime(new String(p.getDataField(7)).substring(8), ':'));
        batchHeader.append("\r\rHOST: " + new String(p.getDataField(4)));
        batchHeader.append("\rSKAITS: " + new String(p.getDataField(12)));
        // Field 13 is the total in minor units, so "12345" prints as 123.45; a non-numeric value
        // throws NumberFormatException out of this method.
        float summa = Float.parseFloat(new String(p.getDataField(13)));
        DecimalFormat formatter = new DecimalFormat("#####0.00");
        String valuta = Utils.getCurrencyByCode(new String(p.getDataField(9)));
        batchHeader.append("\rSUMMA: " + formatter.format(summa / 100) + " " + valuta);

        batchHeader.append("\r\rAtskaite nosūtīta!");
        batchHeader.append("\r\r" + Utils.shiftLeft(XBTConfig.TERMINAL_VERSION, Utils.pad(XBTConfig.TERMINAL_VERSION.length())));
        sb.append(batchHeader);
        sb.append("\r\r\r\r\r\r");


        return sb.toString();
    }
}
