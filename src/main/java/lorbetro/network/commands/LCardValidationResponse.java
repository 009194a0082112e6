/*
 * Carries the result of a loyalty card validation: status code, discount, owner, card type and
 * subtype id, points and an ALLOW_REGISTER flag, all set by Gson.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Ответ на запрос для валидации лояльной карты
 */

public class LCardValidationResponse implements Serializable {
    private static final long serialVersionUID = -892897113706619944L;

    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * A double; 0.0 when the reply omits it.
     */
    @SerializedName("DISCOUNT")
    public double DISCOUNT;

    @SerializedName("OWNER")
    public String OWNER;

    @SerializedName("CARD_TYPE")
    public String CARD_TYPE;

    @SerializedName("POINTS")
    public int POINTS;

    @SerializedName("CARD_SUB_TYPE_ID")
    public int CARD_SUB_TYPE_ID;

    @SerializedName("ALLOW_REGISTER")
    public boolean ALLOW_REGISTER;

}
