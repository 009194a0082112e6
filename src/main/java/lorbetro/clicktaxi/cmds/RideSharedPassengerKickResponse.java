/*
 * A reply to the passenger kick request, holding one ErrorCode that isSuccess tests and getStatus
 * renders as localized text.
 */
package lorbetro.clicktaxi.cmds;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.xbt2.R;

public class RideSharedPassengerKickResponse extends CtMessage {

    private static final long serialVersionUID =  6546953974895592522L;

    @SerializedName("ErrorCode")
    public int ErrorCode; // 0 - OK

    /**
     * This is true only for code 0, and 666 or any other nonzero code counts as failure.
     */
    public boolean isSuccess() {
        return ErrorCode == 0;
    }

    /**
     * There is no case for 2, so code 2 falls to the default and reads "2 - " plus the
     * unknown-code text. context must be non-null on every path.
     */
    public String getStatus(Context context) {
        String status;
        switch (ErrorCode) {
            case 0: {
                status = context.getString(R.string.common_ec_srv_ok);
                break;
            }
            case 1: {
                status = context.getString(R.string.clicktaxi_kick_rs_passenger_01);
                break;
            }
            case 3: {
                status = context.getString(R.string.clicktaxi_kick_rs_passenger_03);
                break;
            }
            case 666: {
                status = context.getString(R.string.common_ec_srv_666);
                break;
            }
            default: {
                status = ErrorCode + " - " + context.getString(R.string.common_ec_unknown);
                break;
            }
        }

        return status;
    }

}
