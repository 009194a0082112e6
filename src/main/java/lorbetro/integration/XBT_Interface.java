/*
 * Callback contract behind XBT_Integration: each method matches a static forwarder there with the
 * same name and arguments. An implementation is registered through XBT_Integration.setInterface.
 * Response objects arrive exactly as the caller built them, with nothing checked in between.
 */
package lorbetro.integration;

import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;

public interface XBT_Interface {
    public void sendBatchToCQ();
    public void requestOrderId();
    public void requestOrderData();
    /**
     * Receives the two bytes exactly as they were given to XBT_Integration.taximeterState.
     */
    public void taximeterState(byte state, byte substate);
    public void wrongPassword();
    public void wrongTime();
    public void checkDistanceOnSTaxLaunch();
    public void synchronizeReceipt(ReadTripInfoResponse tripInfo);
    public void dataServiceStatus(boolean isConnected);
    public void wrongXtaximeterHash();
    public void paycheckAvailable(Paycheck paycheck);
    public void driverFinanceInfo(DriverFinanceInfoResponse financeInfo);
    public void driverBalanceInfo(GetShiftBalanceInfoResponse balanceInfo);
    public void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse historyInfo);
}
