/*
 * Builds a full card-payment receipt from a basic and an extended authorization result. Every
 * field is written into a shared tail buffer as a line starting with a carriage return. Optional
 * fields are skipped when empty, and the approval, signature and decline sections follow the
 * approve flag, message id and verification character. The finished text is the header, the tail,
 * a copy marker, a copy header and the same tail again, so the original and its copy carry
 * identical field lines.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Date;

import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.utils.Utils;

public class GeneralTemplate
{
    /**
     * Fixes bDuplet to true, which enables the approval banner and closing advice lines on
     * approved receipts.
     */
    public static String ReceiptToString(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context)
    {
        return ReceiptToString(request, extendedRequest, true, context);
    }

    /**
     * Both requests are dereferenced without checks, which fits the FDL_Templates callers, since
     * they reach this method only when extendedRequest is non-null. TransactionAmount must parse
     * as a float, or Float.parseFloat throws NumberFormatException and no receipt is returned.
     */
    public static String ReceiptToString(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, boolean bDuplet, Context context)
    {
        StringBuffer header = new StringBuffer();
        StringBuffer tail = new StringBuffer();
        // StringBuffer.append returns the same buffer, so receipt and header are one object. It
        // holds only the invoice-number line until the tail and copy are appended at the end.
        StringBuffer receipt = header
                .append("\r" + Utils.alignCenter("KV\u012aTS NR: " + request.InvoiceNumber()));
        tail.append("\r" + Utils.adjustLongStringForPrinter(extendedRequest.ReceiptLine1().trim()));
        tail.append(Utils.adjustLongStringForPrinter(extendedRequest.ReceiptLine2().trim()));
        String bussinessName = extendedRequest.ReceiptLine3().trim();
        if(!TextUtils.isEmpty(bussinessName))
            tail.append(Utils.adjustLongStringForPrinter(bussinessName));
        String bussinessPlace = extendedRequest.ReceiptLine4().trim();
        if(!TextUtils.isEmpty(bussinessPlace))
            tail.append(Utils.adjustLongStringForPrinter(bussinessPlace));
        String taxNo = extendedRequest.ReceiptLine5().trim();
        if(!TextUtils.isEmpty(taxNo))
            tail.append(Utils.adjustLongStringForPrinter(taxNo));
        tail.append("\r" + Utils.alignCenter("Kartes apmaksas kv\u012bts"));
        if(!TextUtils.isEmpty(request.TerminalId()))
            tail.append("\rTERMIN\u0100LA ID: " + request.TerminalId());
        if(!TextUtils.isEmpty(request.MerchantNumber()))
            tail.append("\rKLIENTA ID: " + request.MerchantNumber());

        String transactionDataSource = extendedRequest.TransactionDataSource();
        // A data source of "X" is shown as "Contactless"; any other code is printed raw in the
        // parentheses. For example, source "C" gives the issuer name followed by " (C)".
        tail.append(String.format("\r%s (%s)", extendedRequest.LongIssuerName(), transactionDataSource.equals("X") ? "Contactless" : transactionDataSource));
        if(!TextUtils.isEmpty(request.PAN()))
            tail.append("\r" + request.PAN());
        String expDate = Utils.formatExpDate(request.ExpDate());
        if(!TextUtils.isEmpty(expDate))
            tail.append("\rDER\u012aGA L\u012aDZ: " + expDate);
        String batchNumber = request.BatchNo();
        if(!TextUtils.isEmpty(batchNumber))
            tail.append("\rATSKAITE: " + batchNumber);
        Date date = new Date();
        // Date and time lines are added only when the request carries them; they are not filled
        // from the device clock.
        if(!TextUtils.isEmpty(request.Date()))
            tail.append("\rDATUMS: " + Utils.formatDate(request.Date(), "YYYY.MM.DD"));
        if(!TextUtils.isEmpty(request.Time()))
            tail.append("\rLAIKS: " + Utils.formatTime(request.Time(), ':'));
        if(!TextUtils.isEmpty(request.RRN()))
            tail.append("\rRRN: " + request.RRN());
        String stan = request.TransactionID();
        if(!TextUtils.isEmpty(stan))
            tail.append("\rDAR\u012aJUMA ID: " + stan);
        String applabel = request.ApplicationLabel();
        if(!TextUtils.isEmpty(applabel))
            tail.append("\r" + applabel);
        String aid = request.AplicationId();
        if(!TextUtils.isEmpty(aid))
            tail.append("\rAID: " + aid);

        String CVMR = extendedRequest.CVMR();
        if(!TextUtils.isEmpty(CVMR))
            tail.append("\rCVMR: " + CVMR);
        String tc = request.TC();
        if(!TextUtils.isEmpty(tc))
        {
            // The same cryptogram value is labelled TC when approved ("Y") and AAC when declined
            // ("N"). These are the EMV names for the approval and decline cryptograms. Any other
            // approve value omits the line even though tc is present.
            if(request.Approve().equals("Y"))
                tail.append("\rTC: " + tc);
            else if(request.Approve().equals("N"))
                tail.append("\rAAC: " + tc);
        }
        String CIDToSend = extendedRequest.CID();
        if (!TextUtils.isEmpty(CIDToSend))
        {
            tail.append("\rCID: " + CIDToSend);
        }
        String tsi = request.TSI();
        if(!TextUtils.isEmpty(tsi))
            tail.append("\rTSI: " + tsi);

        String tvr = request.TVR();
        if(!TextUtils.isEmpty(tvr))
            tail.append("\rTVR: " + tvr);
        String swVersion = extendedRequest.SWVersion();
        if (!TextUtils.isEmpty(swVersion))
            tail.append("\r" + swVersion);
        String swBuildID = extendedRequest.SWBuildID();
        if (!TextUtils.isEmpty(swBuildID))
            tail.append("\r" + swBuildID);

        // PUR and REV print the same purchase title, VOI prints a cancelled-transaction title, and
        // any other message id gets no title at all.
        if(request.msgId.equals("PUR"))
        {
            tail.append("\r\r\r" + Utils.alignCenter("Pirkums"));
        }
        else
        if(request.msgId.equals("REV"))
            tail.append("\r\r\r" + Utils.alignCenter("Pirkums"));
        else
        if(request.msgId.equals("VOI"))
            tail.append("\r\r\r" + Utils.alignCenter("Atcelts dar\u012bjums"));
        // Amounts arrive in minor units. For example, "1250" parses to 1250.0, is divided by 100
        // to give 12.5, and is formatted as "12.50". "5" becomes "0.05". The currency text is
        // appended after a space before padding to width 22.
        float amount = Float.parseFloat(request.TransactionAmount());
        DecimalFormat dft = new DecimalFormat("#####0.00");
        String ccode = Utils.getCurrencyByCode(request.CurrencyCode());
        tail.append("\r\rSUMMA:" + Utils.padLeft(dft.format(amount / 100F) + " " + ccode, 22));
        String v = request.CardholderVerificationCharacter();
        // The else binds to the inner if, so both the signature line and the device-verified line
        // appear only on approved receipts. The signature line wins when the data source is S or
        // the verification is S or C.
        if(request.Approve().equals("Y"))
            if(transactionDataSource.equals("S") || v.equals("S") || v.equals("C"))
            {
                tail.append("\r");
                tail.append("\rParaksts ...................");
            } else
            if(v.equals("D"))
                tail.append("\r" + Utils.alignCenter("P\u0101rbaud\u012bts ar ier\u012bci"));
        // This check is outside the approval test, so a C receipt shows the PIN line whether
        // approved or declined. An approved C receipt shows both the signature line and the PIN
        // line.
        if(v.equals("C"))
            tail.append("\r" + Utils.alignCenter("PIN ievad\u012bts"));
        if(request.Approve().equals("Y"))
        {
            if (bDuplet)
                tail.append("\r" + "\r" + Utils.alignCenter("APSTIPRIN\u0100TS"));
            String authid = request.AuthorizationId();
            if(!TextUtils.isEmpty(authid))
                tail.append("\rAutoriz. kods: " + authid + "    ");
            String transMode = extendedRequest.TransactionMode();
            // Appended without a leading \r, so the mode lands on the authorization-code line
            // after its four trailing spaces, or on the previous line if there is no code.
            if(!TextUtils.isEmpty(transMode))
                tail.append("T:" + transMode);
            if (bDuplet) {
                tail.append("\r" + Utils.alignCenter("SAGLAB\u0100JIET KV\u012aTI UN"));
                tail.append("\r" + Utils.alignCenter("SAL\u012aDZINIET AR"));
                tail.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
            }
        } else
        if(request.Approve().equals("N"))
        {
            // Declined receipts get this banner. An approve value other than Y or N prints neither
            // the approved nor the declined section.
            tail.append("\r\r" + Utils.alignCenter("ATTEIKT!"));
            // Response code WS replaces the two decline-information lines with a fixed
            // signature-mismatch message. Any other code prints whichever decline lines are
            // non-empty.
            if(request.ResponseCode().equals("WS"))
            {
                tail.append("\r" + Utils.alignCenter("WS - Paraksts nesakr\u012bt"));
            } else
            {
                if(!TextUtils.isEmpty(extendedRequest.DeclineInformation1()))
                    tail.append(Utils.adjustLongStringForPrinter(extendedRequest.DeclineInformation1()));
                if(!TextUtils.isEmpty(extendedRequest.DeclineInformation2()))
                    tail.append(Utils.adjustLongStringForPrinter(extendedRequest.DeclineInformation2()));
            }
        }
        // The "$copystart$" marker separates the original receipt from its copy
        receipt.append(tail)
                .append("\r\r\r\r\r\r")
                .append("$copystart$")
                .append("\r" + Utils.alignCenter("KV\u012aTS NR: " + request.InvoiceNumber() + " (Kopija)"))
                .append(tail)
                .append("\r\r\r\r\r\r");
        // The tail is appended twice, so every optional and bDuplet-dependent line printed on the
        // original is repeated on the copy. Only the copy's invoice line differs, by its copy
        // suffix.
        return receipt.toString();
    }
}
