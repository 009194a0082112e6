/*
 * Builds the Lithuanian receipt for a declined card transaction, as an original and a copy that
 * share one body. Merchant name and address come from XBTConfig, the card and EMV fields from the
 * authorization result, and the closing lines from the message looked up for the response code.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.utils.Utils;

public class TransactionFail {

    private static final String TAG = "TRANSACTION_FAIL";

    /**
     * Merchant number, terminal, date, time, issuer name and PAN are always printed; the other
     * fields only when non-empty.
     */
    public static String PinVerifiedtoString(EcrAuthorizationResultRequest request, Context context) {
        StringBuffer head = new StringBuffer();
        StringBuffer body = new StringBuffer();
        head.append("\r" + Utils.alignCenter("KVITO NR: " + request.InvoiceNumber()));

        body.append("\r\r" + XBTConfig.MERCHANT_NAME);
        body.append("\r" + XBTConfig.MERCHANT_ADDRESS);

        body.append("\rPREKYBININKO NR.: " + request.MerchantNumber());
        body.append("\rTERMINALO NR.: " + request.TerminalId());
        body.append("\rDATA: " + Utils.formatDate(request.Date(), "YYYY.MM.DD"));
        body.append("\rLAIKAS: " + Utils.formatTime(request.Time(), ':'));

        String rrn = request.RRN();
        rrn = rrn.equals("") ? "" : "RRN: " + rrn;
        if (!rrn.equals(""))
            body.append("\r" + rrn);

        String bnum = request.BatchNo();
        // Batch and TSI share one line, e.g. "BYLA: 12  TSI: 6800". When the batch is empty the
        // line is just "  TSI: 6800" with its two leading spaces, and it is skipped when both are
        // empty.
        bnum = bnum.equals("") ? "" : "BYLA: " + bnum;
        String tsi = request.TSI();
        tsi = tsi.equals("") ? "" : "  TSI: " + tsi;
        bnum = bnum + tsi;

        if (!bnum.equals(""))
            body.append("\r" + bnum);

        String tvr = request.TVR();
        tvr = tvr.equals("") ? "" : "TVR: " + tvr;
        if (!tvr.equals(""))
            body.append("\r" + tvr);

        String tc = request.TC();
        // The cryptogram is always labelled AAC here, whatever the Approve value.
        tc = tc.equals("") ? "" : "AAC: " + tc;
        if (!tc.equals(""))
            body.append("\r" + tc);

        if (!request.AplicationId().equals("")) {
            body.append("\rAID: " + request.AplicationId());
        }

        if (!request.ApplicationLabel().equals("")) {
            body.append("\rAPP: " + request.ApplicationLabel());
        }

        body.append("\r" + request.IssuerName());

        body.append("\r" + request.PAN());

        String expdate = Utils.formatExpDate(request.ExpDate());

        if (!expdate.equals(""))
            body.append("\rGALIOJA IKI: " + expdate);

        body.append("\r\r\r" + Utils.alignCenter("PARDAVIMAS"));

        // "1234" in minor units prints as "12.34". A non-numeric amount is logged and the amount
        // line left out, so the receipt is still produced.
        try {
            float f = Float.parseFloat(request.TransactionAmount());
            DecimalFormat format = new DecimalFormat("#####0.00");
            String currency = Utils.getCurrencyByCode(request.CurrencyCode());
            body.append("\r\r" + "SUMA:" + Utils.padLeft(format.format(f / 100) + " " + currency, 22));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot convert amount", e);
        }
        body.append("\r");
        String[] ret = BrakeCodes.getMessageByCode(context, request.ResponseCode()).split("\n");

        for (String s : ret) {
            s = Utils.alignCenter(s);
            body.append("\r" + s);
        }

        // The copy repeats the whole body under a header with "(Kopija)", separated from the
        // original by six carriage returns and the "$copystart$" marker.
        StringBuffer ret1 = new StringBuffer();
        ret1.append(head).append(body);
        ret1.append("\r\r\r\r\r\r");
        ret1.append("$copystart$");
        ret1.append("\r" + Utils.alignCenter("KVITO NR: " + request.InvoiceNumber() + " (Kopija)"));

        ret1.append(body);
        ret1.append("\r\r\r\r\r\r");

        return ret1.toString();
    }
}
