/*
 * Formats the customer receipt for a declined purchase from an ECR authorization result, as
 * carriage-return-separated text. One body is built once and appended twice: first after an
 * invoice-number header, then after a second header marked "(Kopija)" that follows the $copystart$
 * marker, so both copies carry identical card and terminal details. Optional EMV fields are
 * printed only when non-empty. The response code's message, possibly several lines, is centred
 * below the amount.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.utils.Utils;

public class TransactionFail {



    private static final String TAG = "TRANSACTION_FAIL";

    public static String PinVerifiedtoString(EcrAuthorizationResultRequest resultRequestBody, Context context) {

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
        String rrn = resultRequestBody.RRN();
        if(rrn.equals("")) rrn = ""; else rrn = "RRN: " + rrn;
        if(!rrn.equals("")) body.append("\r" + rrn);
        String batchNumber = resultRequestBody.BatchNo();
        // When BatchNo is empty but TSI is set, the line becomes just "  TSI: <value>" with two
        // leading spaces; when both are empty no line is printed.
        if(batchNumber.equals("")) batchNumber = ""; else  batchNumber = "ATSKAITE: " + batchNumber;
        String tsi = resultRequestBody.TSI();
        if(!tsi.equals("")) batchNumber += "  TSI: " +  tsi;
        if(!batchNumber.equals("")) body.append("\r" + batchNumber);
        String tvr = resultRequestBody.TVR();
        if(tvr.equals("")) tvr = ""; else  tvr =  "TVR: " + tvr;
        if(!tvr.equals("")) body.append("\r" + tvr);
        String tc = resultRequestBody.TC();
        // On this receipt the TC field is printed under the label AAC, whereas the void receipt
        // labels the same field TC.
        if(tc.equals("")) tc = ""; else  tc = "AAC: " + tc;
        if(!tc.equals("")) body.append("\r" + tc);
        if(!resultRequestBody.AplicationId().equals("")) body.append("\rAID: " +  resultRequestBody.AplicationId());
        if(!resultRequestBody.ApplicationLabel().equals("")) body.append("\rAPP: " +  resultRequestBody.ApplicationLabel());
        body.append("\r" + resultRequestBody.IssuerName());
        body.append("\r" + resultRequestBody.PAN());
        String expDate = Utils.formatExpDate(resultRequestBody.ExpDate());
        if(!expDate.equals("")) body.append("\rDERĪGA LĪDZ: " + expDate);
        body.append("\r\r\r" +Utils.alignCenter("PIRKUMS"));

        try {
            // TransactionAmount is in minor units: "12345" parses to 12345 and divides to 123.45.
            // "5" formats as 0.05 because the pattern forces one integer digit and two decimals. A
            // non-numeric amount is logged and the SUMMA line is skipped, leaving the rest of the
            // receipt intact.
            float summa = Float.parseFloat(resultRequestBody.TransactionAmount());
            DecimalFormat df = new DecimalFormat("#####0.00");
            String currency = Utils.getCurrencyByCode(resultRequestBody.CurrencyCode());
            String floatString = df.format(summa/100);
            String amountString = floatString + " " + currency;
            body.append("\r\rSUMMA:" + Utils.padLeft(amountString, 22));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot convert amount", e);
        }

        body.append("\r");
        // Each newline-separated line of the looked-up message becomes its own centred receipt
        // line.
        for(String error : BrakeCodes.getMessageByCode(context, resultRequestBody.ResponseCode()).split("\n"))
        {
            body.append("\r" + Utils.alignCenter(error));
        }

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
