/*
 * Holds the server's result code for closing a driver's shift and offers two readings of it:
 * getStatus() returns fixed English text prefixed with the number, for logs, and
 * getStatus(Context) returns the matching shift_end_ string resource for display. Both switches
 * cover the same codes, 0 to 8, 30 to 35 and 666, and fall back to the raw number with a generic
 * suffix, so a new code has to be added to both.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

/**
 * Команда сервер -> устройство.
 * Ответ на остановку (закрытие) смены.
 */
public class TerminateDriverSessionResponse implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -789104539990977346L;

    /**
     * Код ответа о результате остановки смены.
     */
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * Получить описание кода ошибки
     */
    public String getStatus() {
        // str is set by every branch, including the default, before the single return.
        String str;

        // A reply without VALIDATION_STATUS leaves the int at 0, which reads as "0 - OK".
        switch (VALIDATION_STATUS) {
            case 0:
                str = "0 - OK";
                break;
            case 1:
                str = "1 - Can't reset tablet";
                break;
            case 2:
                str = "2 - Can't reset car";
                break;
            case 3:
                str = "3 - Can't reset unit";
                break;
            case 4:
                str = "4 - Can't send to server";
                break;
            case 5:
                str = "5 - No car or driver";
                break;
            case 6:
                str = "6 - No shift at cache!";
                break;
            case 7:
                str = "7 - Cannot terminate shift!";
                break;
            case 8:
                str = "8 - Cannot terminate shift due to active order!";
                break;
            // Codes 9 to 29 are not listed and fall to the default, e.g. 12 gives "12 - Unknown
            // validation code".
            case 30:
                str = "30 - Can't find car";
                break;
            case 31:
                str = "31 - On order" ;
                break;
            case 32:
                str = "32 - Can't reset queue";
                break;
            case 33:
                str = "33 - Zyan server error";
                break;
            case 34:
                str = "34 - No car";
                break;
            case 35:
                str = "35 - No company";
                break;
            case 666:
                str = "666 - Server error";
                break;
            default:
                str = VALIDATION_STATUS + " - Unknown validation code";
                break;
        }
        return str;
    }

    /**
     * Needs a non-null Context since each branch calls ctx.getString; the case labels mirror
     * getStatus() one for one.
     */
    public String getStatus(Context ctx) {
        String ret;

        switch (VALIDATION_STATUS) {
            case 0:
                ret = ctx.getString(R.string.shift_end_00);
                break;
            case 1:
                ret = ctx.getString(R.string.shift_end_01);
                break;
            case 2:
                ret = ctx.getString(R.string.shift_end_02);
                break;
            case 3:
                ret = ctx.getString(R.string.shift_end_03);
                break;
            case 4:
                ret = ctx.getString(R.string.shift_end_04);
                break;
            case 5:
                ret = ctx.getString(R.string.shift_end_05);
                break;
            case 6:
                ret = ctx.getString(R.string.shift_end_06);
                break;
            case 7:
                ret = ctx.getString(R.string.shift_end_07);
                break;
            case 8:
                ret = ctx.getString(R.string.shift_end_08);
                break;
            // The 30-series resources follow the same numbering as the English messages above.
            case 30:
                ret = ctx.getString(R.string.shift_end_30);
                break;
            case 31:
                ret = ctx.getString(R.string.shift_end_31);
                break;
            case 32:
                ret = ctx.getString(R.string.shift_end_32);
                break;
            case 33:
                ret = ctx.getString(R.string.shift_end_33);
                break;
            case 34:
                ret = ctx.getString(R.string.shift_end_34);
                break;
            case 35:
                ret = ctx.getString(R.string.shift_end_35);
                break;
            case 666:
                ret = ctx.getString(R.string.shift_end_666);
                break;
            default:
                // Default example: 40 becomes "40 - " plus the shift_end_xx text, keeping the code
                // visible to the user.
                ret = VALIDATION_STATUS + " - " + ctx.getString(R.string.shift_end_xx);
                break;
        }
        return ret;
    }
}
