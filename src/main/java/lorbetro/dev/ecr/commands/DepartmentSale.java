/*
 * Encodes a department-sale payload in this order: the department number, a 0x0b byte, the item
 * name bytes, the quantity truncated to an int, then the price. The numbers use the DataConverter
 * encodings, and only the bytes actually written are returned.
 */
package lorbetro.dev.ecr.commands;

import java.util.Arrays;

import lorbetro.dev.ecr.utils.DataConverter;

public class DepartmentSale {


    public int departmentNumber;

    public String itemName;

    public double quantity;

    public double price;

    public int voidFlag = 0;


    public byte[] getBytes(){

        // Scratch buffer that is trimmed to cnt at the end. Output longer than 400 bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] res = new byte[400];


        byte[] intTmp;
        byte[] doubleTmp;
        int cnt;

        cnt = 0;

        // The department number, quantity and price fields are encoded below.
        intTmp = DataConverter.intToCBDF(departmentNumber); // department number

        for (int i = 0; i < intTmp.length; i++) {
            res[cnt] = intTmp[i];
            cnt++;
        }

        res[cnt] = 0x0b;
        cnt++;

        // The name is written in the default charset with no length prefix or terminator. A null
        // itemName throws NullPointerException.
        intTmp = itemName.getBytes(); // item name

        for (int i = 0; i < intTmp.length; i++) {
            res[cnt] = intTmp[i];
            cnt++;
        }

        // The cast drops any fraction, so a quantity of 2.5 is sent as 2.
        intTmp = DataConverter.intToCBDF((int) quantity); // quantity

        for (int i = 0; i < intTmp.length; i++) {
            res[cnt] = intTmp[i];
            cnt++;
        }

        doubleTmp = DataConverter.doubleToCBDF(price); // price

        for (int i = 0; i < doubleTmp.length; i++) {
            res[cnt] = doubleTmp[i];
            cnt++;
        }

        return Arrays.copyOf(res, cnt);
    }



}
