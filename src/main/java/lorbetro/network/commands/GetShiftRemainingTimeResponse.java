/*
 * Holds the remaining shift time and a validation code; getStringTime formats REMAIN_TIME through
 * Utils.formatTime, and getStatus localizes the code, with 1 to 3 using shift_time strings and 0
 * and 666 the common server strings.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class GetShiftRemainingTimeResponse implements Serializable {

    private static final long serialVersionUID = -650092027488064914L;

    @SerializedName("REMAIN_TIME")
    public long REMAIN_TIME;

    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    public String getStringTime() {
        return Utils.formatTime(REMAIN_TIME);
    }

    public String getStatus(Context context) {
        switch (VALIDATION_STATUS) {
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 1:
                return context.getString(R.string.shift_time_01);
            case 2:
                return context.getString(R.string.shift_time_02);
            case 3:
                return context.getString(R.string.shift_time_03);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            default:
                // Unknown codes, e.g. 4, give "4 - " followed by the common unknown text.
                return VALIDATION_STATUS + " - " + context.getString(R.string.common_ec_unknown);
        }
    }
}
