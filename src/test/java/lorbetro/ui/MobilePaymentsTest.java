/*
 * Runs the app's mobile-payment screens end to end under Robolectric against local servers built
 * in setUp over one MobilePayments ledger, which the tests drive with text commands such as pay,
 * refuse and payments. The test acts as the activity host: open pushes a controller onto a stack,
 * and step idles the main looper, opens each activity started for result and, when the top one
 * finishes, pops it and delivers its result to the one below. await repeats step until a condition
 * holds or 15 s pass. AsyncTask work for the PayMe flow is queued instead of run, and
 * runStatusCheck starts it.
 */
package lorbetro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.mtis.MtisPaymentActivity;
import belmeria.mtis.MtisPaymentStatusActivity;
import belmeria.ui.XTaxiApplication;
import dalrotro.xtaxi.R;
import dalrotro.xtaxi.WebEngine;
import lorbetro.cache.PaycheckContainer;
import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.ClickTaxiSender;
import lorbetro.clicktaxi.Command;
import lorbetro.clicktaxi.cmds.RideSharedPassengersRequest;
import lorbetro.clicktaxi.cmds.RideSharedPassengersResponse;
import lorbetro.clicktaxi.ui.RequestClickTaxiPaymentActivity;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.payme.PaymePaymentActivity;
import lorbetro.paytailor.PaytailorPaymentActivity;
import standins.AuthServer;
import standins.AuthWebForm;
import standins.ClickTaxiServer;
import standins.MobilePayments;
import standins.MtisServer;
import standins.PaymeServer;
import standins.PaytailorServer;
import standins.WebServer;

