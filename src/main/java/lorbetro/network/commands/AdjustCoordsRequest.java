/*
 * Request body for the adjust-coordinates message. Gson writes each field under its SerializedName
 * key, and MESSAGE_TYPE is fixed to the ADJUST_COORDS code so the server can tell which message
 * this body belongs to.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class AdjustCoordsRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.ADJUST_COORDS;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("ORDER_ID")
    public long ORDER_ID;
    @SerializedName("LAT")
    public double LAT;
    @SerializedName("LON")
    public double LON;
}
