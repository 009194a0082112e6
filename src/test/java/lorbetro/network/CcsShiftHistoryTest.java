/*
 * Runs one long scenario against a local CcsServer loaded from stubs/ccs/drivers.json. Requests go
 * out through the static TcpCommandHandler and CcsSender, and the answers come back through proxy
 * listeners that all feed the single replies queue. reply() waits on that queue and drops items of
 * other types. The scenario starts a shift, sends three paychecks and a void, ends the shift, then
 * starts a second shift and checks the totals, the balance and the ended-shift history. setUp must
 * run before any request because it points XBTConfig at the server's port. tearDown resets the
 * static listeners, driverShiftInfo and the connection, which would otherwise carry into the next
 * test.
 */
package lorbetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeRequest;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.network.interfaces.IShiftFinanceInfo;
import lorbetro.network.structures.ShiftHistoryTransaction;
import lorbetro.utils.DriverShiftInfo;
import standins.CcsServer;

/**
 * The shift tab's figures and histories as CCS answers them from the paychecks it kept,
 * through TcpCommandHandler: cash and card totals of a shift (a void takes its card payment back),
 * the driver's balance (25.50 in the drivers file) moved by card payments over the shifts, a
 * shift's transactions, and the history of the ended shifts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CcsShiftHistoryTest {

    /**
     * The listener proxies add to this queue, and the test thread blocks on it in reply(), up to
     * 10 seconds for each item.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private CcsServer server;

    @Before
    public void setUp() throws Exception {
        // The port argument is 0, and the real port is read back through getPort below, so the
        // client config always follows the server's own port.
        server = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = server.getPort();
        XBTConfig.IMEI = "imei-12";
        XBTConfig.UID = "12";
        // All three listeners add to the same queue, so a reply of one kind can arrive while
        // another is awaited; this is why reply() skips types.
        TcpCommandHandler.setDriverRegistrationInterface(listener(DriverRegistrationInterface.class));
        TcpCommandHandler.setShiftTimeInterface(listener(IShiftFinanceInfo.class));
        XBT_Integration.setInterface(listener(XBT_Interface.class));
    }

    @After
    public void tearDown() throws Exception {
        TcpCommandHandler.removeDriverRegistrationInterface();
        TcpCommandHandler.removeShiftTimeInterface();
        XBT_Integration.setInterface(null);
        // driverShiftInfo is assigned during the test for the balance request; clearing it keeps
        // that shift from reaching later tests through the static config.
        XBTConfig.driverShiftInfo = null;
        // The CCS connection is static, so it is dropped before the server closes, and the next
        // setUp opens a fresh one to the new port.
        CcsSender.disconnect();
        server.close();
    }

    @Test
    public void totalsBalanceTransactionsAndHistoryFromKeptPaychecks() throws Exception {
        // A history request before this unit has had any driver gives error 1001. After a shift
        // has ended, asking for a missing entry gives 1000, as the last assertions show.
        assertEquals(1001, history(1).Error); // the unit has had no driver
        GetShiftRemainingTimeRequest time = new GetShiftRemainingTimeRequest();
        time.IMEI = XBTConfig.IMEI;
        // The same request object is sent again after the shift starts; only the server's state
        // changes between the two sends.
        TcpCommandHandler.GET_SHIFT_TIME_REQUEST(time);
        assertEquals(1, reply(GetShiftRemainingTimeResponse.class).VALIDATION_STATUS); // no open shift

        // Expected first-shift figures: cash 5.00 over 2.0 km, card 10.00 + 4.00 less the voided
        // 10.00 = 4.00, card distance 3.0 + 1.5 = 4.5 (the void does not take its km back), 3
        // trips.
        String first = startShift();
        sendPaycheck(1, first, 1, 5.00, 2.0, "");     // cash
        sendPaycheck(2, first, 2, 10.00, 3.0, "0007"); // card, voided
        sendPaycheck(3, first, 2, 4.00, 1.5, "0008");  // card
        CcsTransactionVoid voided = new CcsTransactionVoid();
        voided.TR_NUM = "0007";
        voided.IS_SUCC = true;
        // The void goes out as raw bytes with no awaited reply. The next request's answer already
        // counts it, which relies on the server handling messages in the order they were sent.
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makeVOID_PAYCHECK(voided));

        // The shift id travels as a long. The void appears as its own negative row right after the
        // trip it cancels, in send order.
        TcpCommandHandler.MAKE_DRIVER_TRANSACTION_HISTORY(Long.parseLong(first));
        GetShiftTransactionHistoryResponse list = reply(GetShiftTransactionHistoryResponse.class);
        assertEquals(0, list.Error);
        assertEquals("Trip 1 CASH 5.0|Trip 2 CARD 10.0|Void 0007 CARD -10.0|Trip 3 CARD 4.0|", rows(list));
        TcpCommandHandler.GET_SHIFT_TIME_REQUEST(time);
        GetShiftRemainingTimeResponse left = reply(GetShiftRemainingTimeResponse.class);
        assertEquals(0, left.VALIDATION_STATUS);
        // 720 minutes × 60 = 43200 seconds; the delta of 60 seconds allows for the time elapsed
        // since the shift started.
        assertEquals(720 * 60, left.REMAIN_TIME, 60); // SHIFT_LENGTH 720 minutes

        TerminateDriverSession end = new TerminateDriverSession();
        end.IMEI = XBTConfig.IMEI;
        // Ending the first shift makes it the latest ended shift, which history(1) returns later.
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(end);
        assertEquals(0, reply(TerminateDriverSessionResponse.class).VALIDATION_STATUS);

        // The second shift has one card paycheck of 6.00 over 2.5 km, so its own totals are card
        // 6.00 and cash 0.00.
        String second = startShift();
        sendPaycheck(4, second, 2, 6.00, 2.5, "");
        // MAKE_DRIVER_BALANCE_INFO takes no shift argument; it reads the shift from
        // XBTConfig.driverShiftInfo, so that must be set first.
        XBTConfig.driverShiftInfo = new DriverShiftInfo();
        XBTConfig.driverShiftInfo.shiftId = second;
        TcpCommandHandler.MAKE_DRIVER_BALANCE_INFO();
        GetShiftBalanceInfoResponse balance = reply(GetShiftBalanceInfoResponse.class);
        assertEquals(0, balance.Error);
        assertEquals(35.50, balance.Balance, 0.001); // 25.50 + 4.00 + 6.00 by card
        assertEquals(6.00, balance.TotalPriceWithCard, 0.001);
        assertEquals(0.00, balance.TotalPriceWithoutCard, 0.001);
        assertEquals(2.5, balance.TotalDistanceWithCard, 0.001);
        // The finance reply must agree with the balance reply: the same 35.50 and the same
        // second-shift card total.
        TcpCommandHandler.makeDRIVER_FINANCE_INFO();
        DriverFinanceInfoResponse finance = reply(DriverFinanceInfoResponse.class);
        assertEquals(0, finance.ANSWER);
        assertEquals(35.50, finance.BALANCE, 0.001);
        assertEquals(6.00, finance.WITH_CARD_PRICE, 0.001);

        GetShiftHistoryResponse ended = history(1); // the latest ended shift
        assertEquals(0, ended.Error);
        assertEquals(Long.parseLong(first), ended.ShiftId);
        assertEquals(3, ended.TotalTrips);
        assertEquals(5.00, ended.TotalPriceWithoutCard, 0.001);
        assertEquals(4.00, ended.TotalPriceWithCard, 0.001);
        assertEquals(2.0, ended.TotalDistanceWithoutCard, 0.001);
        assertEquals(4.5, ended.TotalDistanceWithCard, 0.001);
        // 25.50 + 4.00 by card in the first shift = 29.50; the 6.00 of the second shift comes
        // after this shift ended.
        assertEquals(29.50, ended.Balance, 0.001); // the balance at its end
        assertEquals("AB-1234", ended.CarNr);
        // Only one shift has ended, so the second-latest entry does not exist.
        assertEquals(1000, history(2).Error);
        // 99 is no shift of this driver, so the transaction history gives the same 1000 error.
        TcpCommandHandler.MAKE_DRIVER_TRANSACTION_HISTORY(99);
        assertEquals(1000, reply(GetShiftTransactionHistoryResponse.class).Error);
    }

    // driver 101 signs in with the PIN and confirms: the new shift's id
    private String startShift() throws InterruptedException {
        // REG_TYPE 1 signs in by driver number and PIN. The start reply must show status 0 before
        // the confirm, and only the confirm reply carries the SHIFT_ID returned here as a string.
        StartDriverSession request = new StartDriverSession();
        request.IMEI = XBTConfig.IMEI;
        request.UID = XBTConfig.UID;
        request.REG_TYPE = 1;
        request.DRIVER_NUMBER = "101";
        request.PIN_CODE = "1234";
        TcpCommandHandler.START_DRIVER_SESSION(request);
        assertEquals(0, reply(StartDriverSessionResponse.class).VALIDATION_STATUS);
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(0.0);
        return reply(ConfirmDriverSessionResponse.class).SHIFT_ID;
    }

    // a paycheck of the shift as PaycheckActivity sends it: PAYMENT 1 cash, 2 card
    private static void sendPaycheck(int receipt, String shiftId, int payment, double price, double km, String transaction) {
        // Only the fields these totals need are filled. makePAYCHECK builds the bytes and sendData
        // sends them without waiting for any answer.
        Paycheck paycheck = new Paycheck();
        paycheck.RECEIPT_NUM = receipt;
        paycheck.SHIFT_ID = Long.parseLong(shiftId);
        paycheck.PAYMENT = payment;
        paycheck.TOTAL_PRICE = price;
        paycheck.DISTANCE = km;
        paycheck.TRANSACT_ID = transaction;
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makePAYCHECK(paycheck, false));
    }

    /**
     * nr counts back through the ended shifts, 1 being the latest.
     */
    private GetShiftHistoryResponse history(int nr) throws InterruptedException {
        TcpCommandHandler.MAKE_DRIVER_SHIFT_HISTORY(nr);
        return reply(GetShiftHistoryResponse.class);
    }

    /**
     * Each row is name, source code and amount, followed by '|' (also after the last). An empty
     * list gives "", and amounts print in Java's double form, such as 5.0.
     */
    private static String rows(GetShiftTransactionHistoryResponse list) {
        StringBuilder sb = new StringBuilder();
        for (ShiftHistoryTransaction t : list.CreatedTransactions) {
            sb.append(t.Name).append(' ').append(t.SourceCode).append(' ').append(t.Amount).append('|');
        }
        return sb.toString();
    }

    // the next reply of that type (the CCS answers in order; others are skipped)
    private <T> T reply(Class<T> type) throws InterruptedException {
        // Each poll waits up to 10 seconds, and a null fails with the awaited type's name. Items
        // of other types are discarded for good, so nothing later can read them.
        while (true) {
            Object r = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName() + " from the CCS stand-in", r);
            if (type.isInstance(r)) return type.cast(r);
        }
    }

    // each callback's argument (or its name, when it has none) goes to replies
    private <T> T listener(Class<T> type) {
        // The handler returns null for every call, which suits only callback methods that return
        // void or an object.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> {
                    // A one-argument callback records its argument (the response object). Any
                    // other callback records its method name as a string.
                    replies.add(a != null && a.length == 1 ? a[0] : m.getName());
                    return null;
                }));
    }
}
