package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Команда устройтва -> сервер.
 * Проверка тарифа.
 */
public class TariffVerificationRequest implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 35).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 35;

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
     * Контрольная сумма текущего тарифа.
     * Для проверки версий тарифа.
     */
    @SerializedName("ACTUAL_CRC")
    public String ACTUAL_CRC;

}
