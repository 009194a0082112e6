package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.dev.taximeter.structures.AbsCounters;
import lorbetro.dev.taximeter.structures.Kenndaten;

/**
 * Device-to-server command that opens a driver shift (MESSAGE_TYPE 22). The driver is identified
 * by a typed code, a card read or a PIN, and the string fields for the ways not used may be empty.
 * Odometer, shift counters and Kenndaten taken at the start are sent along with it.
 */
public class StartDriverSession implements Serializable {
    /**
     * Номер сообщения (MESSAGE_TYPE = 22).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 22;

    /**
     * Уникальный ID пользователя.
     */
    @SerializedName("UID")
    public String UID;

    /**
     * Регистрационный код водителя, введенный
     * водителем вручную (может быть пустой строкой).
     */
    @SerializedName("DRIVER_NUMBER")
    public String DRIVER_NUMBER;

    /**
     * Содержимое карты водителя, если он приложил ее к ридеру на стойке.
     * (может быть пустой строкой).
     */
    @SerializedName("CARD_CODE")
    public String CARD_CODE;

    /**
     * Признак ввода пин-кода.
     */
    @SerializedName("IS_PIN_CODE")
    public boolean IS_PIN_CODE;

    /**
     * Пин-код водителя, введенный вручную.
     * (может быть пустой строкой или 0).
     */
    @SerializedName("PIN_CODE")
    public String PIN_CODE;

    /**
     * Способ регистрации смены.
     */
    @SerializedName("REG_TYPE")
    public int REG_TYPE;

    /**
     * Номер планшета (IMEI).
     */
    @SerializedName("IMEI")
    public String IMEI;

    /**
     * Идентификатор таксометра (MAC-адрес).
     */
    @SerializedName("MAC_ADDRESS")
    public String MAC_ADDRESS;

    /**
     * Показания одометра (пробег автомобиля).
     */
    @SerializedName("PCSU")
    public long PCSU;

    /**
     * Показания счетчиков смены с таксометра
     */
    @SerializedName("ABS_COUNTERS")
    public AbsCounters ABS_COUNTERS;

    /**
     * Показания таксометра на старте смены
     */
    @SerializedName("KENNDATEN")
    public Kenndaten KENNDATEN;
}
