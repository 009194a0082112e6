package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.network.structures.DriverSubscriptionStatusChange;

/**
 * Команда устройтва -> сервер.
 * Подать машину на бонусный маршрут.
 */
public class SignCarToBonusRouteRequest implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 43).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 43;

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
     * ID маршрута.
     */
    @SerializedName("ROUTE_ID")
    public long ROUTE_ID;

    /**
     * привязанные к маршруту таксопарки сценариев.
     */
    @SerializedName("SUB_STATUS_CHANGE")
    public ArrayList<DriverSubscriptionStatusChange> SUB_STATUS_CHANGE;

}
