/*
 * Request body that reports one calibration run to the server. It pairs the GPS start point, end
 * point and GPS distance with the taximeter's start and end kilometre readings and its own
 * distance.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CalibratorLogRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.CALIBRATOR_LOG;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("START_LAT")
    public double START_LAT;
    @SerializedName("START_LON")
    public double START_LON;
    @SerializedName("FINAL_LAT")
    public double FINAL_LAT;
    @SerializedName("FINAL_LON")
    public double FINAL_LON;
    /**
     * KM_GPS and KM_TAX are sent exactly as the caller sets them; nothing here derives them from
     * the coordinates or the readings.
     */
    @SerializedName("KM_GPS")
    public double KM_GPS;
    @SerializedName("TAX_START_KM")
    public double TAX_START_KM;
    @SerializedName("TAX_FINAL_KM")
    public double TAX_FINAL_KM;
    @SerializedName("KM_TAX")
    public double KM_TAX;
}
