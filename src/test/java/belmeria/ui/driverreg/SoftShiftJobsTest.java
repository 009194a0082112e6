/*
 * Tests the soft-taximeter shift by building XXXTaxiActivity directly and stepping through the
 * screens it starts. shift() signs in with the soft settings, points CCS at a given port and
 * starts NavigationService; paidTrip() feeds GPS fixes and taps through the checkout and the
 * paycheck. Robolectric only records the screens the app starts, so started() and
 * startedForResult() build the recorded activity and a test hands results back with receiveResult.
 * Each CCS check reads the handler's log, and await() moves the looper's clock until a condition
 * holds. Singletons such as CcsSender and XTrackManager outlive a test, so tearDown resets them.
 */
package belmeria.ui.driverreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import belmeria.navigation.NavigationService;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.cache.PaycheckContainer;
import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.network.CcsSender;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.CcsServer;

/**
 * The soft (GPS) taximeter's paycheck and the end of its shift (stubs/auth/company-soft.json,
 * PRM_FINISH_BATCH 1) on the main screen of driver 101's shift, with the CCS stand-in. The CCS
 * exchange is read from TcpCommandHandler's log (SND: sent, MSG = got).
 */
@RunWith(RobolectricTestRunner.class)
public class SoftShiftJobsTest {

    /**
     * ccsMessage parses the text after this prefix; for a sent line, that JSON holds the real
     * message as a string under MESSAGE.
     */
    private static final String SENT = "SND: ";
    /**
     * For a received line, the text after this prefix is the message itself.
     */
    private static final String REPLY = "MSG = ";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wall-clock base: adding the looper's elapsedRealtime to it gives GPS fixes times that
     * advance with the looper.
     */
    private final long epoch = System.currentTimeMillis();
    /**
     * Null until a test starts a server, so tearDown closes it only when one exists.
     */
    private CcsServer ccs;
    /**
     * Kept so tearDown can take the main screen through pause, stop and destroy.
     */
    private ActivityController<XXXTaxiActivity> main;

    @After
    public void tearDown() throws Exception {
        // The main screen is torn down before the shared sender and track manager are reset.
        if (main != null) main.pause().stop().destroy();
        CcsSender.disconnect();
        XTrackManager.getInstance().destroy();
        if (ccs != null) ccs.close();
    }

    @Test
    public void paidSoftTripIsKeptByCcs() throws Exception {
        // Port 0, then getPort(), gives shift() the port the server was actually opened on.
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        shift(ccs.getPort());
        String total = paidTrip();
        // Type 25 is the paycheck: it carries FARE, PAYMENT and IS_BATCH.
        JSONObject paycheck = awaitCcs(SENT, 25);
        assertFalse(paycheck.getBoolean("IS_BATCH"));
        assertEquals(1, paycheck.getInt("PAYMENT"));
        // FARE is in cents: a shown total of "5.66" must arrive as 566.
        assertEquals(Math.round(Double.parseDouble(total) * 100), paycheck.getInt("FARE"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        // The cache empties only after CCS answers 25 with ANSWER 0.
        await("the paycheck taken out of the cache", PaycheckContainer::isEmpty);
    }

    @Test
    public void shiftEndSendsTheReceiptsCcsHasNotGotThenEndsTheShift() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a port with no listener, so the paycheck
        // cannot reach CCS while the trip is paid.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        shift(port); // no CCS while the trip is paid: its paycheck stays in the cache
        String total = paidTrip();
        await("the paycheck kept for later", () -> PaycheckContainer.getActualSize() == 1);
        // The server opens on the port the app was given, so the shift end reaches it.
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), port);

