/*
 * Server reply listing DriverSubscriptionStatus entries together with a RouteId and a
 * VALIDATION_STATUS code. getStatus renders the code as localized text, and toString builds a
 * three-line summary for logs.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.network.structures.DriverSubscriptionStatus;
import lorbetro.xbt2.R;

@SuppressWarnings("unused")
public class DriverSubscriptionStatusesResponse implements Serializable {
    private static final long serialVersionUID = 7832825197691285507L;
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    @SerializedName("RouteId")
    public long RouteId;
    /**
     * Gson fills this list from the JSON array. It stays null if the key is missing, and toString
     * then prints "null".
     */
    @SerializedName("DriverSubscriptionStatus")
    public ArrayList<DriverSubscriptionStatus> DriverSubscriptionStatus;

    /**
     * Besides the shared 0 and 666 texts, code 2 has its own resource. Any other code, say 3,
     * yields "3 - " and the unknown-code text.
     */
    public String getStatus(Context context) {
        switch (VALIDATION_STATUS) {
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 2:
                return context.getString(R.string.driver_subscribe_status_02);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            default:
                return VALIDATION_STATUS + " - " + context.getString(R.string.common_ec_unknown);
        }
    }

    @Override
    public String toString() {
        String str = "";
        str += "RouteId: " + RouteId + "\n";
        // Concatenation calls ArrayList.toString, which prints each element with its own toString.
        str += "Subscriptions: " + DriverSubscriptionStatus + "\n";
        str += "Answer: " + VALIDATION_STATUS;
        return str;
    }
}
