/*
 * Formats the receipt for a void that the host did not complete, from an ECR authorization result,
 * as carriage-return-separated text. It matches the approved-void layout for the header, merchant,
 * EMV and card lines but omits the authorization code. It centres the ATCELTS DARĪJUMS title and
 * replaces the approval notice with the message looked up from the response code through
 * BrakeCodes. The body is built once and emitted twice, the second time after $copystart$ under a
 * "(Kopija)" header.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.utils.Utils;

public class TransactionVoidFail {

    private static final String TAG = "FDL_VOID_FAIL";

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
        // Fields are joined into labelled lines only when non-empty. For the batch line, TSI is
        // appended even when BatchNo is empty, giving "  TSI: <value>" on its own.
        if(batchNumber.equals("")) batchNumber = ""; else  batchNumber = "ATSKAITE: " + batchNumber;
        String tsi = resultRequestBody.TSI();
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
        body.append("\r\r\r" +Utils.alignCenter("ATCELTS DARĪJUMS"));

        try {
            // The amount is in minor units divided by 100, so "199" becomes 1.99. If parsing
            // fails, the error is logged under FDL_VOID_FAIL and the receipt goes on without a
            // SUMMA line.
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
        // getMessageByCode may return text spanning several lines; splitting on newline and
        // centring each piece puts each part on its own receipt line.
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
        // Only this header differs between the two copies; body is the same buffer appended again.
        receipt.append("\r" + Utils.alignCenter ("KVĪTS NR: " + resultRequestBody.InvoiceNumber()  + " (Kopija)"));
        receipt.append(body);
        //Blank 5 rows
        receipt.append("\r\r\r\r\r\r");

        return receipt.toString();
    }
}
