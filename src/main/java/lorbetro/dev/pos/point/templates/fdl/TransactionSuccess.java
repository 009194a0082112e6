/*
 * Builds the printable receipt text for a successful card transaction from the numbered data
 * fields of a Packet5, with one variant for PIN-verified payments and one for signature-verified
 * payments. Each method builds a header holding the receipt number and a body holding the
 * merchant, terminal, date, card and amount lines and the optional code lines. It then joins
 * header and body, a "$copystart$" marker, a copy header and the same body again, so the customer
 * copy and the merchant copy are printed from one string. Lines are separated by carriage returns,
 * and the labels are in Latvian.
 */
package lorbetro.dev.pos.point.templates.fdl;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.utils.Utils;

/**
 * Transaction success template layout.
 */
public class TransactionSuccess {

    /**
     * Generate transaction success template when PIN code verified.
     *
     * @param data Data section filled in Packet5 class
     * @return Printable string
     */
    public static String PinVerifiedtoString(Packet5 data) {
        // Header and body are kept apart because the body is appended twice, after the original
        // header and after the copy header, while each copy gets its own header text.
        StringBuffer header = new StringBuffer();
        StringBuffer body = new StringBuffer();

        // The receipt number from field 6 goes through Utils.padLeft to width 19; the copy header
        // uses width 24 because it carries the extra " (Kopija)" suffix.
        header.append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)), 19));

        // Fields 48, 51 and 28 are decoded with Utils.bytesToString as windows-1257, while the
        // other fields go through new String with the platform default charset.
        body.append("\r\r" + Utils.bytesToString(data.getDataField(48), "windows-1257"));
        body.append("\r" + Utils.bytesToString(data.getDataField(51), "windows-1257"));
        body.append("\rTirgotāja ID: " + new String(data.getDataField(19)));
        body.append("\rTerm.: " + new String(data.getDataField(9)));
        // Field 18 holds date and time in one string: its first 8 characters go to formatDate with
        // '/' and the rest goes to formatTime with ':'. If the field is shorter than 8 characters,
        // substring throws StringIndexOutOfBoundsException and no receipt is built.
        body.append("\rDatums: " + Utils.formatDate(new String(data.getDataField(18)).substring(0, 8), '/'));
        body.append("\rLaiks: " + Utils.formatTime(new String(data.getDataField(18)).substring(8), ':'));
        body.append("\r" + new String(data.getDataField(15)) + " - " + new String(data.getDataField(16)));
        body.append("\r" + new String(data.getDataField(3)));
        body.append("\r" + new String(data.getDataField(4)));
        String titles = Utils.bytesToString(data.getDataField(28), "windows-1257");
        body.append("\r\r\r" + Utils.shiftLeft(titles, Utils.pad(titles.length())));

        // Field 26 is the amount in minor units, so "1250" parses to 1250.0, is divided by 100 and
        // printed as "12.50" by the "#####0.00" pattern. An empty or non-numeric field makes
        // Float.parseFloat throw NumberFormatException.
        float amount = Float.parseFloat(new String(data.getDataField(26)));
        DecimalFormat decimal = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(new String(data.getDataField(27)));
        body.append("\r\rSUMMA:" + Utils.padLeft(decimal.format(amount / 100) + " " + currency, 22));

        // Each optional line below follows one pattern: read the field, add the label only when
        // the value is non-empty, and append the line only when the result is non-empty. Missing
        // codes therefore leave no empty labelled lines on the receipt.
        String s1;
        s1 = new String(data.getDataField(7));
        if (!s1.equals("")) {
            s1 = "Aut.kods: " + s1 + "  ";
        }
        // Field 50 is appended without a label after the authorisation code. The line is printed
        // when either part is present, and it starts with an extra carriage return, which leaves a
        // blank line above the code block.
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
        // The file notation from field 23 is added even when field 13 is empty, so "Fails:" can
        // stand on its own line.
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
        // AIP is joined to the TSI line in the same way and can also appear without TSI.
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
        // XBTConfig.TERMINAL_VERSION is always the last body line, so it is printed on both
        // copies.
        body.append("\r" + Utils.shiftLeft(XBTConfig.TERMINAL_VERSION, Utils.pad(XBTConfig.TERMINAL_VERSION.length())));

        // Six carriage returns after each body feed paper past the printed text. The "$copystart$"
        // marker sits between the two copies and carries no visible text of its own.
        return header.append(body).append("\r\r\r\r\r\r").
                append("$copystart$").
                append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)) + " (Kopija)", 24)).
                append(body).
                append("\r\r\r\r\r\r").
                toString();
    }

    /**
     * Generate transaction success template when Signature verified.
     * 
     * @param data Data section filled in Packet5 class
     * @return Printable string
     */
    public static String SignatureVerifiedtoString(Packet5 data) {
        // The same layout as the PIN variant, except that the card period line from fields 15 and
        // 16 is left out, the titles are placed with padLeft, and a consent text with a signature
        // line is added.
        StringBuffer header = new StringBuffer();
        StringBuffer body = new StringBuffer();

        header.append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)), 19));

        body.append("\r\r" + Utils.bytesToString(data.getDataField(48), "windows-1257"));
        body.append("\r" + Utils.bytesToString(data.getDataField(51), "windows-1257"));
        body.append("\rTirgotāja ID: " + new String(data.getDataField(19)));
        body.append("\rTerm.: " + new String(data.getDataField(9)));
        body.append("\rDatums: " + Utils.formatDate(new String(data.getDataField(18)).substring(0, 8), '/'));
        body.append("\rLaiks: " + Utils.formatTime(new String(data.getDataField(18)).substring(8), ':'));
        body.append("\r" + new String(data.getDataField(3)));
        body.append("\r" + new String(data.getDataField(4)));
        String titles = Utils.bytesToString(data.getDataField(28), "windows-1257");
        // Here the titles are right-aligned with padLeft to width 16 instead of going through
        // shiftLeft and Utils.pad.
        body.append("\r\r\r" + Utils.padLeft(titles, 16));

        float amount = Float.parseFloat(new String(data.getDataField(26)));
        DecimalFormat decimal = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(new String(data.getDataField(27)));
        body.append("\r\rSUMMA:" + Utils.padLeft(decimal.format(amount / 100) + " " + currency, 22));

        // The consent text and signature line come before the code lines, so the cardholder signs
        // directly under the amount.
        body.append("\r\r PIEKRĪTU APMAKSĀT DARĪJUMU");
        body.append("\r NO SAVAS MAKSĀJUMA KARTES");
        body.append("\r\r\r____________________________");
        body.append("\r          Paraksts          ");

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

        return header.append(body).append("\r\r\r\r\r\r").
                append("$copystart$").
                append("\r" + Utils.padLeft("Kvīts: " + new String(data.getDataField(6)) + " (Kopija)", 24)).
                append(body).
                append("\r\r\r\r\r\r").
                toString();
    }
}
