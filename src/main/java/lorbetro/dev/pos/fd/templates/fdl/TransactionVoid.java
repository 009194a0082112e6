/*
 * Formats the receipt for an approved void of an earlier transaction from an ECR authorization
 * result. The body holds merchant details from XBTConfig, optional authorization and EMV fields,
 * the card lines, the amount and a fixed approval notice. It is built once and printed twice:
 * after the original invoice header, and again after a "(Kopija)" header that follows the
 * $copystart$ marker. No Context is taken because no response-code message is looked up.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.utils.Utils;

public class TransactionVoid {

    public static String PinVerifiedtoString(EcrAuthorizationResultRequest resultRequestBody)
    {
        StringBuffer header = new StringBuffer();
        StringBuffer body = new StringBuffer();

        //header
        header.append("\r" + Utils.alignCenter ("KVĪTS NR: " + resultRequestBody.InvoiceNumber()));
        //body

        body.append("\r\r" + XBTConfig.MERCHANT_NAME);
        body.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        body.append("\rKLIENTA ID: "  + resultRequestBody.MerchantNumber());
        body.append("\rTERMINĀLA ID: " + resultRequestBody.TerminalId());
        body.append("\rDATUMS: " + Utils.formatDate(resultRequestBody.Date(), "YYYY.MM.DD"));
        body.append("\rLAIKS: " + Utils.formatTime(resultRequestBody.Time(), ':'));
        String authCode = resultRequestBody.AuthorizationId();
        // The authorization code line appears only on this approved void; the failure templates
        // leave it out.
        if(authCode.equals("")) authCode = ""; else authCode = "AUT.KODS: " + authCode;
        if(!authCode.equals("")) body.append("\r" + authCode);
        String rrn = resultRequestBody.RRN();
        if(rrn.equals("")) rrn = ""; else rrn = "RRN: " + rrn;
        if(!rrn.equals("")) body.append("\r" + rrn);
        String batchNumber = resultRequestBody.BatchNo();
        if(batchNumber.equals("")) batchNumber = ""; else  batchNumber = "ATSKAITE: " + batchNumber;
        String tsi = resultRequestBody.TSI();
        // TSI shares the batch line, so BatchNo "000123" with TSI "E800" prints "ATSKAITE: 000123
        // TSI: E800".
        if(!tsi.equals("")) batchNumber += "  TSI: " +  tsi;
        if(!batchNumber.equals("")) body.append("\r" + batchNumber);
        String tvr = resultRequestBody.TVR();
        if(tvr.equals("")) tvr = ""; else  tvr =  "TVR: " + tvr;
        if(!tvr.equals("")) body.append("\r" + tvr);
        String tc = resultRequestBody.TC();
        if(tc.equals("")) tc = ""; else  tc = "TC: " + tc;
        if(!tc.equals("")) body.append("\r" + tc);
        if(!resultRequestBody.AplicationId().equals("")) body.append("\rAID: " +  resultRequestBody.AplicationId());
        if(!resultRequestBody.ApplicationLabel().equals("")) body.append("\rAPP: " +  resultRequestBody.ApplicationLabel());
        body.append("\r" + resultRequestBody.IssuerName());
        body.append("\r" + resultRequestBody.PAN());
        String expDate = Utils.formatExpDate(resultRequestBody.ExpDate());
        if(!expDate.equals("")) body.append("\rDERĪGA LĪDZ: " + expDate);
        // The title is positioned with Utils.shiftLeft and a 16-wide Utils.pad instead of the
        // alignCenter used on the failure receipts.
        body.append("\r\r\r" + Utils.shiftLeft("ATCELTS DARĪJUMS", Utils.pad(16)));
        // Unlike the failure templates, this parse is not wrapped in a try, so a non-numeric
        // TransactionAmount throws NumberFormatException to the caller and no receipt is produced.
        // "2500" prints as 25.00 followed by the currency for the code.
        float summa = Float.parseFloat(resultRequestBody.TransactionAmount());
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency = Utils.getCurrencyByCode(resultRequestBody.CurrencyCode());
        String floatString = df.format(summa/100);
        String amountString = floatString + " " + currency;
        body.append("\r\rSUMMA:" + Utils.padLeft(amountString, 22));
        // The approval text is fixed and is not derived from the response code.
        body.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        body.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        body.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        body.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        //complete Receipt
        StringBuffer receipt = new StringBuffer();
        receipt.append(header);
        receipt.append(body);
        //Blank 5 rows
        receipt.append("\r\r\r\r\r\r");
        //Copy receipt
        receipt.append("$copystart$");
        receipt.append("\r" + Utils.alignCenter ("KVĪTS NR: " + resultRequestBody.InvoiceNumber()  + " (Kopija)"));
        receipt.append(body);
        //Blank 5 rows
        receipt.append("\r\r\r\r\r\r");

        return receipt.toString();
    }

}
