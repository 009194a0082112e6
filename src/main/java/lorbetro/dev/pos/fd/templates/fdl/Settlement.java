/*
 * Builds the plain-text settlement report for one acquirer as a single string whose lines are
 * separated by carriage returns. SettlementSuccess prints the terminal, merchant and batch header,
 * then a debit and a credit line (count and total) for each currency in HostTotals. SettlementFail
 * prints the same header without the batch number, then a centred failure notice and the message
 * looked up for the host response code. Both stamp the device's current time, not a time supplied
 * by the host.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorbetro.dev.pos.fd.structures.Acquirer;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.dev.pos.fd.structures.HostTotals;
import lorbetro.utils.Utils;

public class Settlement {




    public static String SettlementSuccess(Acquirer acquirer, HostTotals hostTotals)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\rTERMINĀLA ID: " + acquirer.terminalId);
        sb.append("\rKLIENTA ID: " + acquirer.merchant);
        sb.append("\rATSKAITE: " + hostTotals.batchNum);
        sb.append("\r" + acquirer.name);

        Date now = new Date();
        sb.append("\r" + new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(now));
        sb.append("\r");
        for (HostTotals.CurrencyTotals currencyTotal : hostTotals.currencyTotals) {
            sb.append("\rDEBETS");
            // The widths 5 here and 4 for credits offset the six-character DEBETS and
            // seven-character KREDĪTS labels, so both count columns end at character 11. parseInt
            // drops leading zeros, so a count of "007" prints as 7.
            sb.append(Utils.padLeft(String.valueOf(Integer.parseInt(currencyTotal.debit)), 5));
            sb.append(Utils.padLeft(Utils.shitToPriceString(currencyTotal.debitTotal), 13));
            sb.append(" " + Utils.getCurrencyByCode(currencyTotal.currencyCode));
            sb.append("\rKREDĪTS");
            sb.append(Utils.padLeft(String.valueOf(Integer.parseInt(currencyTotal.credit)), 4));
            sb.append(Utils.padLeft(Utils.shitToPriceString(currencyTotal.creditTotal), 13));
            sb.append(" " + Utils.getCurrencyByCode(currencyTotal.currencyCode));
        }
        sb.append("\r\r\r\r\r\r");

        return sb.toString();
    }

    public static String SettlementFail(Acquirer acquirer, HostTotals hostTotal, Context context)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\rTERMINĀLA ID: " + acquirer.terminalId);
        sb.append("\rKLIENTA ID: " + acquirer.merchant);
        sb.append("\r" + acquirer.name);
        Date now = new Date();
        sb.append("\r" + new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(now));
        sb.append("\r");

        sb.append("\r\r"+ Utils.alignCenter("Atskaiti nevar nosūtīt!"));
        sb.append("\r");
        for(String error : BrakeCodes.getMessageByCode(context, hostTotal.responseCode).split("\n"))
        {
            sb.append("\r" + Utils.alignCenter(error));
        }
        sb.append("\r\r\r\r\r\r");

        return sb.toString();
    }

}
