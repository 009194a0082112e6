package belmeria.ui.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import belmeria.preferences.CompanyInfo;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.network.CcsSender;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.GetRemainingShiftTimeActivity;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.CcsServer;

/**
 * The shift tab with the advanced finance type (FINANCE_TYPE 2) against the CCS stand-in:
 * driver 101 ended a shift with a cash trip and is on a new one with a card trip. The tab shows
 * this shift's balance and totals (101), its transactions (100), the earlier shift in the shift
 * history (102; none before it: "No shift") and the remaining shift time (45).
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftDetailsJobTest {

    /**
     * Written by the handler's callback threads and read by the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private CcsServer ccs;
    private ActivityController<XXXTaxiActivity> controller;
    private Activity screen;

    @After
    public void tearDown() throws Exception {
        // The controller is null if the test failed before the main screen was built.
        if (controller != null) controller.pause().stop().destroy();
        TcpCommandHandler.removeDriverRegistrationInterface();
        TcpCommandHandler.removeShiftTimeInterface();
        CcsSender.disconnect();
        XTrackManager.getInstance().destroy();
        ccs.close();
    }

    @Test
    public void shiftTabTransactionsHistoryAndRemainingTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        JsonObject settings = MainScreenSetup.settings("company-soft-advanced.json", "imei-13");
        settings.addProperty("CCSPORT", ccs.getPort());
        settings.addProperty("CHAT_TYPE", 0);
        MainScreenSetup.signIn(settings);
        // Fails early if signing in did not leave a company configured.
        assertNotNull("the settings are valid", CompanyInfo.getCompany());
        ((XTaxiApplication) app).initXbtConfig();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());

        // the earlier shift, then this one, as the registration, the paychecks and the end of shift send them
        TcpCommandHandler.setDriverRegistrationInterface((DriverRegistrationInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DriverRegistrationInterface.class},
                (p, m, a) -> replies.add(a != null && a.length == 1 ? a[0] : m.getName())));
        // The earlier shift: a sign-in and confirm whose shift id is kept to check the history
        // later.
        String earlier = startShift();
        sendPaycheck(1, earlier, 1, 7.40); // cash
        TerminateDriverSession end = new TerminateDriverSession();
        end.IMEI = XBTConfig.IMEI;
        // Ends the earlier shift; its reply is awaited before the next sign-in, so the second
        // session starts only after the first has ended.
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(end);
        reply(lorbetro.network.commands.TerminateDriverSessionResponse.class, null); // each command has a thread of its own
        // The second sign-in; its response is kept to build the shift info for the main screen.
        StartDriverSessionResponse session = reply(StartDriverSessionResponse.class, startRequest());
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(0.0);
        String current = reply(ConfirmDriverSessionResponse.class, null).SHIFT_ID;
        sendPaycheck(2, current, 2, 12.00); // card

        DriverShiftInfo shift = MainScreenSetup.shift(session, current);
        controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        screen = controller.get();

        click(R.id.tab_shift);
        await("the shift balance", () -> text(R.id.txt_shift_balance).equals("37.50 EUR")); // 25.50 + 12.00 by card
        // This shift's only trip was by card, so no cash is shown.
        assertEquals("0.00 EUR", text(R.id.txt_shift_cash));
        assertEquals("12.00 EUR", text(R.id.txt_shift_non_cash));

        click(R.id.row_shift_balance);
        // The transaction view does not exist until the list opened from the balance row has
        // loaded.
        await("the transactions", () -> screen.findViewById(R.id.txt_name) != null);
        assertEquals("Trip 2", text(R.id.txt_name));
        assertEquals("CARD", text(R.id.txt_source_code));
        // The amount is shown as a plain number, unlike the formatted EUR totals.
        assertEquals("12.0", text(R.id.txt_amount));
        click(R.id.btn_close);
        // Closing the transactions leaves the totals unchanged.
        assertEquals("12.00 EUR", text(R.id.txt_shift_non_cash));

        click(R.id.btn_shifts);
        // The history screen is built from the intent the main screen recorded, and screen now
        // points at it, so text and click read the history.
        screen = Robolectric.buildActivity(ShiftHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await("the earlier shift", () -> text(R.id.txt_shift_no2).equals(earlier));
        await("its totals", () -> text(R.id.txt_shift_cash).equals("7.40 EUR"));
        assertEquals("25.50 EUR", text(R.id.txt_shift_balance));
        ((ShiftHistoryActivity) screen).click_scrollPrev(null); // its Previous button: none before it
        // Polls the latest dialog; its message view is null until the dialog has content.
        await("No shift", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return message != null && d.isShowing() && message.getText().toString().equals("No shift");
        });

        // Points back at the main screen for its next button.
        screen = controller.get();
        click(R.id.btn_get_shift_time);
        screen = Robolectric.buildActivity(GetRemainingShiftTimeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Either value is accepted, since a minute may tick off between the start of the shift and
        // the check.
        await("the remaining time", () -> text(R.id.txt_result).matches("11 : 59|12 : 00")); // SHIFT_LENGTH 720 minutes
    }

    /**
     * A fresh request is built for each sign-in of driver 101.
     */
    private StartDriverSession startRequest() {
        StartDriverSession request = new StartDriverSession();
        request.IMEI = XBTConfig.IMEI;
        request.UID = XBTConfig.UID;
        request.REG_TYPE = 1;
        request.DRIVER_NUMBER = "101";
        request.PIN_CODE = "1234";
        return request;
    }

    // driver 101 signs in with the PIN and confirms: the shift's id
    private String startShift() throws InterruptedException {
        // The sign-in must report validation status 0 before it is confirmed.
        assertEquals(0, reply(StartDriverSessionResponse.class, startRequest()).VALIDATION_STATUS);
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(0.0);
        return reply(ConfirmDriverSessionResponse.class, null).SHIFT_ID;
    }

    // PAYMENT 1 cash, 2 card
    private static void sendPaycheck(int receipt, String shiftId, int payment, double price) {
        Paycheck paycheck = new Paycheck();
        paycheck.RECEIPT_NUM = receipt;
        // The shift id comes from CCS as text; parseLong throws if it is not numeric.
        paycheck.SHIFT_ID = Long.parseLong(shiftId);
        paycheck.PAYMENT = payment;
        paycheck.TOTAL_PRICE = price;
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makePAYCHECK(paycheck, false));
    }

    // sends the start request if given, then takes the next reply of that type
    private <T> T reply(Class<T> type, StartDriverSession start) throws InterruptedException {
        // The start request is sent before polling, so its response is waiting in the queue or
        // arrives there.
        if (start != null) TcpCommandHandler.START_DRIVER_SESSION(start);
        while (true) {
            // Each poll waits up to 10 s, and values of other types are dropped. For example, the
            // method-name string queued for a callback without exactly one argument is skipped
            // while waiting for ConfirmDriverSessionResponse.
            Object r = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName() + " from the CCS stand-in", r);
            if (type.isInstance(r)) return type.cast(r);
        }
    }

    private void click(int id) {
        View v = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " is shown", v.isShown());
        v.performClick();
        // A single idle with no polling, so anything loaded from CCS still needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        TextView v = screen.findViewById(id);
        // Returns an empty string for a view that does not exist yet, so awaits can compare before
        // it appears.
        return v == null ? "" : v.getText().toString();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline, checked after each idle and condition test.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
