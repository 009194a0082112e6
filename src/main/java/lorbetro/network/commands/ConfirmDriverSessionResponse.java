/*
 * Server reply to a driver session confirmation. VALIDATION_STATUS is the outcome code and
 * SHIFT_ID identifies the shift. Two getStatus overloads turn the code into text: one with fixed
 * English strings for logs, one with localized Android string resources. Both recognize the same
 * codes (0 to 13, 30 to 35 and 666), so a code added to one switch has to be added to the other to
 * keep them in step.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

@SuppressWarnings("unused")
public class ConfirmDriverSessionResponse implements Serializable {

    private static final long serialVersionUID = -4721089154980868581L;
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * Gson leaves this null when the reply has no SHIFT_ID key.
     */
    @SerializedName("SHIFT_ID")
    public String SHIFT_ID;

    /**
     * Returns fixed English text with the code in front, such as "2 - Already has session". A code
     * outside the listed set, say 20, becomes "20 - Unknown validation code".
     */
    public String getStatus() {
        switch (VALIDATION_STATUS) {
            case 666:
                return "666 - Server error";
            case 0:
                return "0 - OK";
            case 1:
                return "1 - No confirmation";
            case 2:
                return "2 - Already has session";
            case 3:
                return "3 - Can't reset tablet";
            case 4:
                return "4 - Can't set tablet";
            case 5:
                return "5 - Can't reset car";
            case 6:
                return "6 - Can't set car";
            case 7:
                return "7 - Can't reset unit";
            case 8:
                return "8 - Can't set unit";
            case 9:
                return "9 - Can't send to server";
            case 10:
                return "10 - No medicine permission";
            case 11:
                return "11 - No technical permission";
            case 12:
                return "12 - No shift permission";
            case 13:
                return "13 - No bank payment";
            // Codes jump from 13 to 30, so 14 to 29 fall through to the default branch.
            case 30:
                return "30 - Can't close old shifts";
            case 31:
                return "31 - Can't start shift";
            case 32:
                return "32 - Can't find car";
            case 33:
                return "33 - Zyan server error";
            case 34:
                return "34 - No car";
            case 35:
                return "35 - No company";
            default:
                return VALIDATION_STATUS + " - Unknown validation code";
        }
    }

    /**
     * Localized form of the same mapping. Each known code reads a resource named shift_confirm_
     * plus the code in two digits, or shift_confirm_666 for 666.
     */
    public String getStatus(Context c) {
        switch (VALIDATION_STATUS) {
            case 666:
                return c.getString(R.string.shift_confirm_666);
            case 0:
                return c.getString(R.string.shift_confirm_00);
            case 1:
                return c.getString(R.string.shift_confirm_01);
            case 2:
                return c.getString(R.string.shift_confirm_02);
            case 3:
                return c.getString(R.string.shift_confirm_03);
            case 4:
                return c.getString(R.string.shift_confirm_04);
            case 5:
                return c.getString(R.string.shift_confirm_05);
            case 6:
                return c.getString(R.string.shift_confirm_06);
            case 7:
                return c.getString(R.string.shift_confirm_07);
            case 8:
                return c.getString(R.string.shift_confirm_08);
            case 9:
                return c.getString(R.string.shift_confirm_09);
            case 10:
                return c.getString(R.string.shift_confirm_10);
            case 11:
                return c.getString(R.string.shift_confirm_11);
            case 12:
                return c.getString(R.string.shift_confirm_12);
            case 13:
                return c.getString(R.string.shift_confirm_13);
            case 30:
                return c.getString(R.string.shift_confirm_30);
            case 31:
                return c.getString(R.string.shift_confirm_31);
            case 32:
                return c.getString(R.string.shift_confirm_32);
            case 33:
                return c.getString(R.string.shift_confirm_33);
            case 34:
                return c.getString(R.string.shift_confirm_34);
            case 35:
                return c.getString(R.string.shift_confirm_35);
            // For an unknown code such as 14, the result is "14 - " followed by the
            // shift_confirm_xx string.
            default:
                return VALIDATION_STATUS + " - " + c.getString(R.string.shift_confirm_xx);
        }
    }
}
