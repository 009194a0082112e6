/*
 * Formats Lithuanian settlement reports for a terminal. The success report gives debit and credit
 * counts and totals for each currency, and the failure report gives a message looked up by
 * response code. Both write header lines from the acquirer, stamp the device's current time rather
 * than a host time, and end with six carriage returns.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorbetro.dev.pos.fd.structures.Acquirer;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.dev.pos.fd.structures.HostTotals;
import lorbetro.utils.Utils;

public class Settlement {
    public static String SettlementSuccess(Acquirer acquirerSelected, HostTotals hostTotals) {
        StringBuffer body = new StringBuffer();
        String r;

        r = "TERMINALO NR.: " + acquirerSelected.terminalId;
        body.append("\r" + r);

        r = "PREKYBININKO NR.: " + acquirerSelected.merchant;
        body.append("\r" + r);

        r = "BYLA: " + hostTotals.batchNum;
        body.append("\r" + r);

        r = acquirerSelected.name;
        body.append("\r" + r);

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        r = sdf.format(d);
        body.append("\r" + r);

        body.append("\r");



        // An empty currencyTotals list yields a report with header lines only.
        for (HostTotals.CurrencyTotals currencyTotal : hostTotals.currencyTotals) {
            r = "DEBETAS";
            body.append("\r" + r);

            // parseInt drops leading zeros, so a count of "007" prints as "7", and a non-numeric
            // count throws. Width 5 here against 4 for credits matches the label lengths, 7 for
            // DEBETAS and 8 for KREDITAS. When padLeft fills to the given width, both lines reach
            // 12 characters before the amount.
            r = String.valueOf(Integer.parseInt(currencyTotal.debit));
            r = Utils.padLeft(r, 5);
            body.append(r);

            r = Utils.shitToPriceString(currencyTotal.debitTotal);
            r = Utils.padLeft(r, 12);
            body.append(r + " " + Utils.getCurrencyByCode(currencyTotal.currencyCode));

            r = "KREDITAS";
            body.append("\r" + r);

            r = String.valueOf(Integer.parseInt(currencyTotal.credit));
            r = Utils.padLeft(r, 4);
            body.append(r);

            r = Utils.shitToPriceString(currencyTotal.creditTotal);
            r = Utils.padLeft(r, 12);
            body.append(r + " " + Utils.getCurrencyByCode(currencyTotal.currencyCode));

        }

        body.append("\r\r\r\r\r\r");
        return body.toString();
    }

    /**
     * Unlike the success report, this one prints no batch line; context is needed only to look up
     * the response-code message.
     */
    public static String SettlementFail(Acquirer acquirerSelected, HostTotals hostTotals, Context context) {
        StringBuffer body = new StringBuffer();
        String r;

        r = "TERMINALO NR.: " + acquirerSelected.terminalId;
        body.append("\r" + r);

        r = "PREKYBININKO NR.: " + acquirerSelected.merchant;
        body.append("\r" + r);

        r = acquirerSelected.name;
        body.append("\r" + r);

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        r = sdf.format(d);
        body.append("\r" + r);

        body.append("\r");
        r = "Neįmanoma išsiųsti";
        r = Utils.alignCenter(r);
        body.append("\r\r" + r);

        r = "ataskaitos!";
        r = Utils.alignCenter(r);
        body.append("\r" + r);

        body.append("\r");
        // The looked-up message may hold several lines separated by newline; each is centred and
        // printed on its own line.
        String[] ret = BrakeCodes.getMessageByCode(context, hostTotals.responseCode).split("\n");

        for (String s : ret) {
            s = Utils.alignCenter(s);
            body.append("\r" + s);
        }

        body.append("\r\r\r\r\r\r");
        return body.toString();
    }
}
