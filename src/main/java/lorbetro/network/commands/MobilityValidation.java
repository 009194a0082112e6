/*
 * Request body with fixed MESSAGE_TYPE 1 for validation with redemption, sending IMEI, the amount
 * SUM and a constant CARD_NUMBER.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Подготовленный запрос для валидации с погашением
 */
public class MobilityValidation implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 1;
    @SerializedName("IMEI")
    public String IMEI;
    /**
     * Final and initialized, so every instance sends the same literal.
     */
    @SerializedName("CARD_NUMBER")
    public final String CARD_NUMBER = "MOBILLY";
    @SerializedName("SUM")
    public double SUM;
}
