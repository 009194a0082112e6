package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Device-to-server certificate check (MESSAGE_TYPE 50). The JSON keys Key and Qr are mixed case,
 * unlike the upper-case keys of the other commands, and must match exactly.
 */
public class VoucherRequest implements Serializable {

    /**
     * Номер сообщения (MESSAGE_TYPE = 50).
     */
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 50;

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
     * Ключ для верификации сертификата.
     */
    @SerializedName("Key")
    public String Key;

    /**
     * QR-код сертификата.
     */
    @SerializedName("Qr")
    public String Qr;
}
