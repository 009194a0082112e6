/*
 * Builds the printable receipt text for a voided, PIN-verified card transaction from the numbered
 * data fields of a Packet5, using the same layout as the PIN-verified success receipt. It differs
 * in two ways: the card period line is printed only when both its fields are present, and the
 * amount carries a leading minus sign. The body is built once and appended twice, first after the
 * receipt header and then after the "$copystart$" marker and the copy header.
 */
package lorbetro.dev.pos.point.templates.fdl;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.utils.Utils;

/**
 * Print a receipt for a void transaction.
 */
public class TransactionVoid {

    /**
     * Generate transaction void template when PIN code verified.
     *
     * @param data Data section filled in Packet5 class
     * @return Printable string
     */
    public static String PinVerifiedtoString(Packet5 data) {
        StringBuffer header = new StringBuffer();
        StringBuffer body = new StringBuffer();

        header.append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)), 19));

        body.append("\r\r" + Utils.bytesToString(data.getDataField(48), "windows-1257"));
        body.append("\r" + Utils.bytesToString(data.getDataField(51), "windows-1257"));
        body.append("\rTirgotāja ID: " + new String(data.getDataField(19)));
        body.append("\rTerm.: " + new String(data.getDataField(9)));
        body.append("\rDatums: " + Utils.formatDate(new String(data.getDataField(18)).substring(0, 8), '/'));
        body.append("\rLaiks: " + Utils.formatTime(new String(data.getDataField(18)).substring(8), ':'));
        // The period line from fields 15 and 16 is added only when both are non-empty. This avoids
        // a bare " - " line when the packet lacks them, whereas the success receipt prints the
        // line unconditionally.
        String tmp;
        tmp = new String(data.getDataField(15));
        String stopTmp;
        stopTmp = new String(data.getDataField(16));
        if (!tmp.equals("") && !stopTmp.equals("")) {
            body.append("\r" + tmp + " - " + stopTmp);
        }

        body.append("\r" + new String(data.getDataField(3)));
        body.append("\r" + new String(data.getDataField(4)));
        String titles = Utils.bytesToString(data.getDataField(28), "windows-1257");
        body.append("\r\r\r" + Utils.shiftLeft(titles, Utils.pad(titles.length())));

        float amount = Float.parseFloat(new String(data.getDataField(26)));
        DecimalFormat decimal = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(new String(data.getDataField(27)));
        // The minus sign is put in front of the formatted amount as text, so a field value of
        // "1250" prints as "-12.50" followed by the currency. The field itself stays unsigned.
        body.append("\r\rSUMMA:" + Utils.padLeft("-" + decimal.format(amount / 100) + " " + currency, 22));

        // The optional code lines follow the same rule as on the success receipt: a label is added
        // only to a non-empty value, and a line is appended only when it has content.
        String s1;
        s1 = new String(data.getDataField(7));
        if (!s1.equals("")) {
            s1 = "Aut.kods: " + s1 + "  ";
        }
        s1 = s1 + new String(data.getDataField(50));
        if (!s1.equals("")) {
            body.append("\r\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        s1 = new String(data.getDataField(8));
        if (!s1.equals("")) {
            s1 = "Ref.Nr.: " + s1;
        }
        if (!s1.equals("")) {
            body.append("\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        s1 = new String(data.getDataField(13));
        if (!s1.equals("")) {
            s1 = "Kods: " + s1 + "  ";
        }
        String fileNotation = new String(data.getDataField(23));
        if (!fileNotation.equals("")) {
            s1 = s1 + "  Fails: " + fileNotation;
        }
        if (!s1.equals("")) {
            body.append("\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        s1 = new String(data.getDataField(10));
        if (!s1.equals("")) {
            s1 = "TVR: " + s1;
        }
        if (!s1.equals("")) {
            body.append("\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        s1 = new String(data.getDataField(11));
        if (!s1.equals("")) {
            s1 = "TSI: " + s1 + "  ";
        }
        String aip = new String(data.getDataField(12));
        if (!aip.equals("")) {
            s1 = s1 + "  AIP: " + aip;
        }
        if (!s1.equals("")) {
            body.append("\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        s1 = new String(data.getDataField(14));
        if (!s1.equals("")) {
            s1 = "TC: " + s1;
        }
        if (!s1.equals("")) {
            body.append("\r" + Utils.shiftLeft(s1, Utils.pad(s1.length())));
        }
        body.append("\r" + Utils.shiftLeft(XBTConfig.TERMINAL_VERSION, Utils.pad(XBTConfig.TERMINAL_VERSION.length())));

        // The original and the copy share the identical body, so any line added to body above
        // appears on both copies of the void receipt.
        return header.append(body).append("\r\r\r\r\r\r").
                append("$copystart$").
                append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)) + " (Kopija)", 24)).
                append(body).
                append("\r\r\r\r\r\r").
                toString();
    }
}
