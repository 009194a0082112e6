/*
 * Builds the printable text of a failed void receipt from an authorization result, using the same
 * header, copy marker and duplicated body layout as the successful void. Unlike the successful
 * void, it prints no authorization-code line and centres the title. A malformed amount is logged
 * and its line dropped instead of failing the whole receipt. The receipt ends with the
 * response-code message, which is looked up through the Context and printed centred, one line per
 * '\n'-separated segment.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.utils.Utils;

public class TransactionVoidFail {

    private static final String TAG = "FDL_VOID_FAIL";

    /**
     * ctx is needed only to resolve the response code into message text through BrakeCodes. All
     * other fields come from the request, whose string accessors must not return null.
     */
    public static String PinVerifiedtoString(EcrAuthorizationResultRequest pkgEcrRequest, Context ctx) {

        StringBuffer partHead = new StringBuffer();
        StringBuffer body = new StringBuffer();

        // The header is built separately so that the copy can get its own "(Kopija)" header while
        // reusing the same body.
        partHead.append('\r' + Utils.alignCenter("KVITO NR: " + pkgEcrRequest.InvoiceNumber()));

        body.append("\r\r" + XBTConfig.MERCHANT_NAME);
        body.append('\r' + XBTConfig.MERCHANT_ADDRESS);
        body.append('\r' + "PREKYBININKO NR.: " + pkgEcrRequest.MerchantNumber());
        body.append('\r' + "TERMINALO NR.: " + pkgEcrRequest.TerminalId());
        body.append('\r' + "DATA: " + Utils.formatDate(pkgEcrRequest.Date(), "YYYY.MM.DD"));
        body.append('\r' + "LAIKAS: " + Utils.formatTime(pkgEcrRequest.Time(), ':'));

        String rrn = pkgEcrRequest.RRN();
        if (!rrn.equals("")) {
            rrn = "RRN: " + rrn;
        }

        if (!rrn.equals("")) {
            body.append('\r' + rrn);
        }

        // Batch and TSI share one line. If only TSI is present, the line begins with "  TSI: ".
        String batch = pkgEcrRequest.BatchNo();
        if (!batch.equals("")) {
            batch = "BYLA: " + batch;
        }

        String tsi = pkgEcrRequest.TSI();
        if (!tsi.equals("")) {
            batch += "  TSI: " + tsi;
        }

        if (!batch.equals("")) {
            body.append('\r' + batch);
        }

        String tvr = pkgEcrRequest.TVR();
        if (!tvr.equals("")) {
            tvr = "TVR: " + tvr;
        }

        if (!tvr.equals("")) {
            body.append('\r' + tvr);
        }

        String tc = pkgEcrRequest.TC();
        if (!tc.equals("")) {
            tc = "TC: " + tc;
        }

        if (!tc.equals("")) {
            body.append('\r' + tc);
        }

        if (!pkgEcrRequest.AplicationId().equals("")) {
            body.append('\r' + "AID: " + pkgEcrRequest.AplicationId());
        }

        if (!pkgEcrRequest.ApplicationLabel().equals("")) {
            body.append('\r' + "APP: " + pkgEcrRequest.ApplicationLabel());
        }

        body.append('\r' + pkgEcrRequest.IssuerName());

        body.append('\r' + pkgEcrRequest.PAN());

        String expDate = Utils.formatExpDate(pkgEcrRequest.ExpDate());
        if (!expDate.equals("")) {
            body.append('\r' + "GALIOJA IKI: " + expDate);
        }

        body.append("\r\r\r" + Utils.alignCenter("PARDAV.ATSISAKYMAS"));

        // Parsing is guarded here, so a non-numeric amount only loses the "SUMA:" line and the
        // rest of the receipt still prints. "1250" prints as "12.50".
        try {
            float num = Float.parseFloat(pkgEcrRequest.TransactionAmount());
            DecimalFormat formatter = new DecimalFormat("#####0.00");
            String currency = Utils.getCurrencyByCode(pkgEcrRequest.CurrencyCode());
            body.append("\r\r" + "SUMA:" + Utils.padLeft(formatter.format(num / 100) + ' ' + currency, 22));
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Cannot convert amount", ex);
        }


        // This adds one blank line between the amount and the failure message.
        body.append('\r');
        // A multi-line message such as "DECLINED\nCALL BANK" becomes two separately centred
        // receipt lines.
        for (String item : BrakeCodes.getMessageByCode(ctx, pkgEcrRequest.ResponseCode()).split("\n")) {
            body.append('\r' + Utils.alignCenter(item));
        }

        // The body buffer is appended after both headers, so the original and the copy are
        // identical apart from their header lines.
        return partHead.append(body)                    //initial
                .append("\r\r\r\r\r\r")                 //Bottom line shift
                .append("$copystart$")                  //copy marker
                .append('\r' + Utils.alignCenter("KVITO NR: " + pkgEcrRequest.InvoiceNumber() + " (Kopija)"))
                .append(body)                           //copy
                .append("\r\r\r\r\r\r").toString();     //Bottom line shift

    }
}
