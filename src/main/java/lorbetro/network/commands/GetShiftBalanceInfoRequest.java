/*
 * Request body with fixed MESSAGE_TYPE 101 asking for a shift's balance, using camel-case keys
 * UnitId and ShiftId rather than IMEI/UID.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Получение баланса смены
 */

public class GetShiftBalanceInfoRequest implements Serializable {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = 101;

    @SerializedName("UnitId")
    public String UnitId;

    @SerializedName("ShiftId")
    public String ShiftId;
}