        click(main.get(), R.id.tab_shift);
        click(main.get(), R.id.btn_end_shift);
        Activity finish = startedForResult(main.get(), SoftTaxFinishShiftActivity.class);
        click(finish, R.id.btn_unregister);
        Activity batch = startedForResult(finish, BatchSenderActivity.class);
        JSONObject paycheck = awaitCcs(SENT, 25);
        assertTrue(paycheck.getBoolean("IS_BATCH"));
        assertEquals(Math.round(Double.parseDouble(total) * 100), paycheck.getInt("FARE"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        await("the batch's end", batch::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
        // The batch is done, but 24, the shift's end, must wait until the finish screen has the
        // batch's result.
        assertNull("24 after the batch", ccsMessage(SENT, 24));

        // Robolectric does not return results by itself, so the batch's code and intent are handed
        // to the finish screen here.
        shadowOf(finish).receiveResult(batch.getIntent(), shadowOf(batch).getResultCode(), shadowOf(batch).getResultIntent());
        // this CCS has no session of the shift: 6, which ends it as 0 does
        assertEquals(6, awaitCcs(REPLY, 24).getInt("VALIDATION_STATUS"));
        // The finish screen closes with RESULT_OK once 24 is answered.
        await("the shift's end", finish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
    }

    @Test
    public void shiftEndSendsEveryVoidKeptInTheFile() throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        shift(ccs.getPort());
        // Both numbers start with "10000", the prefix the final count looks for.
        for (String number : new String[] {"100001", "100002"}) {
            CcsTransactionVoid kept = new CcsTransactionVoid();
            kept.TR_NUM = number;
            TransactionVoidPaychecks.add(kept);
        }
        TransactionVoidPaychecks.clear(); // only the file keeps them, as in a new process

        click(main.get(), R.id.tab_shift);
        click(main.get(), R.id.btn_end_shift);
        Activity finish = startedForResult(main.get(), SoftTaxFinishShiftActivity.class);
        click(finish, R.id.btn_unregister);
        Activity batch = startedForResult(finish, BatchSenderActivity.class);
        await("the batch's end", batch::isFinishing);
        // Two replies carrying those TR_NUM values mean each void kept in the file was sent and
        // answered.
        assertEquals(2, ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER").stream()
                .filter(l -> l.msg.contains(REPLY) && l.msg.contains("\"TR_NUM\":\"10000")).count());
    }

    @Test
    public void shiftEndWithoutCcsOffersRetryAndExit() throws Exception {
        // Same free-port step, but no server is ever opened on it, so every connection fails.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        shift(port);
        paidTrip();
        await("the paycheck kept for later", () -> PaycheckContainer.getActualSize() == 1);

        click(main.get(), R.id.tab_shift);
        click(main.get(), R.id.btn_end_shift);
        Activity finish = startedForResult(main.get(), SoftTaxFinishShiftActivity.class);
        click(finish, R.id.btn_unregister);
        Activity batch = startedForResult(finish, BatchSenderActivity.class);
        // The controls appear only once sending has failed; then the status must show the
        // connect-timeout text.
        await("the batch's controls", () -> batch.findViewById(R.id.layout_controls).isShown());
        assertEquals(app.getString(R.string.msg_err_connect_timeout), ((TextView) batch.findViewById(R.id.txt_status)).getText().toString());
        assertTrue(batch.findViewById(R.id.btn_retry).isShown());
        assertTrue(batch.findViewById(R.id.btn_exit).isShown());
    }

    @Test
    public void confirmationRefusedByCcsCanBeAcceptedAgain() throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-soft");
        settings.addProperty("CCSPORT", ccs.getPort());
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig();
        // The confirmation screen is built directly with driver 101's shift, skipping the
        // registration screen.
        Activity confirm = Robolectric.buildActivity(SoftTaxConfirmationActivity.class, new Intent(app, SoftTaxConfirmationActivity.class)
                .putExtra(SoftTaxConfirmationActivity.EXTRA_SHIFTINFO, MainScreenSetup.driver101Shift())).setup().get();
        click(confirm, R.id.btn_accept);
        // With no session started, CCS answers 23 with VALIDATION_STATUS 1.
        assertEquals(1, awaitCcs(REPLY, 23).getInt("VALIDATION_STATUS")); // no session started: "No confirmation"
        // After the refusal, Accept must be enabled again so it can be tapped a second time.
        await("Accept enabled again", () -> confirm.findViewById(R.id.btn_accept).isEnabled());
        click(confirm, R.id.btn_exit);
    }

    /** The main screen of driver 101's shift (as the PIN registration opens it), CCS at that port. */
    private void shift(int ccsPort) throws Exception {
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-soft");
        settings.addProperty("CCSPORT", ccsPort);
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        // Track files go under the app's data directory set just above.
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        DriverShiftInfo shift = MainScreenSetup.driver101Shift();
        SoftTaximeter.finishTrip(); // free, as in a new process (the tests share its statics)
        // Location permissions are granted before the main screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // setup() takes the main screen through create, start and resume.
        main = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        // One-element array, so the lambda can store the intent it finds.
        Intent[] nav = new Intent[1];
        await("NavigationService", () -> {
            // Drains every recorded service start, keeping the NavigationService one; all others
            // are discarded.
            for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
                if (NavigationService.class.getName().equals(svc.getComponent().getClassName())) nav[0] = svc;
            }
            return nav[0] != null;
        });
        // Recorded services do not run, so NavigationService is built from its intent, created and
        // given a start command (flags 0, startId 1).
        Robolectric.buildService(NavigationService.class, nav[0]).create().startCommand(0, 1);
    }

