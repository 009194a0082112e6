/*
 * Encodes a tender payload: the tender number, followed either by the amount or, when the amount
 * is exactly 0, by the fixed bytes 01 and FF.
 */
package lorbetro.dev.ecr.commands;

import java.util.Arrays;

import lorbetro.dev.ecr.utils.DataConverter;

public class Tender {

    public double amount = 0;

    public int tenderNum;


    public byte[] getBytes(){

        // Trimmed to cnt before it is returned. Output over 50 bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] res = new byte[50];


        byte[] intTmp;
        byte[] doubleTmp;
        int cnt;

        cnt = 0;

        intTmp = DataConverter.intToCBDF(tenderNum); // tender number

        for (int i = 0; i < intTmp.length; i++) {
            res[cnt] = intTmp[i];
            cnt++;
        }

        // Only an exact 0.0 takes the fixed pair. Any other value, including a negative one, goes
        // through doubleToCBDF.
        if (amount != 0) {
            doubleTmp = DataConverter.doubleToCBDF(amount); // amount

            for (int i = 0; i < doubleTmp.length; i++) {
                res[cnt] = doubleTmp[i];
                cnt++;
            }
        } else {

            res[cnt++] = 1; // 01
            res[cnt++] = (byte)0xff; // ff
        }

        return Arrays.copyOf(res, cnt);
    }



}
