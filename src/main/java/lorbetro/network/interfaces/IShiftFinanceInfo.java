/*
 * Callbacks delivering shift finance data. Balance, shift history, transaction history and
 * remaining shift time each arrive as their own response type. Connection problems and socket
 * timeouts have separate failure callbacks.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;

public interface IShiftFinanceInfo {
    void driverShiftBalanceInfo(GetShiftBalanceInfoResponse response);

    void driverShiftHistory(GetShiftHistoryResponse response);
    void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse response);
    void remainingShiftTimeResponse(GetShiftRemainingTimeResponse response);

    void connectionProblem();
    void socketTimeout();
}
