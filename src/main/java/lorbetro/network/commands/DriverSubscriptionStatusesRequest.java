/*
 * Request body sent under the GET_BONUS_ROUTES code, carrying the UID and IMEI identifiers and a
 * latitude and longitude.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DriverSubscriptionStatusesRequest {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.GET_BONUS_ROUTES;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("LAT")
    public double LAT;
    @SerializedName("LON")
    public double LON;
}
