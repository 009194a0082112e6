/*
 * Holds the payment reply: a validation code, the DATE_TIME string and AMOUNT as a double.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Ответ на запрос для списания средств с карты
 */
public class MobilityPaymentResponse implements Serializable {
    @Expose
    private static final long serialVersionUID = 7337488998413820676L;

    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;
    @SerializedName("DATE_TIME")
    public String DATE_TIME;
    @SerializedName("AMOUNT")
    public double AMOUNT;
}
