/*
 * Builds the text of a Lithuanian card payment receipt from an authorization result and its
 * extended data, as an original followed by a copy. Each printed line is appended to a
 * StringBuffer with a leading carriage return, and most fields are written only when non-empty.
 * The body is assembled once and appended twice, so the two parts differ only in their header,
 * where the copy adds "(Kopija)" after the invoice number.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Date;

import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.utils.Utils;

public class GeneralTemplate {
  /**
   * Always includes the approved footer by passing writeSignature as true.
   */
  public static String ReceiptToString(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
      return ReceiptToString(request, extendedRequest, true, context);
  }

    /**
     * writeSignature does not control the signature line. It only decides whether an approved
     * receipt gets its footer of approval text, authorization code, transaction mode and
     * keep-receipt lines, and declined receipts ignore it.
     */
    public static String ReceiptToString(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, boolean writeSignature, Context context) {

        StringBuffer head = new StringBuffer();
        StringBuffer body = new StringBuffer();
        head.append("\r" + Utils.alignCenter("KVITO NR. " + request.InvoiceNumber()));

        String r = extendedRequest.ReceiptLine1().trim();
        body.append("\r" + Utils.adjustLongStringForPrinter(r));

        r = extendedRequest.ReceiptLine2().trim();
        body.append(Utils.adjustLongStringForPrinter(r));

        r = extendedRequest.ReceiptLine3();
        r = r.trim();
        if (!"".equals(r))
            body.append(Utils.adjustLongStringForPrinter(r));

        r = extendedRequest.ReceiptLine4();
        r = r.trim();
        if (!"".equals(r))
            body.append(Utils.adjustLongStringForPrinter(r));

        r = extendedRequest.ReceiptLine5();
        r = r.trim();
        if (!"".equals(r))
            body.append(Utils.adjustLongStringForPrinter(r));

        String TransactionDataSource = extendedRequest.TransactionDataSource();
        // Source "X" selects the contactless heading here and prints "Contactless" in the issuer
        // line below; any other source code is printed as it is, e.g. "(S)".
        if (TransactionDataSource.equals("X")) {
            body.append("\r" + Utils.alignCenter("Bekontaktis atsiskaitymas"));
        } else {
            body.append("\r" + Utils.alignCenter("Mokėjimo kortele kvitas"));
        }

        if(!TextUtils.isEmpty(request.TerminalId()))
            body.append("\rTERMINALO NR. " + request.TerminalId());

        if(!TextUtils.isEmpty(request.MerchantNumber()))
            body.append("\rPREKYBININKO NR. " + request.MerchantNumber());

        body.append(String.format("\r%s (%s)", extendedRequest.LongIssuerName(), TransactionDataSource.equals("X") ? "Contactless" : TransactionDataSource));

        if (!TextUtils.isEmpty(request.PAN()))
            body.append("\r" + request.PAN());
        // The formatted result is checked, not the raw ExpDate, so a date that formatExpDate turns
        // into an empty string is skipped.
        String aa = Utils.formatExpDate(request.ExpDate());
        if (!TextUtils.isEmpty(aa))
            body.append("\rGALIOJA IKI " + aa);

        String batchnum = request.BatchNo();
        if (!TextUtils.isEmpty(batchnum))
            body.append("\rBYLA " + batchnum);

        String rrn;
        String date = "DATA ";
        Date d = new Date();
        if (!TextUtils.isEmpty(request.Date()))
            body.append("\r" + date + Utils.formatDate(request.Date(), "YYYY.MM.DD"));
        String time = "LAIKAS: ";
        if (!TextUtils.isEmpty(request.Time()))
            body.append("\r" + time + Utils.formatTime(request.Time(), ':'));

        if (!TextUtils.isEmpty(request.RRN())) {
            rrn = "RRN: " + request.RRN();
            body.append("\r" + rrn);
        }

        String trn = request.TransactionID();
        if (!TextUtils.isEmpty(trn))
            body.append("\rTRANSAKCIJOS ID " + trn);

        String APP = request.ApplicationLabel();
        if (!TextUtils.isEmpty(APP))
            body.append("\r" + APP);

        String AID = request.AplicationId();
        if (!TextUtils.isEmpty(AID))
            body.append("\rAID " + AID);



        String CVMR = extendedRequest.CVMR();
        if (!TextUtils.isEmpty(CVMR))
            body.append("\rCVMR " + CVMR);

        String TC = request.TC();
        // The cryptogram is labelled TC on approval and AAC on decline; for any other Approve
        // value it is left out.
        if (!TextUtils.isEmpty(TC)) {
            if(request.Approve().equals("Y"))
                body.append("\rTC " + TC);
            else if(request.Approve().equals("N"))
                body.append("\rAAC " + TC);
        }

        String CID = extendedRequest.CID();
        if (!TextUtils.isEmpty(CID))
            body.append("\rCID " + CID);

        String TSI = request.TSI();
        if (!TextUtils.isEmpty(TSI))
            body.append("\rTSI " + TSI);

        String TVR = request.TVR();
        if (!TextUtils.isEmpty(TVR))
            body.append("\rTVR " + TVR);

        String SWVersion = extendedRequest.SWVersion();
        if (!TextUtils.isEmpty(SWVersion))
            body.append("\r" + SWVersion);

        String SWBuildID = extendedRequest.SWBuildID();
        if (!TextUtils.isEmpty(SWBuildID))
            body.append("\r" + SWBuildID);

        // Only the ids PUR, REV and VOI add a transaction-type heading.
        if (request.msgId.equals("PUR")) {
            body.append("\r\r\r" + Utils.alignCenter("Pardavimas"));
        } else if (request.msgId.equals("REV")) {
            body.append("\r\r\r" + Utils.alignCenter("Pardavimas"));
        } else if (request.msgId.equals("VOI")) {
            body.append("\r\r\r" + Utils.alignCenter("Pardav. anuliavimas"));
        }

        // amount is given in minor units
        float f = Float.parseFloat(request.TransactionAmount());
        // Dividing by 100 turns minor units into the shown amount: "1234" prints as "12.34" and
        // "5" as "0.05", since the pattern keeps one integer digit and two decimals. A non-numeric
        // amount throws NumberFormatException and no receipt is built.
        DecimalFormat format = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(request.CurrencyCode());
        body.append("\r\r" + "Suma" +  Utils.padLeft(format.format(f /100 )+ " " + currency,22));

        String cvm = request.CardholderVerificationCharacter();
        // Approved receipts with source "S" or verification character "S" or "C" get a signature
        // line. Otherwise, an approved receipt with "D" gets the payer-device line.
        if (request.Approve().equals("Y") && (TransactionDataSource.equals("S") || cvm.equals("S") || cvm.equals("C"))) {
            body.append("\r");
            body.append("\rParašas ...................");
        } else if (request.Approve().equals("Y") && cvm.equals("D")) {
            body.append("\r" + Utils.alignCenter("Patvirtinta mokėtojo įrenginyje"));
        }
        // This check ignores approval, so "C" adds the PIN line to declined receipts too.
        if (cvm.equals("C")) {
            body.append("\r" + Utils.alignCenter("PIN įvestas teisingai"));
        }
        if (request.Approve().equals("Y") && writeSignature) {
            body.append("\r\r" + Utils.alignCenter("Patvirtinta"));
            String autCode = request.AuthorizationId();
            if (!TextUtils.isEmpty(autCode)) {
                // The transaction mode follows without a line break, so it shares this line after
                // the three padding spaces.
                autCode = "Autoriz. kodas " + autCode + "   ";
                body.append("\r" + autCode);
            }
            String TransactionMode = extendedRequest.TransactionMode();
            if (!TextUtils.isEmpty(TransactionMode)) {
                String temp = "T:" + TransactionMode;
                body.append(temp);
            }
            body.append("\r" + Utils.alignCenter("Išsaugokite kvitą,"));
            body.append("\r" + Utils.alignCenter("kad galėtumėte"));
            body.append("\r" + Utils.alignCenter("patikrinti sąskaitos išrašą"));
        } else if (request.Approve().equals("N")) {
            body.append("\r\r" + Utils.alignCenter("Neaptarnauti!"));
            // Code "WS" gets a fixed explanation; other declines print whichever decline
            // information fields are non-empty.
            if(request.ResponseCode().equals("WS"))
                body.append("\r" + Utils.alignCenter("WS - Netinkamas parašas"));
            else {
                if(!TextUtils.isEmpty(extendedRequest.DeclineInformation1()))
                    body.append(Utils.adjustLongStringForPrinter(extendedRequest.DeclineInformation1()));
                if(!TextUtils.isEmpty(extendedRequest.DeclineInformation2()))
                    body.append(Utils.adjustLongStringForPrinter(extendedRequest.DeclineInformation2()));
            }
        }

        // Six carriage returns end each part, and the "$copystart$" marker sits between the
        // original and the copy.
        StringBuffer ret = new StringBuffer();
        ret.append(head).append(body);
        ret.append("\r\r\r\r\r\r");
        ret.append("$copystart$");
        ret.append("\r" + Utils.alignCenter("KVITO NR. " + request.InvoiceNumber() + " (Kopija)"));

        ret.append(body);
        ret.append("\r\r\r\r\r\r");

        return ret.toString();
    }
}
