/*
 * Request body that asks the server to continue a driver shift. It identifies the driver by
 * number, sends a PIN code or card code, and includes the device's MAC address.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContinueDriverShift implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.CONTINUE_DRIVER_SESSION;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("DRIVER_NUMBER")
    public String DRIVER_NUMBER;

    @SerializedName("PIN_CODE")
    public String PIN_CODE;

    /**
     * IS_PIN_CODE and REG_TYPE are sent as the caller sets them; nothing here ties them to which
     * of PIN_CODE and CARD_CODE is filled.
     */
    @SerializedName("IS_PIN_CODE")
    public boolean IS_PIN_CODE;

    @SerializedName("MAC_ADDRESS")
    public String MAC_ADDRESS;

    @SerializedName("REG_TYPE")
    public int REG_TYPE;

    @SerializedName("CARD_CODE")
    public String CARD_CODE;
}
