package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Команда устройтва -> сервер.
 * Текущая информация о местоположении экипажа
 */
public class WaypointRequest implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 38).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 38;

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
    public double LAT;

    /**
     * Долгота.
     */
    @SerializedName("LON")
    public double LON;
}
