/*
 * Gson-mapped pair of a destination id and a subscribed flag.
 */
package lorbetro.network.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DriverSubscriptionStatusChange implements Serializable {
    @SerializedName("DestinationId")
    public long DestinationId;

    @SerializedName("Subscribed")
    public boolean Subscribed;
}
