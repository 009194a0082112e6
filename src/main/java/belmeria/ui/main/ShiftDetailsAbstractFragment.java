/*
 * Declares the callbacks a shift-details fragment must implement to receive a driver's shift
 * transaction history, shift balance info, shift info, balance text and finance info; it holds no
 * state or logic of its own.
 */
package belmeria.ui.main;

import androidx.fragment.app.Fragment;

import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.utils.DriverShiftInfo;

public abstract class ShiftDetailsAbstractFragment extends Fragment{
    public abstract void updateDiverShiftTransactionHistory(GetShiftTransactionHistoryResponse transactionHistory);
    public abstract void updateDriverBalanceInfo(GetShiftBalanceInfoResponse balanceInfo);
    public abstract void updateDriverShiftInfo(DriverShiftInfo driverShiftInfo);
    public abstract void updateDriverBalance(String balance);
    public abstract void updateDriverFinanceInfo(DriverFinanceInfoResponse info);
}
