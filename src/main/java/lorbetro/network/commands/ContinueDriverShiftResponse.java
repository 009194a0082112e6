/*
 * Server reply to a continue-shift request. VALIDATION_STATUS is the outcome, and the driver name,
 * driver number and car number come back with it. Two getStatus overloads render the code, one as
 * fixed English text for logs and one from localized resources. Both cover the same codes: 0 to
 * 11, 30 to 35 and 666. These numbers overlap with ConfirmDriverSessionResponse but carry
 * different texts, so each class must be read with its own table.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

@SuppressWarnings("unused")
public class ContinueDriverShiftResponse implements Serializable {

    private static final long serialVersionUID = -7262115101550513642L;
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * DRIVER_NAME, DRIVER_NUMBER and CAR_NUMBER stay null when the reply leaves them out.
     */
    @SerializedName("DRIVER_NAME")
    public String DRIVER_NAME;

    @SerializedName("DRIVER_NUMBER")
    public String DRIVER_NUMBER;

    @SerializedName("CAR_NUMBER")
    public String CAR_NUMBER;


    /**
     * Returns the English line with the code in front, so 8 gives "8 - Car is blocked". Anything
     * unlisted, such as 12, gives "12 - Unknown validation code".
     */
    public String getStatus() {
        switch (VALIDATION_STATUS) {
            case 666:
                return "666 - Server Error";
            case 0:
                return "0 - OK";
            case 1:
                return "1 - No driver";
            case 2:
                return "2 - No board";
            case 3:
                return "3 - No shift";
            case 4:
                return "4 - Car not on board";
            case 5:
                return "5 - Driver not active";
            case 6:
                return "6 - No car";
            case 7:
                return "7 - Car not active";
            case 8:
                return "8 - Car is blocked";
            case 9:
                return "9 - Car is blocked on time";
            case 10:
                return "10 - Incorrect MAC address";
            case 11:
                return "11 - Not enough time";
            // 11 is the last low code, so 12 to 29 go to the default branch.
            case 30:
                return "30 - Driver has no company";
            case 31:
                return "31 - Car has no company";
            case 32:
                return "32 - No tablet";
            case 33:
                return "33 - Tablet has no company";
            case 34:
                return "34 - No compatible company";
            case 35:
                return "35 - No compatible car";
            default:
                return VALIDATION_STATUS + " - Unknown validation code";
        }
    }

    /**
     * Localized counterpart. Each known code reads shift_continue_ followed by its two-digit
     * number or 666. Unknown codes return the number, " - " and the shift_continue_xx text, so the
     * two overloads must be changed together.
     */
    public String getStatus(Context c) {
        switch (VALIDATION_STATUS) {
            case 666:
                return c.getString(R.string.shift_continue_666);
            case 0:
                return c.getString(R.string.shift_continue_00);
            case 1:
                return c.getString(R.string.shift_continue_01);
            case 2:
                return c.getString(R.string.shift_continue_02);
            case 3:
                return c.getString(R.string.shift_continue_03);
            case 4:
                return c.getString(R.string.shift_continue_04);
            case 5:
                return c.getString(R.string.shift_continue_05);
            case 6:
                return c.getString(R.string.shift_continue_06);
            case 7:
                return c.getString(R.string.shift_continue_07);
            case 8:
                return c.getString(R.string.shift_continue_08);
            case 9:
                return c.getString(R.string.shift_continue_09);
            case 10:
                return c.getString(R.string.shift_continue_10);
            case 11:
                return c.getString(R.string.shift_continue_11);
            case 30:
                return c.getString(R.string.shift_continue_30);
            case 31:
                return c.getString(R.string.shift_continue_31);
            case 32:
                return c.getString(R.string.shift_continue_32);
            case 33:
                return c.getString(R.string.shift_continue_33);
            case 34:
                return c.getString(R.string.shift_continue_34);
            case 35:
                return c.getString(R.string.shift_continue_35);
            default:
                return VALIDATION_STATUS + " - " + c.getString(R.string.shift_continue_xx);
        }
    }
}
