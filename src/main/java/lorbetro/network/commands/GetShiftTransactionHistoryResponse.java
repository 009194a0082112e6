/*
 * Returns the transactions created during a shift as a list of ShiftHistoryTransaction, plus an
 * Error code that getStatus localizes with the same mapping as the other shift replies.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.network.structures.ShiftHistoryTransaction;
import lorbetro.xbt2.R;

/**
 * Ответ на запрос получения истории транзакций смены
 */

@SuppressWarnings("all")
public class GetShiftTransactionHistoryResponse implements Serializable{

    /**
     * 0 - Ok, 666 - системная ошибка, 1000 - No shift, 1001 - No driver
     */
    @SerializedName("Error")
    public int Error;

    /**
     * Null rather than empty when the reply lacks CreatedTransactions, since Gson leaves missing
     * fields unset.
     */
    @SerializedName("CreatedTransactions")
    public ArrayList<ShiftHistoryTransaction> CreatedTransactions;

    public String getStatus(Context context) {
        switch (Error) {
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            case 1000:
                return context.getString(R.string.shift_history_1000);
            case 1001:
                return context.getString(R.string.shift_history_1001);
            default:
                // E.g. Error 5 becomes "5 - " plus the common unknown text.
                return Error + " - " + context.getString(R.string.common_ec_unknown);
        }
    }
}
