/*
 * Request body for the unified card message, sending a card number and password together with the
 * order it applies to.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class CardUnifiedRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.CARD_UNIFIED;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("Card")
    public String Card;
    @SerializedName("Password")
    public String Password;
    /**
     * Defaults to true, so the request is sent as a ride start unless the caller sets it to false.
     */
    @SerializedName("StartRide")
    public boolean StartRide = true;
    @SerializedName("StartTime")
    public String StartTime;
    @SerializedName("OrderId")
    public long OrderId;
}
