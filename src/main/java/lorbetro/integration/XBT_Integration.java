/*
 * Forwards events from the Bluetooth and network layers to one registered XBT_Interface through
 * static methods, so callers need no reference to it. Each forwarder checks the shared activity
 * field and drops the event when no interface is set. Events raised before setInterface, or after
 * it is given null, are therefore lost rather than queued. Arguments pass through unchanged, with
 * no copying or checks.
 */
package lorbetro.integration;

import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;

public class XBT_Integration {
    
    public static final String ACTION_RECEIVE_DATA = "lorbetro.integration.ACTION_RECEIVE_DATA";
    
    /**
     * Holds the single receiver; each setInterface call replaces the previous one, so only the
     * most recently set interface gets events.
     */
    static XBT_Interface activity;
    
    public static void setInterface(XBT_Interface _activity) {
        activity = _activity;
    }
    
    public static void paycheckAvailable(Paycheck paycheck) {
        if (activity != null)
            activity.paycheckAvailable(paycheck);
    }

    public static void sendBatchToCQ() {
        if (activity != null)
            activity.sendBatchToCQ();
    }

    public static void requestOrderData() {
        if (activity != null)
            activity.requestOrderData();
    }

    public static void requestOrderId() {
        if (activity != null)
            activity.requestOrderId();
    }

    /**
     * The state and substate bytes are handed over raw; this class does not interpret them.
     */
    public static void taximeterState(byte state, byte substate) {
        if (activity != null)
            activity.taximeterState(state, substate);
    }
    
    public static void wrongPassword() {
        if (activity != null)
            activity.wrongPassword();
    }

    public static void wrongTime() {
        if (activity != null)
            activity.wrongTime();
    }

    public static void driverFinanceInfo(DriverFinanceInfoResponse financeInfo) {
        if (activity != null)
            activity.driverFinanceInfo(financeInfo);
    }

    public static void checkDistanceOnSTaxLaunch() {
        if (activity != null)
            activity.checkDistanceOnSTaxLaunch();
    }

    public static void synchronizeReceipt(ReadTripInfoResponse tripInfo) {
        if (activity != null)
            activity.synchronizeReceipt(tripInfo);
    }

    public static void dataServiceStatus(boolean isConnected) {
        if (activity != null)
            activity.dataServiceStatus(isConnected);
    }

    public static void wrongXtaximeterHash() {
        if (activity != null)
            activity.wrongXtaximeterHash();
    }

    public static void driverBalanceInfo(GetShiftBalanceInfoResponse balanceInfo) {
        if (activity != null)
            activity.driverBalanceInfo(balanceInfo);
    }

    public static void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse historyInfo) {
        if (activity != null)
            activity.driverShiftTransactionHistory(historyInfo);
    }

}