    /** A soft trip of one leg, checked out and paid in cash: the total shown at the checkout. */
    private String paidTrip() throws Exception {
        gps(56.9496, 24.1052);
        click(main.get(), R.id.tab_stax);
        View stax = main.get().findViewById(R.id.layout_stax);
        click(stax, R.id.btn_start);
        // Six looper seconds separate the start fix from the end fix, so the trip has elapsed
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        gps(56.9520, 24.1200);
        click(stax, R.id.btn_stop);
        click(stax, R.id.btn_checkout);
        Activity checkout = started(CheckoutActivity.class);
        // The total is read before Skip, so no tips are added to it.
        String total = ((TextView) checkout.findViewById(R.id.txt_total)).getText().toString();
        click(checkout, R.id.btn_skip);
        Activity paycheck = started(PaycheckActivity.class);
        click(paycheck, R.id.button_cash);
        click(paycheck, R.id.button_paycheck_ok);
        // OK must close the paycheck screen whether or not CCS is reachable.
        assertTrue(paycheck.isFinishing());
        return total;
    }

    private void gps(double lat, double lon) {
        // The fix's time follows the looper's clock, so later fixes are newer even though the wall
        // clock barely moves.
        MainScreenSetup.gps(lat, lon, 40, epoch + SystemClock.elapsedRealtime());
    }

    private Activity started(Class<? extends Activity> cls) {
        // Takes the oldest recorded start and asserts it is the expected class; a second call sees
        // the next one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private Activity startedForResult(Activity caller, Class<? extends Activity> cls) {
        // Null when the caller started nothing for a result, which fails with the class name.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    private void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    private void click(View in, int id) {
        View v = in.findViewById(id);
        // The message names the view's resource entry, so a hidden or disabled button fails
        // clearly instead of being clicked.
        assertTrue(app.getResources().getResourceEntryName(id) + " is shown", v.isShown() && v.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
        v.performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last CCS message of that type the app sent (SENT) or got (REPLY), once there is one. */
    private JSONObject awaitCcs(String way, int type) throws Exception {
        await("CCS " + way + type, () -> ccsMessage(way, type) != null);
        return ccsMessage(way, type);
    }

    /**
     * Scans every handler log entry and keeps the last message of that type; null if there is none
     * yet.
     */
    private static JSONObject ccsMessage(String way, int type) throws Exception {
        JSONObject found = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER")) {
            int at = l.msg.indexOf(way);
            if (at < 0) continue;
            // The text after the prefix must parse as JSON, or the search throws.
            JSONObject m = new JSONObject(l.msg.substring(at + way.length()).trim());
            if (way.equals(SENT)) m = new JSONObject(m.getString("MESSAGE"));
            // optInt yields 0 when MESSAGE_TYPE is missing, so such entries never match the types
            // these tests ask for.
            if (m.optInt("MESSAGE_TYPE") == type) found = m;
        }
        return found;
    }

    /** Runs the looper's clock ten times as fast as the wall clock until the condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s of wall time; each round sleeps 10 ms, then moves the looper 100 ms.
        for (long deadline = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
