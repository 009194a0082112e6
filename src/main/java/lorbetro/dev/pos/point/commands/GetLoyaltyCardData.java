/*
 * Holds up to six fields of a received loyalty-card reply, decodes the sixth into named entries,
 * and maps the status field to a message. Fields arrive by index through setParameter;
 * parseLoyaltyData must then be called before getLHVCardNumber can return anything but an empty
 * string.
 */
package lorbetro.dev.pos.point.commands;

import java.util.Hashtable;

import lorbetro.log.Log;

public class GetLoyaltyCardData extends Command {


    public byte[] packetNr;
    public byte[] df1;
    public byte[] df2;
    public byte[] df3;
    public byte[] df4;
    public byte[] df5;

    /**
     * Null until parseLoyaltyData sees a non-empty df5; each such parse replaces the whole table.
     */
    private Hashtable<String, String> loyaltyFields;

    public GetLoyaltyCardData() {
    }

    /**
     * Indexes 0 to 5 fill packetNr and df1 to df5; any other index is ignored.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {
        switch (dataField) {
            case 0:
                packetNr = data;
                break;
            case 1:
                df1 = data;
                break;
            case 2:
                df2 = data;
                break;
            case 3:
                df3 = data;
                break;
            case 4:
                df4 = data;
                break;
            case 5:
                df5 = data;
                break;
        }
    }

    /**
     * Reads df5 as records of key, byte 31, value, byte 30, so "DF53"+31+"1234"+30 stores
     * DF53→1234. Bytes after the last 30 are dropped. The word buffer can hold all of df5 because
     * pos never exceeds the bytes read since the last separator.
     */
    public void parseLoyaltyData() {
        if ((df5 == null) || (df5.length == 0))
            return;

        byte[] word = new byte[df5.length];

        int pos = 0;

        String key = "";
        loyaltyFields = new Hashtable<String, String>();

        for (int i = 0; i < df5.length; i++) {
            if (df5[i] == (byte) 31) {
                key = new String(word, 0, pos);
                pos = 0;
            } else {
                if (df5[i] == (byte) 30) {
                    String value = new String(word, 0, pos);
                    loyaltyFields.put(key, value);
                    key = "";
                    pos = 0;
                } else {
                    word[pos] = df5[i];
                    pos++;
                }
            }
        }

        Log.d("LCARD", "loyalty fields = " + loyaltyFields.toString());
    }

    /**
     * Returns an empty string when parsing has not run or the DF53 entry is absent.
     */
    public String getLHVCardNumber() {
        if ((loyaltyFields != null) && (loyaltyFields.containsKey("DF53")))
            return loyaltyFields.get("DF53");
        return "";
    }

    /**
     * The two-character "99" is checked first; otherwise only the first character decides, so "0"
     * and "05" both map to success. df2 must be set and non-empty.
     */
    public String getStatusCode() {
        if ((df2.length == 2) && (df2[0] == '9') && (df2[1] == '9'))
            return "system error";

        switch (df2[0]) {
            case '0':
                return "operation processed successful";
            case '1':
                return "unknown or missing information type";
            case '2':
                return "loyalty card data read not allowed for card type";
            case '3':
                return "loyalty card data read error";
            case '4':
                return "loyalty card reader absent or defective";
            case '5':
                return "unknown card";
            case '6':
                return "loyalty card read timeout";
            case '7':
                return "loyalty card read operation cancelled";
        }

        return "unknown status code";
    }

    /**
     * packetNr, df1 and df2 must be set; the other three are printed only when present.
     */
    public String toString() {
        String str = "";

        str += "PCK = " + (new String(packetNr)) + "\n";
        str += "DF1 = " + (new String(df1)) + "\n";
        str += "DF2 = " + (new String(df2)) + "\n";

        if (df3 != null)
            str += "DF3 = " + (new String(df3)) + "\n";
        if (df4 != null)
            str += "DF4 = " + (new String(df4)) + "\n";
        if (df5 != null)
            str += "DF5 = " + (new String(df5)) + "\n";


        return str;
    }
}
