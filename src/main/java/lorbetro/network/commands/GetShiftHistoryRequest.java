/*
 * Request body with fixed MESSAGE_TYPE 102 for one shift's details, sending the UnitId and an Nr
 * value.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Получение информации о смене
 */

public class GetShiftHistoryRequest implements Serializable {

    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 102;

    @SerializedName("Nr")
    public int Nr;

    @SerializedName("UnitId")
    public String UnitId;
}
