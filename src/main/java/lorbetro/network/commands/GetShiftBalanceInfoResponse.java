/*
 * Carries a shift's price and distance totals split into card and non-card trips, the Balance and
 * a count of not-accepted shifts, as filled by Gson. getStatus turns the Error code into a
 * localized message.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

/**
 * Ответ на запрос получения баланса смены
 */

@SuppressWarnings("all")
public class GetShiftBalanceInfoResponse implements Serializable {

    /**
     * 0 - Ok, 666 - системная ошибка, 1000 - No shift, 1001 - No driver
     */
    @SerializedName("Error")
    public int Error;

    @SerializedName("TotalPriceWithoutCard")
    public double TotalPriceWithoutCard;

    @SerializedName("TotalPriceWithCard")
    public double TotalPriceWithCard;

    @SerializedName("TotalDistanceWithoutCard")
    public double TotalDistanceWithoutCard;

    @SerializedName("TotalDistanceWithCard")
    public double TotalDistanceWithCard;

    @SerializedName("Balance")
    public double Balance;

    /**
     * A long count; Gson leaves it 0 when the key is missing.
     */
    @SerializedName("NotAcceptedShiftsCount")
    public long NotAcceptedShiftsCount;

    /**
     * Uses the shift_history strings for 1000 and 1001 and common strings for 0 and 666; any other
     * code, say 42, becomes "42 - " followed by the common unknown-code text.
     */
    public String getStatus(Context context) {
        switch (Error) {
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            case 1000:
                return context.getString(R.string.shift_history_1000);
            case 1001:
                return context.getString(R.string.shift_history_1001);
            default:
                return Error + " - " + context.getString(R.string.common_ec_unknown);
        }
    }
}
