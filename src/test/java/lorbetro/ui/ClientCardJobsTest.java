package lorbetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.ui.WelcomeScreen;
import belmeria.ui.driverreg.SoftTaxConfirmationActivity;
import belmeria.ui.driverreg.SoftTaxRegistrationPinActivity;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.config.XBTConfig;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import standins.AuthServer;
import standins.AvlServer;
import standins.CcsServer;

/**
 * The client-card jobs and Mobility from the soft PIN registration on, with
 * stubs/auth/company-soft-cards.json, through the app's screens and the CCS stand-in's accounts
 * (stubs/ccs/cards.json): a card of the main screen's card button gives its discount; the
 * drawer's loyalty check shows the card; a voucher scanned by the phone's barcode app sets its fixed
 * price; a paycheck shows a password card's discount and is paid by a client card, or by Mobility;
 * an accepted order gets its additional info and its offer card's discount.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCardJobsTest {

    /**
     * Prefix of a sent message in the CCS_COMMAND_HANDLER log; `awaitSent` parses the text after
     * it as JSON.
     */
    private static final String SENT = "SND: ";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens this host has started, newest first, each with its request code; -1 means nothing
     * waits for its result.
     */
    private final Deque<Started> stack = new ArrayDeque<>();
    /**
     * Services already created, so a repeated start reaches the same instance and `tearDown`
     * destroys each one once.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Every class `open` was called with, kept after the screen finishes, so a test can check that
     * a screen was passed through even when it is gone by the time of the check.
     */
    private final List<Class<?>> opened = new ArrayList<>();
    private CcsServer ccs;
    private AvlServer avl;
    /** The intent the app gave another app for a result, and the activity that gave it. */
    private Object[] asked;

    /**
     * `requestCode` decides in `host` whether a finished screen's result goes to the screen
     * beneath it (only when it is 0 or more).
     */
    private record Started(ActivityController<? extends Activity> controller, int requestCode) {
    }

    /** Driver 101 registered with the PIN: the main screen. */
    @Before
    public void setUp() throws Exception {
        XBTConfig.tripRuntimeSettings = null; // no earlier trip's cards
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        avl = new AvlServer(0);
        // Rebuilding the object from its text gives a separate JSONObject, so the puts below edit
        // only this copy.
        JSONObject settings = new JSONObject(AuthServer.companySettings(Path.of("stubs/auth/company-soft-cards.json")).toString());
        settings.put("CMD", 1).put("IMEI", "imei-cards").put("UID", "1").put("CCSPORT", ccs.getPort())
                .put("AVLP", String.valueOf(avl.getPort()));
        // The handler is set before the reply is parsed; anything posted to it runs only when a
        // helper idles the main looper.
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString()); // the CMD 1 reply, as the app takes it
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Granted up front, so `host` can drop the app's permission-request starts without
        // answering them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainScreenSetup.installScanner(app);

        // Started with -1: no screen waits for the welcome screen's result.
        open(new Intent(app, WelcomeScreen.class), -1);
        await(SoftTaxRegistrationPinActivity.class);
        // Driver 101 with PIN 1234 registers, and accepting the confirmation leads to the main
        // screen, where each test begins.
        type(R.id.txt_driver, "101");
        type(R.id.txt_pin, "1234");
        tap(R.id.btn_register);
        await(SoftTaxConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        while (!stack.isEmpty()) stack.pop().controller().pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        CcsSender.disconnect();
        SoftTaximeter.clearTaximeter();
        XBTConfig.tripRuntimeSettings = null;
        ccs.close();
        avl.close();
    }

    @Test
    public void cardTypedOnTheMainScreenGivesItsDiscount() throws Exception {
        // The unified card button leads to manual PAN entry; card 1001 must end in the discount
        // dialog and a discount fare.
        tap(R.id.btn_card_unified_process_1);
        await(CardUnifiedRequestActivity.class);
        tap(R.id.btn_manual);
        await(ReadCardPANActivity.class);
        type(R.id.txt_pan, "1001");
        tap(R.id.btn_ok);
        awaitDialog("Discount applied");
        // Checked through `opened` because the validation screen has finished by the time the
        // dialog shows.
        assertTrue("the card is checked first (CCS 1)", opened.contains(LoyaltyCardValidationActivity.class));
        assertTrue(SoftTaximeter.isDiscountFare());
    }

    @Test
    public void loyaltyCheckFromTheDrawerShowsTheCard() throws Exception {
        ((NavigationView) top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_loyalty_check, 0);
        host();
        await(LoyaltyInformationActivity.class);
        tap(R.id.btn_manual);
        await(LoyaltyCardManualActivity.class);
        type(R.id.txt_card_number, "1001");
        tap(R.id.btn_ok);
        await(ClientCardCheckDetails.class);
        assertEquals("Riga Tours SIA", text(R.id.txt_card_owner));
        assertEquals("50.0", text(R.id.txt_card_balance));
    }

    @Test
    public void voucherScannedByTheBarcodeAppSetsItsFixedPrice() throws Exception {
        tap(R.id.btn_card_unified_process_1);
        await(CardUnifiedRequestActivity.class);
        tap(R.id.btn_voucher);
        await(LoyaltyQRReaderActivity.class);
        // `asked` is filled once the app starts an intent with no component; the test then plays
        // the barcode app, returning QR text to that activity as its result.
        await("the scan", () -> asked != null);
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "VCH-5001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The result is delivered to the activity that made the request, with the request intent,
        // so the shadow can match it to its request code.
        shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], Activity.RESULT_OK, scanned);
        awaitDialog("Fixed price set.");
        assertTrue(SoftTaximeter.isFixedPriceFare());
        // Voucher VCH-5001 gives a fixed fare of 10.0.
        assertEquals(10.0, SoftTaximeter.getFare(), 0.001);
    }

    @Test
    public void paycheckShowsThePasswordCardsDiscountAndIsPaidByClientCard() throws Exception {
        tap(R.id.btn_card_unified_process_1);
        await(CardUnifiedRequestActivity.class);
        tap(R.id.btn_password);
        await(ReadPasswordActivity.class);
        type(R.id.txt_password, "sun77");
        tap(R.id.btn_ok);
        // The dialog is confirmed so that its screen finishes and the main screen returns before
        // the trip starts.
        awaitDialog("Discount applied").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(XXXTaxiActivity.class);

        boardingOnlyTrip();
        assertEquals("0.15", text(R.id.text_paycheck_discount_price)); // 10 % of the boarding's 1.50
        // The boarding price 1.50 less the 0.15 discount gives 1.35.
        assertEquals("1.35", text(R.id.text_paycheck_lcard_total));
        tap(R.id.button_paycheck_pay_client);
        await(ChooseClientCardPaymentMethodActivity.class);
        tap(R.id.btn_manual);
        await(LoyaltyCardManualActivity.class);
        type(R.id.txt_card_number, "1001");
        tap(R.id.btn_ok);
        await("the payment", () -> top() instanceof PaycheckActivity && text(R.id.txt_payment_method).equals("Paid by client card"));
        tap(R.id.button_paycheck_ok);
        // Message type 25 is sent on OK; it must carry PAYMENT 4, card 1001 and the discounted
        // total 1.35.
        JSONObject paycheck = awaitSent(25);
        assertEquals(4, paycheck.getInt("PAYMENT"));
        assertEquals("1001", paycheck.getString("CLIENT_CARD"));
        assertEquals(1.35, paycheck.getDouble("TOTAL_PRICE"), 0.001);
    }

    @Test
    public void mobilityPaysThePaycheck() throws Exception {
        boardingOnlyTrip();
        tap(R.id.button_paycheck_mob_payment);
        await(ChooseMobilePaymentTypeActivity.class);
        tap(R.id.btn_mobility);
        await(MobilityPaymentActivity.class);
        assertTrue("validated first (CCS 1)", opened.contains(MobilityValidationActivity.class));
        // the screen's first payment check (CCS 4), which its timer makes 15 s on, made now
        Field check = MobilityPaymentActivity.class.getDeclaredField("timerPaymentCheckCallback");
        // The field is private, so access is opened before the task is read off the top screen and
        // run on the test thread.
        check.setAccessible(true);
        ((TimerTask) check.get(top())).run();
        await("the payment", () -> top() instanceof PaycheckActivity && text(R.id.txt_payment_method).equals("Paid by Mobilly"));
    }

    @Test
    public void acceptedOrderGetsItsInfoAndItsOfferCardsDiscount() throws Exception {
        await("the car's first datagram", () -> avl.datagrams() > 0);
        avl.command("state 2");
        await("ready", () -> avl.heard().stream().anyMatch(t -> t.matches("\\$STATE:1,\\d+,3,2")));
        avl.command("order Station;Airport;2000;;+37120000002;8;7001");
        // The order is answered with the 2-minute button; the order's client name must then reach
        // the main screen, together with the offer card's notes and discount.
        tap(R.id.btn_min_2);
        await("the order's info (CCS 34)", () -> top() instanceof XXXTaxiActivity && text(R.id.txt_client).equals("Peteris Liepa"));
        assertEquals("Offer card on board", text(R.id.txt_driver_notes));
        assertTrue("the offer card is processed (CCS 48)", opened.contains(CardUnifiedAutoRequestActivity.class));
        await("the offer's discount", SoftTaximeter::isDiscountFare);
    }

    /** A trip of the boarding price alone on the soft taximeter, checked out: its PaycheckActivity. */
    private void boardingOnlyTrip() throws Exception {
        // A GPS fix is injected before the trip, with its wall time and elapsed-realtime both
        // taken now.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.9496);
        fix.setLongitude(24.1052);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // On the soft taximeter tab, start, stop and checkout follow each other at once, so the
        // trip has only its boarding price; skipping checkout leads to the paycheck.
        tap(R.id.tab_stax);
        tap(R.id.btn_start);
        tap(R.id.btn_stop);
        tap(R.id.btn_checkout);
        await(CheckoutActivity.class);
        tap(R.id.btn_skip);
        await(PaycheckActivity.class);
    }

    // ---- the host: activities, services, results, the main looper ----

    private void open(Intent intent, int requestCode) throws Exception {
        // Only intents with an explicit component reach here; `host` keeps intents without one in
        // `asked` instead.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(cls);
        for (Started s : stack) { // a singleTask screen already open takes the intent (XXXTaxiActivity, on a new order)
            // A screen is reused only if it is the same class and the manifest gives it singleTask
            // launch mode; any other match opens a new instance.
            if (s.controller().get().getClass() != cls
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) continue;
            while (stack.peek() != s) stack.pop().controller().pause().stop().destroy();
            s.controller().newIntent(intent);
            return;
        }
        // `setup` takes the new screen through create, start and resume and makes it visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(new Started(c, requestCode));
        c.setup();
    }

    /** Carries out what the app asked of its host: services, activities, finished activities' results. */
    private void host() throws Exception {
        // Drains the services the app started since the last pass.
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            String name = svc.getComponent().getClassName();
            ServiceController<?> running = services.stream().filter(s -> s.get().getClass().getName().equals(name)).findFirst().orElse(null);
            // A running service gets the new intent through `onStartCommand` directly, with start
            // id 1, instead of being created a second time.
            if (running != null) running.get().onStartCommand(svc, 0, 1);
            else services.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), svc).create().startCommand(0, 1));
        }
        // the latest start comes first, and clearing the second list of the same starts clears both
        Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
        // Pushing reverses the newest-first order, so the loop below opens starts oldest first and
        // the last one started ends on top.
        for (ShadowActivity.IntentForResult n; (n = shadowOf(app).getNextStartedActivityForResult()) != null; ) starts.push(n);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : starts) {
            if (next.intent.getComponent() != null) open(next.intent, next.requestCode);
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) asked = new Object[] {top(), next.intent};
        }
        // Each pass takes the highest finishing screen in the stack and repeats until none is
        // finishing, so screens that finish in a chain are all handled in one call.
        for (Started done; (done = stack.stream().filter(s -> s.controller().get().isFinishing()).findFirst().orElse(null)) != null; ) {
            boolean top = done == stack.peek();
            List<Started> below = new ArrayList<>(stack);
            // `below` lists the screens under the finished one, nearest first, since the deque
            // iterates from its top.
            below = below.subList(below.indexOf(done) + 1, below.size());
            stack.remove(done);
            Activity child = done.controller().get();
            // Only the top screen was resumed, so only it is paused and stopped; a lower one is
            // already stopped.
            if (top) done.controller().pause().stop();
            done.controller().destroy();
            if (below.isEmpty()) continue;
            if (done.requestCode() >= 0) {
                // to the nearest activity under it that takes results, as the runner does
                Activity target = below.stream().map(s -> (Activity) s.controller().get()).filter(ClientCardJobsTest::takesResults)
                        .findFirst().orElse(below.get(0).controller().get());
                // The child's own intent is passed as the request, which lets the target's shadow
                // find the matching request code.
                shadowOf(target).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            // The screen now on top is brought back only when the finished one had been on top.
            if (top) below.get(0).controller().restart().resume();
        }
    }

    private static boolean takesResults(Activity a) {
        // Walks up from the screen's class and stops at the first class in an android package, so
        // a framework `onActivityResult` does not count.
        for (Class<?> c = a.getClass(); !c.getName().startsWith("android"); c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                return true;
            } catch (NoSuchMethodException e) {
                // not this class
            }
        }
        return false;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller().get();
    }

    private void await(Class<? extends Activity> screen) throws Exception {
        await(screen.getSimpleName(), () -> screen.isInstance(top()));
    }

    private AlertDialog awaitDialog(String message) throws Exception {
        // The latest dialog's message must equal the text exactly; `String.valueOf` turns its
        // CharSequence into a String.
        await("\"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The last CCS message of that type the app sent, once there is one. */
    private JSONObject awaitSent(int type) throws Exception {
        // One-element array so the lambda can store its find.
        JSONObject[] found = new JSONObject[1];
        await("CCS " + type, () -> {
            // Every log entry is scanned on each pass, and later matches overwrite earlier ones,
            // so the newest message of the type wins.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER")) {
                int at = l.msg.indexOf(SENT);
                if (at < 0) continue;
                // The logged JSON carries the message as a string in MESSAGE, which is parsed a
                // second time; `optInt` yields 0 when the type is missing.
                JSONObject m = new JSONObject(new JSONObject(l.msg.substring(at + SENT.length()).trim()).getString("MESSAGE"));
                if (m.optInt("MESSAGE_TYPE") == type) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the host, the looper's clock ten times as fast as the wall clock, until the condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // Each pass moves the looper 100 ms and sleeps 10 ms, so looper time runs about ten times
        // wall time, and 30 s of wall time covers about 300 s of app time; a timeout names the
        // awaited thing and the top screen.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what + " on " + top());
            Thread.sleep(10);
        }
    }

    /** Taps the view once it is shown and enabled (a second after the last tap: the screens ignore quicker ones). */
    private void tap(int id) throws Exception {
        await(app.getResources().getResourceEntryName(id), () -> shown(id) != null && shown(id).isEnabled());
        // One second of looper time passes before each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(id).performClick();
        // Runs what the click posted, then lets the host act on the starts and finishes it caused.
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    private void type(int id, String text) throws Exception {
        // Typing waits only for the field to be shown, not enabled, and runs no `host`; the next
        // tap does that.
        await(app.getResources().getResourceEntryName(id), () -> shown(id) != null);
        ((EditText) shown(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** The shown view of the top screen with that id (panels of the main screen reuse ids). */
    private View shown(int id) {
        // Searches only the top screen's window.
        return top() == null ? null : shown(top().getWindow().getDecorView(), id);
    }

    private static View shown(View v, int id) {
        // Depth-first, in child order; `isShown` also needs every ancestor visible, so a hidden
        // panel's view with the same id is passed over.
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = shown(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
