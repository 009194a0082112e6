/*
 * Parses a host totals reply held as a byte array of fixed-width text fields. It starts with a
 * two-character response code. Only when that code is "00" does it continue with a six-character
 * batch number, an eight-character terminal id, and a run of currency records read until the array
 * ends. The constructor does all the parsing, and toString prints the same fields separated by
 * carriage returns.
 */
package lorbetro.dev.pos.fd.structures;

import android.util.Log;

import java.util.ArrayList;

public class HostTotals
{
    public String responseCode;
    public String batchNum;
    public String terminalId;
    public ArrayList<CurrencyTotals> currencyTotals;

    public HostTotals(byte[] data)
    {
        int l;
        // Fields are decoded with the platform default charset, and an array shorter than two
        // bytes makes this read throw.
        responseCode = new String(data,0,2);
        // On any other code the batch number, terminal id and currency list stay null, which is
        // why toString returns right after the response.
        if (!responseCode.equals("00")) return;

        l=2;
        batchNum = new String(data,l,6);
        Log.v("TOTALS","batch: "+batchNum);
        l+=6;

        terminalId = new String(data,l,8);
        Log.v("TOTALS","term: "+terminalId);
        l+=8;

        currencyTotals = new ArrayList<CurrencyTotals>();

        //iteruj dopoki cos jeszcze zostalo
        while (l!=data.length)
        {
            // Each record takes 3+4+12+4+12 = 35 bytes, so an 86-byte reply (16 header bytes plus
            // 70) yields two records. A remainder that is not a multiple of 35 makes a read run
            // past the end and throw.
            CurrencyTotals ct = new CurrencyTotals();
            ct.currencyCode = new String(data,l,3);
            l+=3;
            Log.v("TOTALS","code: "+ct.currencyCode);

            ct.debit = new String(data,l,4);
            l+=4;
            Log.v("TOTALS","d: "+ct.debit);

            ct.debitTotal = new String(data,l,12);
            l+=12;
            Log.v("TOTALS","dt: "+ct.debitTotal);

            ct.credit = new String(data,l,4);
            l+=4;
            Log.v("TOTALS","c: "+ct.credit);

            ct.creditTotal = new String(data,l,12);
            l+=12;
            Log.v("TOTALS","ct: "+ct.creditTotal);


            currencyTotals.add(ct);
        }





    }


    public class CurrencyTotals
    {
        public String currencyCode;
        public String debit;
        public String debitTotal;
        public String credit;
        public String creditTotal;

        @Override
        public String toString()
        {
            String str = "\rCODE: "+currencyCode;
            str+="\rDEBIT: "+debit;
            str+="\rDEBIT TOTAL: "+debitTotal;
            str+="\rCREDIT: "+credit;
            str+="\rCREDIT TOTAL: "+creditTotal;
            return str;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RESPONSE: "+responseCode);
        if (!responseCode.equals("00")) return sb.toString();
        sb.append("\rBATCH: "+batchNum);
        sb.append("\rTERMINAL: "+terminalId);

        for (int i=0;i<currencyTotals.size();i++)
            sb.append(currencyTotals.get(i).toString());

        return sb.toString();
    }
}