/**
 * The mobile payments (stubs/auth/company-soft-mobile.json) through the app's screens, with
 * the MTIS, PayMe, Paytailor and ClickTaxi stand-ins: a payment is pending until the payer
 * settles it (MobilePayments, stubs/mobile/accounts.txt). The test is the host: it opens what a
 * screen starts, returns results, and runs what the app leaves to a timer (MTIS's check, PayMe's
 * status check after its 30 s wait) when the payer has acted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class MobilePaymentsTest {

    private static final String PAYER = "+37120000001"; // 100.00
    /**
     * Its balance is below the 2.28 fare, so a payment from it is declined with insufficient
     * funds.
     */
    private static final String SHORT_PAYER = "+37120000002"; // 0.50

    private final Application app = RuntimeEnvironment.getApplication();
    private final MobilePayments payments = new MobilePayments(Path.of("stubs/mobile/accounts.txt"));
    /**
     * Open activities, newest on top; step pops finished ones and tearDown destroys the rest.
     */
    private final Deque<Opened> stack = new ArrayDeque<>();
    /**
     * Filled only after payMe overrides the AsyncTask executor; its size counts the status checks
     * the screen has requested.
     */
    private final LinkedBlockingQueue<Runnable> backgroundTasks = new LinkedBlockingQueue<>();
    private WebServer web;
    private MtisServer mtis;
    private ClickTaxiServer clickTaxi;
    private AuthWebForm https;

    /**
     * The intent is kept so the result goes back as the reply to the request that opened the
     * activity.
     */
    private record Opened(ActivityController<? extends Activity> controller, Intent intent) {
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets each server take a free port; the chosen ports are then written into the
        // settings.
        web = new WebServer(0);
        new PaymeServer(payments, web);
        mtis = new MtisServer(payments, 0);
        clickTaxi = new ClickTaxiServer(payments, Path.of("stubs/clicktaxi/rides.json"), 0);
        JsonObject settings = AuthServer.companySettings(Path.of("stubs/auth/company-soft-mobile.json"));
        settings.addProperty("CMD", 1); // as the auth server answers CMD 1, with the stand-ins' ports
        settings.addProperty("IMEI", "imei-17");
        settings.addProperty("UID", "1");
        settings.addProperty("MTISP", mtis.getPort());
        settings.addProperty("CT_P", clickTaxi.getPort());
        settings.addProperty("PAYME_URL", "http://127.0.0.1:" + web.getPort() + PaymeServer.PATH);
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        // The settings take the same parse path as an auth reply, and initXbtConfig follows so the
        // configuration is built from them.
        AuthCommandHandler.parseCommand(settings.toString());
        ((XTaxiApplication) app).initXbtConfig();
    }

    @After
    public void tearDown() throws Exception {
        while (!stack.isEmpty()) stack.pop().controller().pause().stop().destroy();
        // Called statically, so the connection would outlive the test unless closed here, before
        // its server is.
        ClickTaxiSender.disconnect();
        web.close();
        mtis.close();
        clickTaxi.close();
        // Only the Paytailor tests create this HTTPS server.
        if (https != null) https.close();
    }

    @Test
    public void payMeChosenOnThePaycheckIsPaidByThePayer() throws Exception {
        payMe();
        assertTrue(payments.command("pay 1 " + PAYER).contains("APPROVED"));
        // The PayMe screen learns the outcome only from its status check, which runs when the test
        // starts it.
        runStatusCheck();
        await(PaycheckActivity.class);
        await("paid", () -> text(R.id.txt_payment_method).equals(app.getString(R.string.txt_payed_by_payme)));
        // The paycheck under receipt 7 keeps the method code the screen set: this flow expects 9,
        // Paytailor's 6 and a refusal 0.
        assertEquals(9, PaycheckContainer.get(7).PAYMENT);
    }

    @Test
    public void paytailorChosenOnThePaycheckIsPaidByThePayer() throws Exception {
        paytailor();
        assertTrue(payments.command("pay 1 " + PAYER).contains("APPROVED"));
        await(PaycheckActivity.class);
        await("paid", () -> text(R.id.txt_payment_method).equals(app.getString(R.string.txt_payed_by_paytailor)));
        assertEquals(6, PaycheckContainer.get(7).PAYMENT);
    }

    @Test
    public void mtisPaymentOfAnOrderIsReceived() throws Exception {
        open(new Intent(app, MtisPaymentActivity.class).putExtra("$ORDERID", 55L)); // as the main screen's btn_mtis_payment does
        ((EditText) top().findViewById(R.id.txt_amount)).setText("2.28");
        tap(R.id.btn_accept);
        MtisPaymentStatusActivity status = await(MtisPaymentStatusActivity.class);
        await("the request", () -> payments.command("payments").contains("mtis payment 1 2.28 (order 55): PENDING"));
        // A non-null callback proves the status screen scheduled its check; the test then runs it
        // rather than waiting for the timer.
        await("its check", () -> field(status, "timerPaymentCheckCallback") != null);
        payments.command("pay 1 " + PAYER);
        ((Runnable) field(status, "timerPaymentCheckCallback")).run(); // the check its timer makes 10 s on
        await("received", () -> text(R.id.txt_status).equals(app.getString(R.string.mtis_check_00)));
    }

    @Test
    public void clickTaxiOrderIsPaidByTheClientsCard() throws Exception {
        paycheckScreen();
        // the main screen's answer to the paycheck's request for the order: ClickTaxi brand 5, LPB card (2)
        app.sendBroadcast(new Intent("lorbetro.integration.ACTION_RECEIVE_DATA").setPackage(app.getPackageName())
                .putExtra("id", 77L).putExtra("addrFrom", "Brivibas 1").putExtra("addrTo", "Airport")
                .putExtra("clickTaxiBrandId", 5L).putExtra("clickTaxiPaymentMethod", 2));
        await(RequestClickTaxiPaymentActivity.class);
        await("the request", () -> payments.command("payments").contains("clicktaxi payment 1 2.28 (order 77, LPB card): PENDING"));
        // The ClickTaxi payment is settled with a card number, of which the paycheck keeps only
        // the masked form.
        payments.command("pay 1 4111111111111111");
        await(PaycheckActivity.class);
        await("paid", () -> text(R.id.txt_payment_method).equals(app.getString(R.string.txt_payed_by_lpb_clicktaxi)));
        assertEquals("411111******1111", PaycheckContainer.get(7).lpbPayment.CardNumber);
    }

    @Test
    public void payMeTakesTheOrderIdOnlyFromItsOwnPages() throws Exception {
        payMe(); // PayMe's page gave order 1
        PaymePaymentActivity payme = (PaymePaymentActivity) top();
        WebView view = payme.findViewById(R.id.web);
        // a page of another origin (the same server under another name) calls the app as PayMe's does
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://localhost:" + web.getPort() + PaymeServer.PATH + "x.php", null);
        orderResult(view, 5);
        // The page had another origin, so order id 5 is ignored: the id stays 1 and no second
        // check is queued.
        assertEquals(1L, field(payme, "mOrderId"));
        assertTrue("no status check", backgroundTasks.size() == 1);
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1:" + web.getPort() + PaymeServer.PATH + "x.php", null);
        orderResult(view, 6);
        assertEquals(6L, field(payme, "mOrderId"));
        assertEquals(2, backgroundTasks.size());
    }

    @Test
    public void aDeclinedPaymentShowsWhyAndMayBeTriedAgain() throws Exception {
        paytailor();
        payments.command("pay 1 " + SHORT_PAYER);
        // The ledger's decline reason is shown with its code.
        await("declined", () -> text(R.id.txt_error).equals("2 - insufficient funds"));
        tap(R.id.layout_controls, 0); // Retry
        // Retrying makes a new request, which the ledger numbers 2.
        await("another request", () -> payments.command("payments").contains("paytailor payment 2 2.28"));
    }

    @Test
    public void aPaymentThePayerCancelsIsShownCancelled() throws Exception {
        payMe();
        // The payer refuses payment 1 instead of paying, and the next check reports it as
        // cancelled.
        payments.command("refuse 1");
        runStatusCheck();
        await(PaycheckActivity.class);
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.payme_ec_cancel_before_paid), message.getText().toString());
        assertEquals(0, PaycheckContainer.get(7).PAYMENT);
    }

    @Test
    public void clickTaxiFramesGoBothWays() throws Exception {
        RideSharedPassengersRequest request = new RideSharedPassengersRequest();
        request.OrderSharedId = 900;
        byte[] frame = Command.makeSndCommand(new Gson().toJson(request));
        // DD FF, the frame's length (u32 little-endian, the 10-byte head with it), session id 0, JSON
        ByteBuffer head = ByteBuffer.wrap(frame, 0, 10).order(ByteOrder.LITTLE_ENDIAN);
        // 0xffdd read little-endian is the byte pair DD FF.
        assertEquals((short) 0xffdd, head.getShort());
        assertEquals(frame.length, head.getInt());
        assertEquals(0, head.getInt());
        // The bytes after the 10-byte head are the request's JSON, which carries CMD 56.
        assertEquals(56, JsonParser.parseString(new String(frame, 10, frame.length - 10, StandardCharsets.UTF_8))
                .getAsJsonObject().get("CMD").getAsInt());

        LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("clicktaxi-answers");
        thread.start();
        // Answers go to their own looper thread so poll can block this one; Message.obtain copies
        // each, as the looper recycles the original after handleMessage.
        ClickTaxiCommandHandler.setHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        ClickTaxiCommandHandler.sendCommand(request); // the stand-in's answer comes in the same frame
        // Waits up to 10 s; null means no answer arrived, and the next assert fails.
        Message answer = got.poll(10, TimeUnit.SECONDS);
        // Quit before the asserts, so a failing assert leaves no looper thread running.
        thread.quit();
        assertNotNull("an answer", answer);
        assertEquals(ClickTaxiCommandHandler.MSG_RS_PASSENGERS, answer.what);
        RideSharedPassengersResponse passengers = (RideSharedPassengersResponse) answer.obj;
        assertEquals(900, passengers.Order.SharedOrderId);
        assertEquals("6001000000000103", passengers.Clients.get(2).ClientCard);
    }

    /** PayMe chosen on the paycheck: its page is loaded and gives the order id (payment 1). */
    private void payMe() throws Exception {
        // From here on AsyncTasks are queued, not run.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add); // run by runStatusCheck
        paycheckScreen();
        tap(R.id.button_paycheck_mob_payment);
        await(ChooseMobilePaymentTypeActivity.class);
        tap(R.id.btn_payme);
        await(PaymePaymentActivity.class);
        // A queued task shows the page's order id arrived, since the id is what starts the status
        // check.
        await("the page's order id", () -> !backgroundTasks.isEmpty());
    }

    /** PayMe's status check, its 30 s wait cut short. */
    private void runStatusCheck() throws Exception {
        // Waits up to 5 s for the queued check; if none came, the thread gets null and runs
        // nothing, so the next await times out.
        Thread t = new Thread(backgroundTasks.poll(5, TimeUnit.SECONDS));
        t.start();
        // Interrupting right after start ends the check's 30 s wait at once.
        t.interrupt();
    }

    /** Paytailor chosen on the paycheck, its merchant API on https://paytailor.eu (payment 1). */
    private void paytailor() throws Exception {
        // Serves files from target/stubs on AuthWebForm.PORT; PaytailorServer adds the merchant
        // API to it.
        https = new AuthWebForm(Path.of("target/stubs"), AuthWebForm.PORT);
        new PaytailorServer(payments, Path.of("stubs/auth/company-soft-mobile.json"), https);
        paycheckScreen();
        tap(R.id.button_paycheck_mob_payment);
        await(ChooseMobilePaymentTypeActivity.class);
        tap(R.id.btn_paytailor);
        await(PaytailorPaymentActivity.class);
        // The expected pending line carries the paycheck's total, the driver's name and the
        // currency.
        await("the request", () -> payments.command("payments").contains("paytailor payment 1 2.28 (Anna Berzina, EUR): PENDING"));
    }

    /** The paycheck of a 2.28 trip, as the soft taximeter keeps it. */
    private void paycheckScreen() {
        Paycheck p = new Paycheck();
        p.RECEIPT_NUM = 7;
        // FARE 228 and TOTAL_PRICE 2.28 give the 2.28 each payment request is expected to carry.
        p.FARE = 228;
        p.TOTAL_PRICE = 2.28;
        p.DISTANCE = 0.9;
        p.DRIVER_NAME = "Anna Berzina";
        p.START_TIME = "12:00";
        p.END_TIME = "12:10";
        p.DATE = "01.05.2024";
        // Stored under RECEIPT_NUM 7, the id the intent passes and the assertions read back.
        PaycheckContainer.update(p);
        open(new Intent(app, PaycheckActivity.class).putExtra("id", 7));
    }

    /** The page's script calling Android.orderResult(id), on the WebView's bridge. */
    private static void orderResult(WebView view, long id) throws ReflectiveOperationException {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        Method m = bridge.getClass().getDeclaredMethod("orderResult", long.class);
        // Lets the call reach the bridge method whatever its access.
        m.setAccessible(true);
        m.invoke(bridge, id);
    }

    // ---- the host ----

    private Activity top() {
        // On an empty stack peek gives null and this throws, which is why await checks isEmpty
        // first.
        return stack.peek().controller().get();
    }

    private void open(Intent intent) {
        try {
            // The intent must name an explicit component, as the class is loaded by that name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible, so it is ready
            // to tap.
            stack.push(new Opened(Robolectric.buildActivity(type, intent).setup(), intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the looper, opens what the screens start and returns the results of those that finish. */
    private void step() {
        // Idles first, so clicks and posted work can start or finish activities before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent started for result is opened on top, in the order started.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).clearNextStartedActivities();
            open(next.intent);
        }
        // Handles one finished activity per step; await calls step repeatedly, so a chain of
        // finishes unwinds over several steps.
        if (!stack.isEmpty() && top().isFinishing()) {
            Opened done = stack.pop();
            done.controller().pause().stop().destroy();
            if (!stack.isEmpty()) {
                // Delivers the finished activity's result code and intent to the one below, then
                // resumes it.
                shadowOf(top()).receiveResult(done.intent(), shadowOf(done.controller().get()).getResultCode(),
                        shadowOf(done.controller().get()).getResultIntent());
                stack.peek().controller().resume();
            }
        }
        // Idles again so the resumed activity's result handling runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T await(Class<T> type) throws InterruptedException {
        await(type.getSimpleName(), () -> !stack.isEmpty() && type.isInstance(top()));
        return type.cast(top());
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Measured on the wall clock, as the local servers answer in real time; the 20 ms sleep
        // gives them time between steps.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private void tap(int id) {
        View v = top().findViewById(id);
        // Fails with the view's resource name if it is missing or hidden.
        assertTrue(app.getResources().getResourceEntryName(id) + " is shown", v != null && v.isShown());
        v.performClick();
        step();
    }

    private void tap(int parent, int child) {
        // The child is taken by position, as in the Retry tap that passes index 0 of
        // layout_controls.
        View v = ((android.view.ViewGroup) top().findViewById(parent)).getChildAt(child);
        assertTrue(v.isShown());
        v.performClick();
        step();
    }

    private String text(int id) {
        TextView v = top().findViewById(id);
        // A missing view reads as empty text, so await conditions keep polling while another
        // screen is on top.
        return v == null ? "" : v.getText().toString();
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
