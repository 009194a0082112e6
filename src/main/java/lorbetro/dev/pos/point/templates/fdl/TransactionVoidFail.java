/*
 * Builds the printable text of a failed-void receipt from the numbered data fields of a Packet5.
 * There are two variants, which differ only in a DF15–DF16 line (present in the PIN variant) and
 * in how DF2 is decoded. Each method builds a header holding the DF6 receipt number and a body of
 * lines joined by carriage returns. The body starts with fixed lines from DF48, DF51, DF19, DF9
 * and DF18, then card, request, amount, message and response lines, then authorization, reference
 * and EMV lines that appear only when their fields are non-empty. The body is emitted twice, once
 * under the plain header and once after a "$copystart$" marker under a copy header, so one string
 * carries both printouts.
 */
package lorbetro.dev.pos.point.templates.fdl;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import lorbetro.dev.pos.point.commands.Packet5;

import static lorbetro.config.XBTConfig.TERMINAL_VERSION;
import static lorbetro.utils.Utils.bytesToString;
import static lorbetro.utils.Utils.formatDate;
import static lorbetro.utils.Utils.formatTime;
import static lorbetro.utils.Utils.getCurrencyByCode;
import static lorbetro.utils.Utils.pad;
import static lorbetro.utils.Utils.padLeft;
import static lorbetro.utils.Utils.shiftLeft;

public class TransactionVoidFail {

    private static final String TAG = "TRANSACTION_VOID_FAIL";

    // Line separator used in printed receipts
    private static final String COMMAND_DELIMITER = "\r";

    /**
     * Returns failed void receipt for a transaction with verified PIN
     *
     * @param pack - Packet5
     * @return formatted string containing receipt of transaction
     */
    public static String PinVerifiedtoString(Packet5 pack) {

        // sb2 holds only the first header line, while sb holds the body. The body is built once
        // and appended to the result twice, so every line added to sb appears on both printouts.
        StringBuffer sb2 = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        // The receipt number comes from DF6 and is passed to padLeft with width 19. The copy
        // header at the end adds " (Kopija)" and uses width 24 instead.
        sb2.append(COMMAND_DELIMITER +
                padLeft("Kvīts: " + new String(pack.getDataField(6)), 19));

        //Bank and terminal name
        sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER +
                bytesToString(pack.getDataField(48), "windows-1257"));
        // DF48 and DF51 are decoded as windows-1257 through bytesToString. The other fields in
        // this block use new String(byte[]), which takes the platform default charset.
        sb.append(COMMAND_DELIMITER + bytesToString(pack.getDataField(51), "windows-1257"));
        sb.append(COMMAND_DELIMITER + "Tirgotāja ID: " + new String(pack.getDataField(19)));
        sb.append(COMMAND_DELIMITER + "Term.: " + new String(pack.getDataField(9)));
        // DF18 carries date and time in one string: the first 8 characters go to formatDate with
        // '/' and the rest to formatTime with ':'. If DF18 is shorter than 8 characters, substring
        // throws StringIndexOutOfBoundsException and no receipt is returned.
        sb.append(COMMAND_DELIMITER + "Datums: "
                + formatDate(new String(pack.getDataField(18)).substring(0, 8), '/'));
        sb.append(COMMAND_DELIMITER + "Laiks: "
                + formatTime(new String(pack.getDataField(18)).substring(8), ':'));
        // DF15 and DF16 share one line joined by " - ". SignatureVerifiedtoString has no such
        // line.
        sb.append(COMMAND_DELIMITER + new String(pack.getDataField(15)) + " - "
                + new String(pack.getDataField(16)));
        //Issuer info
        sb.append(COMMAND_DELIMITER + new String(pack.getDataField(3)));

        //Card number
        sb.append(COMMAND_DELIMITER + new String(pack.getDataField(4)));

