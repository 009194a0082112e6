package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Команда устройтва -> сервер.
 * Заявка на заказ ко времени.
 */
public class PlanningDateTimeRequest implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 36).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 36;

    /**
     * Уникальный ID пользователя.
     */
    @SerializedName("UID")
    public String UID;

    /**
     * Номер планшета (IMEI).
     */
    @SerializedName("IMEI")
    public String IMEI;

    /**
     * Широта.
     */
    @SerializedName("LAT")
    public Double LAT;

    /**
     * Долгота.
     */
    @SerializedName("LON")
    public Double LON;

    /**
     * Адрес клиента.
     */
    @SerializedName("ADDR")
    public String ADDR;

    /**
     * ID заказа (при редактировании).
     */
    @SerializedName("ORDER_ID")
    public long ORDER_ID;

    /**
     * Максимальное расстояние поиска машины для выполнения заказа.
     */
    @SerializedName("DISTANCE")
    public long DISTANCE;

    /**
     * Время подачи машины.
     */
    @SerializedName("TIME")
    public long TIME;

}
