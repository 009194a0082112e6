/*
 * Request body that confirms a driver session with the server and sends the odometer reading.
 * Unlike most requests here, it has no UID field.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ConfirmDriverSession implements Serializable {

    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.CONFIRM_DRIVER_SESSION;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("ODOMETER")
    public double ODOMETER;
}