        //Request name
        String request = bytesToString(pack.getDataField(28), "windows-1257");
        // Three delimiters put blank lines above the request name. Each centred-style line here is
        // shiftLeft(text, pad(text.length())), so the shift depends only on the text length.
        sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER
                + shiftLeft(request, pad(request.length())));

        //Amount
        try {
            // DF26 holds the amount in minor units and is divided by 100 before formatting. For
            // example, "1250" becomes 12.5, which the pattern prints as "12.50", so the line reads
            // "SUMMA:" followed by "-12.50 " plus the currency text for DF27, padded to width 22.
            float amount = Float.parseFloat(new String(pack.getDataField(26)));
            DecimalFormat dec = new DecimalFormat("#####0.00");
            String currency = getCurrencyByCode(new String(pack.getDataField(27)));
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER + "SUMMA:" +
                    padLeft("-" + dec.format(amount / 100) + " " + currency, 22));
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught. When DF26 does not parse, the whole SUMMA line
            // is skipped and the rest of the receipt is still built.
            android.util.Log.e(TAG, "Cannot convert amount (DF26)", e);
        }

        //Message
        String message = "";
        try {
            // If the charset name is rejected, message stays empty. The single-line branch below
            // then adds an empty shifted line.
            message = new String(pack.getDataField(2), "windows-1257");
        } catch (UnsupportedEncodingException e1) {
            android.util.Log.e("TR_VOID_FAIL", "UnsupportedEncodingException", e1);
        }

        // The message is split only at the first space, onto two lines. For example, "CARD
        // DECLINED" prints "CARD" and then "DECLINED", while "A B C" prints "A" and then "B C". A
        // message with no space stays on one line.
        int positionOfSpace = message.indexOf(" ");
        if (positionOfSpace == -1) {
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(message, pad(message.length())));
        } else {
            String first = message.substring(0, positionOfSpace);
            String second = message.substring(positionOfSpace + 1);
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(first, pad(first.length())));
            sb.append(COMMAND_DELIMITER + shiftLeft(second, pad(second.length())));
        }


        //Response code
        String respCode = "Kods - " + new String(pack.getDataField(1));
        // This line is always added. An empty DF1 still prints "Kods - ".
        sb.append(COMMAND_DELIMITER + shiftLeft(respCode, pad(respCode.length())));


        //Authorization code
        String df7 = new String(pack.getDataField(7));
        // DF7 gets a label and two trailing spaces, and DF50 is appended raw. For DF7 "123456" and
        // DF50 "X" this gives "Aut.kods: 123456  X"; with DF7 empty it is just "X". With both
        // empty the line is omitted.
        String authCode = df7.equals("") ? "" : "Aut.kods: " + df7 + "  ";

        String df50 = new String(pack.getDataField(50));
        authCode += df50.equals("") ? "" : df50;


        if (!authCode.equals(""))
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(authCode, pad(authCode.length())));

        //Ref. num.
        String df8 = new String(pack.getDataField(8));
        // The reference line appears only when DF8 is non-empty.
        String refNum = df8.equals("") ? "" : "Ref.Nr.: " + df8;
        if (!refNum.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(refNum, pad(refNum.length())));


        //EMV information
        //code AC
        String df13 = new String(pack.getDataField(13));
        // When both DF13 and DF23 are present, the two trailing spaces here plus the two leading
        // spaces of "  Fails: " leave four spaces between the parts. When only DF23 is present,
        // the line starts with two spaces.
        String codeAC = df13.equals("") ? "" : "Kods: " + df13 + "  ";

        String df23 = new String(pack.getDataField(23));
        codeAC += df23.equals("") ? "" : "  Fails: " + df23;

        if (!codeAC.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(codeAC, pad(codeAC.length())));


        //TVR
        String df10 = new String(pack.getDataField(10));
        // The TVR line is printed only when DF10 has content.
        String TVR = df10.equals("") ? "" : "TVR: " + df10;
        if (!TVR.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TVR, pad(TVR.length())));

        //TSI
        String df11 = new String(pack.getDataField(11));
        String TSI = df11.equals("") ? "" : "TSI: " + df11 + "  ";

        //AIP
        String df12 = new String(pack.getDataField(12));
        // TSI (DF11) and AIP (DF12) share one line, built the same way as the DF13/DF23 line, so
        // both present means four spaces between them.
        TSI += df12.equals("") ? "" : "  AIP: " + df12;

        if (!TSI.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TSI, pad(TSI.length())));

        //TC
        String df14 = new String(pack.getDataField(14));
        // The TC line from DF14 follows, and TERMINAL_VERSION is always the last body line.
        String TC = df14.equals("") ? "" : "TC: " + df14;
        if (!TC.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TC, pad(TC.length())));


        //Terminal version
        sb.append(COMMAND_DELIMITER
                + shiftLeft(TERMINAL_VERSION, pad(TERMINAL_VERSION.length())));


        // The layout is: header, body, six delimiters, the "$copystart$" marker, the copy header,
        // the same body again, and six more delimiters. The marker is plain text placed between
        // the two copies.
        return sb2.append(sb)
                .append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER
                        + COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER)
                .append("$copystart$")
                .append(COMMAND_DELIMITER + padLeft("Kvīts: " + new String(pack.getDataField(6)) + " (Kopija)", 24))
                .append(sb).append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER +
                        COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER).toString();
    }


    /**
     * Returns failed void receipt for a transaction with verified signature
     *
     * @param pack - Packet5
     * @return formatted string containing receipt of transaction
     */
    public static String SignatureVerifiedtoString(Packet5 pack) {

        // Same header/body split as PinVerifiedtoString, with sb reused for both copies.
        StringBuffer sb2 = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        sb2.append(COMMAND_DELIMITER +
                padLeft("Kvīts: " + new String(pack.getDataField(6)), 19));

        //Bank and terminal name
        sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER +
                bytesToString(pack.getDataField(48), "windows-1257"));
        sb.append(COMMAND_DELIMITER + bytesToString(pack.getDataField(51), "windows-1257"));
        sb.append(COMMAND_DELIMITER + "Tirgotāja ID: " + new String(pack.getDataField(19)));
        sb.append(COMMAND_DELIMITER + "Term.: " + new String(pack.getDataField(9)));
        sb.append(COMMAND_DELIMITER + "Datums: "
                + formatDate(new String(pack.getDataField(18)).substring(0, 8), '/'));
        // Unlike the PIN variant, the issuer line follows the time directly, with no DF15–DF16
        // line.
        sb.append(COMMAND_DELIMITER + "Laiks: "
                + formatTime(new String(pack.getDataField(18)).substring(8), ':'));
        //Issuer info
        sb.append(COMMAND_DELIMITER + new String(pack.getDataField(3)));

        //Card number
        sb.append(COMMAND_DELIMITER + new String(pack.getDataField(4)));

        //Request name
        String request = bytesToString(pack.getDataField(28), "windows-1257");
        sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER
                + shiftLeft(request, pad(request.length())));

        //Amount
        try {
            float amount = Float.parseFloat(new String(pack.getDataField(26)));
            DecimalFormat dec = new DecimalFormat("#####0.00");
            String currency = getCurrencyByCode(new String(pack.getDataField(27)));
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER + "SUMMA:" +
                    padLeft("-" + dec.format(amount / 100) + " " + currency, 22));
        } catch (NumberFormatException e) {
            // As in the PIN variant, a DF26 that does not parse only drops the SUMMA line.
            android.util.Log.e(TAG, "Cannot convert amount (DF26)", e);
        }

        //Message
        String message = bytesToString(pack.getDataField(2), "windows-1257");
        // Here DF2 is decoded through bytesToString rather than new String with a charset name, so
        // no UnsupportedEncodingException is handled at this point. The split at the first space
        // works as in the PIN variant.
        int positionOfSpace = message.indexOf(" ");
        if (positionOfSpace == -1) {
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(message, pad(message.length())));
        } else {
            String first = message.substring(0, positionOfSpace);
            String second = message.substring(positionOfSpace + 1);
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(first, pad(first.length())));
            sb.append(COMMAND_DELIMITER + shiftLeft(second, pad(second.length())));
        }


        //Response code
        String respCode = "Kods - " + new String(pack.getDataField(1));
        sb.append(COMMAND_DELIMITER + shiftLeft(respCode, pad(respCode.length())));


        //Authorization code
        String df7 = new String(pack.getDataField(7));
        String authCode = df7.equals("") ? "" : "Aut.kods: " + df7 + "  ";

        String df50 = new String(pack.getDataField(50));
        authCode += df50.equals("") ? "" : df50;


        if (!authCode.equals(""))
            sb.append(COMMAND_DELIMITER + COMMAND_DELIMITER
                    + shiftLeft(authCode, pad(authCode.length())));

        //Ref. num.
        String df8 = new String(pack.getDataField(8));
        String refNum = df8.equals("") ? "" : "Ref.Nr.: " + df8;
        if (!refNum.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(refNum, pad(refNum.length())));


        //EMV information
        //code AC
        String df13 = new String(pack.getDataField(13));
        String codeAC = df13.equals("") ? "" : "Kods: " + df13 + "  ";

        String df23 = new String(pack.getDataField(23));
        codeAC += df23.equals("") ? "" : "  Fails: " + df23;

        if (!codeAC.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(codeAC, pad(codeAC.length())));


        //TVR
        String df10 = new String(pack.getDataField(10));
        String TVR = df10.equals("") ? "" : "TVR: " + df10;
        if (!TVR.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TVR, pad(TVR.length())));

        //TSI
        String df11 = new String(pack.getDataField(11));
        String TSI = df11.equals("") ? "" : "TSI: " + df11 + "  ";

        //AIP
        String df12 = new String(pack.getDataField(12));
        TSI += df12.equals("") ? "" : "  AIP: " + df12;

        if (!TSI.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TSI, pad(TSI.length())));

        //TC
        String df14 = new String(pack.getDataField(14));
        String TC = df14.equals("") ? "" : "TC: " + df14;
        if (!TC.equals(""))
            sb.append(COMMAND_DELIMITER
                    + shiftLeft(TC, pad(TC.length())));


        //Terminal version
        sb.append(COMMAND_DELIMITER
                + shiftLeft(TERMINAL_VERSION, pad(TERMINAL_VERSION.length())));


        // Assembles the same two-copy layout around the "$copystart$" marker as
        // PinVerifiedtoString.
        return sb2.append(sb)
                .append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER
                        + COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER)
                .append("$copystart$")
                .append(COMMAND_DELIMITER + padLeft("Kvīts: " + new String(pack.getDataField(6)) + " (Kopija)", 24))
                .append(sb).append(COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER +
                        COMMAND_DELIMITER + COMMAND_DELIMITER + COMMAND_DELIMITER).toString();
    }

}
