/*
 * Builds the receipt text for a failed transaction from a Packet5. All body lines go into one
 * buffer, transactionHeader, which is appended twice: after the receipt-number line, and again
 * after the "$copystart$" marker and a receipt-number line tagged as copy, so both parts print the
 * same body. Optional fields add a line only when non-empty.
 */
package lorbetro.dev.pos.point.templates.fdl;

import android.util.Log;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.utils.Utils;

public class TransactionFail {
    private final static String TAG = "TRANSACTION_FAIL";

    public static String PinVerifiedtoString(Packet5 p) {
        StringBuffer sb = new StringBuffer();
        String tmpStr = "";

        //RECEIPT NUMBER
        StringBuffer header = new StringBuffer();
        // Receipt number from field 6 through Utils.padLeft with width 19; the copy line uses
        // width 24 for its longer text.
        header.append("\r" + Utils.padLeft("Kvīts: " + new String(p.getDataField(6)), 19));


        //TRANSACTION HEADER
        StringBuffer transactionHeader = new StringBuffer();

        // Free-text fields 48, 51, 28 and 2 are decoded as windows-1257, a Baltic code page; other
        // fields use new String with the platform default charset.
        String df48 = Utils.bytesToString(p.getDataField(48), "windows-1257");
        transactionHeader.append("\r\r" + df48);
        tmpStr = Utils.bytesToString(p.getDataField(51), "windows-1257");
        transactionHeader.append("\r" + tmpStr);
        transactionHeader.append("\rTirgotāja ID: " + new String(p.getDataField(19)));
        transactionHeader.append("\rTerm.: " + new String(p.getDataField(9)));
        // Field 18 carries the date in its first eight characters and the time after them; fewer
        // than eight characters makes substring throw.
        transactionHeader.append("\rDatums: " + Utils.formatDate(new String(p.getDataField(18)).substring(0, 8), '/'));
        transactionHeader.append("\rLaiks: " + Utils.formatTime(new String(p.getDataField(18)).substring(8), ':'));
        transactionHeader.append("\r" + new String(p.getDataField(15)) + " - " + new String(p.getDataField(16)));
        transactionHeader.append("\r" + new String(p.getDataField(3))); //CARD TYPE
        transactionHeader.append("\r" + new String(p.getDataField(4)));  //CARD NUMBER
        tmpStr = Utils.bytesToString(p.getDataField(28), "windows-1257");
        transactionHeader.append("\r\r\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));

        // A non-numeric field 26 only logs and leaves out the SUMMA line; "1050" would show 10.50
        // followed by the currency text from field 27.
        try {
            float summa = Float.parseFloat(new String(p.getDataField(26)));
            DecimalFormat formatter = new DecimalFormat("#####0.00");
            String valuta = Utils.getCurrencyByCode(new String(p.getDataField(27)));
            transactionHeader.append("\r\rSUMMA:" + Utils.padLeft(formatter.format(summa / 100) + " " + valuta, 22));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot convert amount (DF26)", e);
        }

        // Result text is split into two lines at the first space
        String df2 =  Utils.bytesToString(p.getDataField(2), "windows-1257");
        // Only the first space splits: "CARD NOT READ" gives "CARD" and "NOT READ"; text without a
        // space stays on one line.
        int spaceIndex = df2.indexOf(" ");
        if(spaceIndex == -1)
            transactionHeader.append("\r\r" + Utils.shiftLeft(df2, Utils.pad(df2.length())));
        else{
            String firstPart = df2.substring(0, spaceIndex);
            String secondPart = df2.substring(spaceIndex+1);
            transactionHeader.append("\r\r" + Utils.shiftLeft(firstPart, Utils.pad(firstPart.length())));
            transactionHeader.append("\r" + Utils.shiftLeft(secondPart, Utils.pad(secondPart.length())));
        }

        String kods = "Kods - " + new String(p.getDataField(1));
        transactionHeader.append("\r" + Utils.shiftLeft(kods, Utils.pad(kods.length())));


        // Auth code (field 7) and field 50 share one line, printed only when at least one is
        // non-empty.
        tmpStr = new String(p.getDataField(7)); //AUT KODS
        tmpStr = !tmpStr.equals("") ? "Aut.kods: " + tmpStr + "  " : "";
        String tmp2 = new String(p.getDataField(50)); //AFTER Aut.kods
        tmpStr += !tmp2.equals("") ? tmp2 : "";
        if (!tmpStr.equals(""))
            transactionHeader.append("\r\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));


        String df8 = new String(p.getDataField(8));  //Ref.Nr
        df8 = df8.equals("") ? "" : ("Ref.Nr.: " + df8);
        if (!df8.equals(""))
            transactionHeader.append("\r" + Utils.shiftLeft(df8, Utils.pad(df8.length())));

        // With both field 13 and field 23 set, the trailing and leading separators put four spaces
        // between them; TSI and AIP below work the same way.
        tmpStr = new String(p.getDataField(13));  //Kods
        tmpStr = tmpStr.equals("") ? "" : ("Kods: " + tmpStr + "  ");

        String fails = new String(p.getDataField(23)); //Fails
        fails = fails.equals("") ? "" : ("  Fails: " + fails);
        tmpStr += fails;

        if (!tmpStr.equals(""))
            transactionHeader.append("\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));


        tmpStr = new String(p.getDataField(10));  //TVR
        tmpStr = tmpStr.equals("") ? "" : ("TVR: " + tmpStr);
        if (!tmpStr.equals(""))
            transactionHeader.append("\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));

        tmpStr = new String(p.getDataField(11));  //TSI
        tmpStr = tmpStr.equals("") ? "" : ("TSI: " + tmpStr + "  ");

        String aip = new String(p.getDataField(12)); //AIP
        tmpStr += aip.equals("") ? "" : "  AIP: " + aip;

        if (!tmpStr.equals(""))
            transactionHeader.append("\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));


        tmpStr = new String(p.getDataField(14));  //TC
        tmpStr = tmpStr.equals("") ? "" : ("TC: " + tmpStr);
        if (!tmpStr.equals(""))
            transactionHeader.append("\r" + Utils.shiftLeft(tmpStr, Utils.pad(tmpStr.length())));


        transactionHeader.append("\r" + Utils.shiftLeft(XBTConfig.TERMINAL_VERSION, Utils.pad(XBTConfig.TERMINAL_VERSION.length())));

        sb.append(header).append(transactionHeader).append("\r\r\r\r\r\r");


        //COPY
        sb.append("$copystart$");
        sb.append("\r" + Utils.padLeft("Kvīts: " + new String(p.getDataField(6)) + " (Kopija)", 24));

        sb.append(transactionHeader).append("\r\r\r\r\r\r");

        return sb.toString();
    }
}
