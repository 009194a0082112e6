/*
 * A reply to the end-of-trip message that carries one ErrorCode, which getStatus turns into text
 * for display.
 */
package lorbetro.clicktaxi.cmds;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.xbt2.R;

public class EndOfTripResponse extends CtMessage {

    private static final long serialVersionUID = 4764707881668325820L;

    @SerializedName("ErrorCode")
    public int ErrorCode; // 0 - OK

    /**
     * Codes 0 and 666 read localized resources and codes 1 to 3 return fixed English strings
     * without touching context. Any other code gives the number plus the localized unknown text,
     * so 7 becomes "7 - " followed by that text. context must be non-null for every code except 1
     * to 3.
     */
    public String getStatus(Context context) {
        String status;
        switch (ErrorCode) {
            case 0: {
                status = context.getString(R.string.common_ec_srv_ok);
                break;
            }
            case 1: {
                status = "No order";
                break;
            }
            case 2: {
                status = "No brand";
                break;
            }
            case 3: {
                status = "No client";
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
