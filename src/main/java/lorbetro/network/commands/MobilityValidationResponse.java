/*
 * Holds the reply to validation with redemption: status code, DATE_TIME string and AMOUNT.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Ответ на запрос для валидации с погашением
 */
public class MobilityValidationResponse implements Serializable {
    private static final long serialVersionUID = -2532144600136793360L;

    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;
    @SerializedName("DATE_TIME")
    public String DATE_TIME;
    /**
     * A String here, unlike the double AMOUNT of MobilityPaymentResponse, so any arithmetic needs
     * parsing first.
     */
    @SerializedName("AMOUNT")
    public String AMOUNT;
}
