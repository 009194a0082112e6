/*
 * Request body with fixed MESSAGE_TYPE 15 asking for a card's full details by CARD_NUMBER from the
 * given IMEI.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Подготовленный запрос для получения полной информации о карте
 */

public class GetLoyaltyInfoRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 15;

    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("CARD_NUMBER")
    public String CARD_NUMBER;

    /**
     * Sent as a JSON boolean; false unless set.
     */
    @SerializedName("PERFORM_VALIDATION")
    public boolean PERFORM_VALIDATION;
}
