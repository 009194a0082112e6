/*
 * Builds the printable text of a void (cancellation) receipt from an authorization result. A
 * header line carries the invoice number, and a body holds the merchant and terminal lines, the
 * date and time, the card and EMV fields and the amount. Fields that come back empty are left out.
 * The body is built once and emitted twice: first after the original header, then after the
 * "$copystart$" marker under a header tagged "(Kopija)". Lines are separated by '\r'.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.utils.Utils;

public class TransactionVoid {

    /**
     * Every optional string accessor on the request must return a non-null value, because each one
     * is tested with equals(""), which would throw on null.
     */
    public static String PinVerifiedtoString(EcrAuthorizationResultRequest pkgEcrRequest) {

        StringBuffer partHead = new StringBuffer();
        StringBuffer body = new StringBuffer();

        // The header is kept apart from the body so the copy can get its own "(Kopija)" header
        // while reusing the same body text.
        partHead.append('\r' + Utils.alignCenter("KVITO NR: " + pkgEcrRequest.InvoiceNumber()));

        body.append("\r\r" + XBTConfig.MERCHANT_NAME);
        body.append('\r' + XBTConfig.MERCHANT_ADDRESS);
        body.append('\r' + "PREKYBININKO NR.: " + pkgEcrRequest.MerchantNumber());
        body.append('\r' + "TERMINALO NR.: " + pkgEcrRequest.TerminalId());
        body.append('\r' + "DATA: " + Utils.formatDate(pkgEcrRequest.Date(), "YYYY.MM.DD"));
        body.append('\r' + "LAIKAS: " + Utils.formatTime(pkgEcrRequest.Time(), ':'));

        // The label is added only when there is a value, so the later check still sees "" for a
        // missing field and skips the line.
        String authId = pkgEcrRequest.AuthorizationId();
        if (!authId.equals("")) {
            authId = "AUT. K.: " + authId;
        }

        if (!authId.equals("")) {
            body.append('\r' + authId);
        }

        String rrn = pkgEcrRequest.RRN();
        if (!rrn.equals("")) {
            rrn = "RRN: " + rrn;
        }

        if (!rrn.equals("")) {
            body.append('\r' + rrn);
        }

        String batch = pkgEcrRequest.BatchNo();
        if (!batch.equals("")) {
            batch = "BYLA: " + batch;
        }

        // Batch and TSI share one line. With batch "001" and TSI "E800" the line is "BYLA: 001
        // TSI: E800". With no batch the line starts with "  TSI: E800".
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

        // Issuer name and PAN are printed unconditionally, so an empty value still produces a
        // blank line.
        body.append('\r' + pkgEcrRequest.IssuerName());
        body.append('\r' + pkgEcrRequest.PAN());

        String expDate = Utils.formatExpDate(pkgEcrRequest.ExpDate());
        if (!expDate.equals("")) {
            body.append('\r' + "GALIOJA IKI: " + expDate);
        }

        body.append("\r\r\r" + Utils.shiftLeft("PARDAV.ATSISAKYMAS", Utils.pad(18)));

        // The amount arrives in minor units and is divided by 100, so "1250" prints as "12.50". A
        // non-numeric amount throws NumberFormatException out of this method.
        float num = Float.parseFloat(pkgEcrRequest.TransactionAmount());
        DecimalFormat formatter = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(pkgEcrRequest.CurrencyCode());
        body.append("\r\r" + "SUMA:" + Utils.padLeft(formatter.format(num / 100) + ' ' + currency, 22));

        body.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));

        body.append('\r' + Utils.alignCenter("IŠSAUGOKITE ČEKĮ, KAD"));
        body.append('\r' + Utils.alignCenter("GALĖTUMĖTE"));
        body.append('\r' + Utils.alignCenter("PATIKRINTI SĄSKAITOS IŠRAŠĄ"));

        // The same body buffer is appended after both headers, so the original and the copy carry
        // identical lines. Six trailing '\r' feed the paper past each part.
        return partHead.append(body)                    //initial
                .append("\r\r\r\r\r\r")                 //Bottom line shift
                .append("$copystart$")                  //copy marker
                .append('\r' + Utils.alignCenter("KVITO NR: " + pkgEcrRequest.InvoiceNumber() + " (Kopija)"))
                .append(body)                           //copy
                .append("\r\r\r\r\r\r").toString();     //Bottom line shift

    }
}
