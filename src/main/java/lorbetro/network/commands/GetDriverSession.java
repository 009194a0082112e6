/*
 * Request body with fixed MESSAGE_TYPE 21, carrying the device IMEI, a UID and a Kenndaten
 * structure under the annotated keys.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import lorbetro.dev.taximeter.structures.Kenndaten;

public class GetDriverSession {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 21;

    @SerializedName("IMEI")
    public String IMEI;
    @SerializedName("UID")
    public String UID;
    @SerializedName("KENNDATEN")
    public Kenndaten KENNDATEN;
}
