/*
 * Describes one shift as returned by the server: its id, start and end times as strings, driver
 * and car identifiers, card and non-card price and distance totals, trip count and balance.
 * getStatus maps the Error code to localized text with the same table as the shift balance and
 * transaction history replies.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import lorbetro.xbt2.R;

/**
 * Ответ на запрос получения информации о смене
 */

@SuppressWarnings("all")
public class GetShiftHistoryResponse implements Serializable {

    /**
     * 0 - Ok, 666 - системная ошибка, 1000 - No shift, 1001 - No driver
     */
    @SerializedName("Error")
    public int Error;

    /**
     * A long here, while GetShiftBalanceInfoRequest sends ShiftId as a String and
     * GetShiftTransactionHistoryRequest as a long, so converting between them is up to the calling
     * code.
     */
    @SerializedName("ShiftId")
    public long ShiftId;

    @SerializedName("ShiftStart")
    public String ShiftStart;

    @SerializedName("ShiftEnd")
    public String ShiftEnd;

    @SerializedName("_shiftStartDate")
    private Date _shiftStartDate;

    @SerializedName("_shiftEndDate")
    private Date _shiftEndDate;

    @SerializedName("DriverSecondCompany")
    public String DriverSecondCompany;

    @SerializedName("DriverCode")
    public String DriverCode;

    @SerializedName("DriverLicence")
    public String DriverLicence;

    @SerializedName("DriverVat")
    public String DriverVat;

    @SerializedName("CarNr")
    public String CarNr;

    @SerializedName("TotalPriceWithoutCard")
    public double TotalPriceWithoutCard;

    @SerializedName("TotalPriceWithCard")
    public double TotalPriceWithCard;

    @SerializedName("TotalDistanceWithoutCard")
    public double TotalDistanceWithoutCard;

    @SerializedName("TotalDistanceWithCard")
    public double TotalDistanceWithCard;

    @SerializedName("TotalTrips")
    public long TotalTrips;

    @SerializedName("Balance")
    public double Balance;

    /**
     * 1000 and 1001 use shift_history strings, 0 and 666 the common server strings; anything else,
     * e.g. 7, returns "7 - " plus the common unknown text.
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
