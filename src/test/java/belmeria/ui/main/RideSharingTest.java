package belmeria.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.clicktaxi.ClickTaxiSender;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.clicktaxi.ui.HistoryReceiptRsoPassengersActivity;
import lorbetro.clicktaxi.ui.RequestClickTaxiPaymentActivity;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.ui.HistoryReceipt;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import standins.AvlServer;
import standins.CcsServer;
import standins.ClickTaxiServer;
import standins.MobilePayments;

/**
 * Ride-sharing: a dispatch order with a ClickTaxi shared order (23:[900]) on the main screen,
 * with the dispatch, CCS and ClickTaxi stand-ins (shared ride 900 of stubs/clicktaxi/rides.json:
 * +37120000001 cash, +37120000002 LPB card, +37120000003 client card). The test is the host: it
 * starts the services and screens the app starts and returns their results; the soft taximeter
 * gets GPS fixes; the fare is split on the dispatch link's sync, which the test makes happen now.
 */
@RunWith(RobolectricTestRunner.class)
public class RideSharingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MobilePayments payments = new MobilePayments(Path.of("stubs/mobile/accounts.txt"));
    /**
     * Kept at the same depth as intents: open and step push and pop both together, so the head of
     * intents is always the intent that started the top screen, which receiveResult needs.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();
    /**
     * Filled by step as the app starts services; setUp waits for two, and tearDown destroys each
     * one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Wall-clock base for gps: adding SystemClock.elapsedRealtime makes fix times advance with the
     * shadow clock that idleFor moves.
     */
    private final long epoch = System.currentTimeMillis();
    private AvlServer avl;
    private CcsServer ccs;
    private ClickTaxiServer clickTaxi;
    private XXXTaxiActivity screen;

    @Before
    public void setUp() throws Exception {
        // Cleared before the test as well, since the taximeter's state is static and a previous
        // test in the same JVM may have left a trip.
        freeTaximeter();
        avl = new AvlServer(0);
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        clickTaxi = new ClickTaxiServer(payments, Path.of("stubs/clicktaxi/rides.json"), 0);
        JsonObject settings = MainScreenSetup.settings("company-soft-mobile.json", "imei-18"); // with the stand-ins' ports
        settings.addProperty("AVLP", String.valueOf(avl.getPort()));
        settings.addProperty("CCSPORT", ccs.getPort());
        settings.addProperty("CT_P", clickTaxi.getPort());
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig(); // as WelcomeScreen does
        // The data dir must be set first, since the track manager's root path is read from it.
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        // Every media source is reported as 500 ms long with no preparation delay, so the shadow
        // player can prepare the sounds the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Setting up the main screen makes it start its services, but only step builds them, which
        // is why the next await is needed.
        open(MainScreenSetup.mainScreen(MainScreenSetup.driver101Shift()));
        screen = (XXXTaxiActivity) stack.peek().get();
        await("the dispatch and GPS services", () -> services.size() == 2);
        await("the car's first datagram", 25000, () -> avl.datagrams() > 0);
    }

    @After
    public void tearDown() throws Exception {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        CcsSender.disconnect();
        ClickTaxiSender.disconnect();
        XTrackManager.getInstance().destroy();
        avl.close();
        ccs.close();
        clickTaxi.close();
        freeTaximeter();
    }

    private static void freeTaximeter() { // static: no trip from another test, and none left to one
        SoftTaximeter.removeSoftTaximeterListener();
        SoftTaximeter.finishTrip();
        SoftTaximeter.clearTaximeter();
    }

    @Test
    public void sharedRidePassengersRemovedPaidAndKeptWithTheReceipt() throws Exception {
        click(R.id.button_getqueues); // lets the dispatch stand-in know the car
        await("GETQUEUES", () -> avl.heard().contains("$TMSG=1,GETQUEUES"));
        avl.command("state 2");
        await("ready", () -> avl.heard().stream().anyMatch(t -> t.matches("\\$STATE:1,\\d+,3,2")));
        avl.command("order Brivibas 1;Airport;1500;shared ride;+37120000000;78;;5;900;0");
        await("the order", () -> text(screen, R.id.txt_address).equals("BRIVIBAS 1 - AIRPORT"));
        click(R.id.btn_min_2); // accepted: the ride's passengers (56)
        await("the passengers", () -> passengers().size() == 3);

        ListView list = screen.findViewById(R.id.list_passengers);
        assertEquals("+37120000001", passengers().get(0).Telephone);
        // getView(1, null) builds a fresh view for row 1, and passing it as convertView to
        // getView(0, ...) makes the adapter rebind it. The tap below therefore uses a rebound row,
        // and the passenger removed must be +37120000001, not row 1's passenger.
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list); // row 1's view now shows row 0
        tap(recycled.findViewById(R.id.btn_remove_passenger)); // RemovePassengerActivity: 55, then 56 again
        await("the passenger removed", () -> passengers().size() == 2 && top() == screen);
        assertEquals(List.of(902L, 903L), clickTaxi.sessions(900));

        // a client who books a seat once the trip is on is taken off the ride by the car
        gps(56.9496, 24.1052, 0);
        click(R.id.tab_stax);
        clickTaxi.addClient(900, JsonParser.parseString("{\"SessionId\":904,\"Telephone\":\"+37120000004\",\"Slots\":1,\"PaymentType\":1}").getAsJsonObject());
        click(R.id.btn_start); // the passengers again, to be verified
        await("the late client removed", () -> !clickTaxi.sessions(900).contains(904L));
        // Moves the shadow clock 6 s, so the second fix, timed from elapsedRealtime, comes 6 s
        // after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        gps(56.9520, 24.1200, 40);
        click(R.id.btn_stop);
        // The thread is found by name among all live threads; get throws if no such thread is
        // running.
        Thread sync = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SYNC THREAD")).findFirst().get();
        sync.interrupt(); // the link's sync now: the fare is split over the seats
        TextView price = screen.findViewById(R.id.layout_rso).findViewById(R.id.txt_price);
        // The price reads 0.00 until the split lands, so the wait is on the prefix.
        await("the fare split", () -> !price.getText().toString().startsWith("0.00"));
        // Two passengers are left: one was removed, and the late client was taken off.
        assertEquals(2, passengers().size());

        tap(row("+37120000003", R.id.btn_drop_passenger)); // client card: paid offline
        tap(row("+37120000002", R.id.btn_drop_passenger)); // LPB card, through ClickTaxi
        // The LPB card payment opens a screen for result; await returns once that screen is on
        // top.
        await(RequestClickTaxiPaymentActivity.class);
        await("the card payment", () -> payments.command("payments").contains("order 78 session 902, LPB card): PENDING"));
        // Completing the payment lets the payment screen finish; step then pops it and returns its
        // result to the main screen.
        payments.command("pay 1 4111111111111111");
        View end = screen.findViewById(R.id.layout_rso).findViewById(R.id.btn_end_trip);
        // Both conditions are needed: the payment screen must have been popped, and the end-trip
        // button must be visible.
        await("all paid", () -> top() == screen && end.isShown());
        assertTrue(passengers().stream().allMatch(p -> p.isPayed));
        tap(end); // the shared ride's receipt to CCS (25)

        click(R.id.tab_shift);
        click(R.id.btn_paychecks); // CCS 26: the newest receipt
        HistoryReceipt receipt = await(HistoryReceipt.class);
        tap(receipt.findViewById(R.id.button_rso_passengers));
        HistoryReceiptRsoPassengersActivity kept = await(HistoryReceiptRsoPassengersActivity.class);
        // The stored receipt keeps the two passengers who stayed to the end.
        assertEquals(2, ((ListView) kept.findViewById(R.id.list_passengers)).getAdapter().getCount());
    }

    /**
     * The adapter's items in order, or an empty list while the list has no adapter yet, so await
     * can poll this before the ride loads.
     */
    private List<RSPassenger> passengers() {
        ListAdapter a = ((ListView) screen.findViewById(R.id.list_passengers)).getAdapter();
        List<RSPassenger> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++) list.add((RSPassenger) a.getItem(i));
        return list;
    }

    /** A button of the passenger's row of the ride-share tab. */
    private View row(String phone, int button) {
        ListView list = screen.findViewById(R.id.list_passengers);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RSPassenger) list.getAdapter().getItem(i)).Telephone.equals(phone)) {
                // A fresh row view is built for that position rather than the one on screen, so
                // its button acts on the adapter's binding for that passenger.
                return list.getAdapter().getView(i, null, list).findViewById(button);
            }
        }
        throw new AssertionError("no passenger " + phone);
    }

    private void gps(double lat, double lon, double kmh) {
        MainScreenSetup.gps(lat, lon, kmh, epoch + SystemClock.elapsedRealtime());
    }

    // ---- the host ----

    private Activity top() {
        return stack.peek().get();
    }

    /**
     * Follows the manifest launch modes. A standard-mode screen is always pushed as a new
     * instance. A singleTop screen is reused only if it is already on top. For any other mode, the
     * nearest instance of the same class has the screens above it destroyed, and then it receives
     * the intent. For example, a singleTask main screen under a receipt screen makes the receipt
     * screen go, and the main screen gets newIntent.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (ActivityController<? extends Activity> c : stack) {
            if (mode == ActivityInfo.LAUNCH_MULTIPLE || c.get().getClass() != type) continue;
            if (mode == ActivityInfo.LAUNCH_SINGLE_TOP && c != stack.peek()) break;
            while (stack.peek() != c) { // the open one takes it, as the manifest says
                stack.pop().pause().stop().destroy();
                intents.pop();
            }
            c.newIntent(intent);
            return;
        }
        // No instance to reuse: a new one is set up (created, started and resumed) and pushed with
        // its intent.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        intents.push(intent);
    }

    /** Runs the looper; starts what the app starts; returns the results of the screens that finish. */
    private void step() throws Exception {
        // Runs the posted work first, so that startService and startActivity calls are recorded
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent with no component gets an empty name, which matches neither service and is
            // skipped.
            String name = svc.getComponent() == null ? "" : svc.getComponent().getClassName();
            if (name.equals(TaxiManagerService.class.getName())) services.add(Robolectric.buildService(TaxiManagerService.class, svc).create().startCommand(0, 1));
            if (name.equals(NavigationService.class.getName())) services.add(Robolectric.buildService(NavigationService.class, svc).create().startCommand(0, 1));
        }
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).clearNextStartedActivities();
            // Implicit intents, which have no component, are not opened.
            if (next.intent.getComponent() != null) open(next.intent);
        }
        // At most one finished screen is handled per step, and the bottom screen is never popped;
        // any further finished screens are handled on later steps in await.
        if (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Intent started = intents.pop();
            done.pause().stop().destroy();
            shadowOf(top()).receiveResult(started, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            stack.peek().resume();
        }
        // Idles again so the work posted by onActivityResult, resume or newIntent runs before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T await(Class<T> type) throws Exception {
        await(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        await(what, 15000, condition);
    }

    private void await(String what, long millis, BooleanSupplier condition) throws Exception {
        // The condition is tested after each step and before the deadline check, so a condition
        // that becomes true on the last pass still succeeds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private void click(int id) throws Exception {
        View v = top().findViewById(id);
        // The assertion message names the resource entry and the top screen, so a missing button
        // shows where the test was.
        assertTrue(app.getResources().getResourceEntryName(id) + " is shown on " + top().getClass().getSimpleName(), v != null && v.isShown());
        tap(v);
    }

    private void tap(View v) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
        v.performClick();
        step();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
