/*
 * Request body with fixed MESSAGE_TYPE 45 asking for the remaining shift time for the given IMEI
 * and UID.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetShiftRemainingTimeRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 45;
    @SerializedName("IMEI")
    public String IMEI;
    @SerializedName("UID")
    public String UID;
}
