/*
 * Request body with fixed MESSAGE_TYPE 100 for a shift's transaction list, keyed by UnitId and a
 * numeric ShiftId.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Получение истории транзакций смены
 */

public class GetShiftTransactionHistoryRequest implements Serializable {

    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 100;

    @SerializedName("UnitId")
    public String UnitId;

    @SerializedName("ShiftId")
    public long ShiftId;
}
