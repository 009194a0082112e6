package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.dev.taximeter.structures.AbsCounters;
import lorbetro.dev.taximeter.structures.Kenndaten;

/**
 * Отправка завершения смены на сервер.
 */
public class TerminateDriverSession implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 24).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 24;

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
     * Показания одометра (пробег автомобиля).
     */
    @SerializedName("PCSU")
    public long PCSU;

    /**
     * Пробег автомобиля.
     */
    @SerializedName("ODOMETER")
    public double ODOMETER;

    /**
     * Показания счетчиков смены с таксометра
     */
    @SerializedName("ABS_COUNTERS")
    public AbsCounters ABS_COUNTERS;

    /**
     * Показания таксометра
     */
    @SerializedName("KENNDATEN")
    public Kenndaten KENNDATEN;
}
