/*
 * A reply listing a shared order and its passengers, with an ErrorCode that isSuccess checks and
 * getStatus renders. Unlike the other replies, it neither extends CtMessage nor implements
 * Serializable.
 */
package lorbetro.clicktaxi.cmds;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.xbt2.R;

public class RideSharedPassengersResponse {

    @SerializedName("ErrorCode")
    public int ErrorCode; // 0 - OK

    /**
     * Gson leaves this null, not an empty list, when the JSON has no Clients key, so check it
     * before iterating.
     */
    @SerializedName("Clients")
    public ArrayList<RSPassenger> Clients;

    @SerializedName("Order")
    public RSOrder Order;

    public boolean isSuccess() {
        return ErrorCode == 0;
    }

    /**
     * Only codes 0, 1 and 666 have their own text. Any other code, for example 3, becomes "3 - "
     * plus the unknown-code text, and context is read on every path.
     */
    public String getStatus(Context context) {
        String status;
        switch (ErrorCode) {
            case 0: {
                status = context.getString(R.string.common_ec_srv_ok);
                break;
            }
            case 1: {
                status = context.getString(R.string.clicktaxi_rs_passengers_01);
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
