package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

/**
 * Получение добавочной информации для заказа по ИД заказа
 */

public class GetAdditionalOrderInfoRequest {
    /**
     * The constant 34 identifies this request type to the server. Gson serializes final instance
     * fields, so it is always sent.
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 34;

    @SerializedName("IMEI")
    public String IMEI;
    @SerializedName("UID")
    public String UID;
    @SerializedName("ORDER_ID")
    public long ORDER_ID;
}
