/*
 * Request body with fixed MESSAGE_TYPE 4 to charge a card, carrying only the device IMEI and the
 * amount SUM.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Подготовленный запрос для списания средств с карты
 */
public class MobilityPayment implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 4;
    @SerializedName("IMEI")
    public String IMEI;
    @SerializedName("SUM")
    public double SUM;
}
