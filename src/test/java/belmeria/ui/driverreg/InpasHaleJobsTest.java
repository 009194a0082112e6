package belmeria.ui.driverreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityClientController;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.preferences.CompanyInfo;
import belmeria.ui.WelcomeScreen;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.R;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.inpas.ui.InpasSaleActivity;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.network.CcsSender;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import standins.BankHost;
import standins.BlueBox;
import standins.CcsServer;
import standins.HaleCardReader;
import standins.InpasTerminal;
import standins.Printer;
import standins.Taximeter;

/**
 * The card terminals' jobs on the box's port 2 through the app's screens as the program joins
 * them: a paycheck paid at the Inpas pinpad (company-inpas.json), whose authorization goes through
 * the phone's tunnel to the bank host, and the driver registered by a card swiped through the Hale
 * card reader (company-hale.json). The host part is HardwareTaximeterJobsTest's: it starts what
 * the app starts, returns results and runs the looper's clock 10x; the taximeter already has
 * driver 101's tariffs, so CCS 22 answers 0 at once.
 */
@RunWith(RobolectricTestRunner.class)
public class InpasHaleJobsTest {

    private static final String SENT = "SND: ";
    private static final String REPLY = "MSG = ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Taximeter taximeter = new Taximeter();
    private final BlueBox box = new BlueBox("1234");
    private final Printer printer = new Printer(new PrintStream(OutputStream.nullOutputStream()));
    private final Deque<Started> stack = new ArrayDeque<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final Queue<Object[]> finishRequests = new ConcurrentLinkedQueue<>();
    private IActivityClientController systemClient;
    private CcsServer ccs;
    private BankHost bank;

    private record Started(ActivityController<? extends Activity> controller, int requestCode) {
    }

    /** Signs in with the settings, puts the box, its taximeter, printer and terminal beside the phone, runs WelcomeScreen. */
    private void start(String settingsFile, BlueBox.Device terminal) throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        JSONObject settings = new JSONObject(Files.readString(Path.of(settingsFile)));
        settings.put("CMD", 1).put("IMEI", "imei-pos").put("UID", "1").put("CCSPORT", ccs.getPort())
                .put("PRM_VERIFY_TARIFF", 0);
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString()); // the CMD 1 reply, as the app takes it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's
        box.setPortHandler((b, cmd) -> cmd.port == 3 ? printer.frameReceived(b, cmd)
                : cmd.port == 2 ? terminal.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        box.start(CompanyInfo.getCompany().getBluetoothCtrlMac());
        honourFinishActivity();
        open(new Intent(app, WelcomeScreen.class), -1);
        await(LogUploaderActivity.class); // no FTP server: skipped
        tap(R.id.btn_skip);
    }

    @After
    public void tearDown() throws Exception {
        if (ccs == null) return;
        while (!stack.isEmpty()) stack.pop().controller().pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        XbtService.setHandler(null); // the main screen leaves itself with the service and the box's
        lorbetro.integration.XBT_Integration.setInterface(null); // parsers: not into the next test
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        if (link != null) link.join();
        CcsSender.disconnect();
        ccs.close();
        if (bank != null) bank.close();
        if (systemClient != null) ActivityClient.setActivityClientController(systemClient);
    }

    @Test
    public void inpasSaleDeclinedThenApprovedPutsTheSlipIntoThePaycheck() throws Exception {
        bank = new BankHost(Path.of("stubs/bank/cards.txt"), 0);
        InpasTerminal pinpad = new InpasTerminal(bank.getPort());
        start("stubs/auth/company-inpas.json", pinpad); // the registration runs the pinpad's settlement first
        await(DriverRegistrationActivity.class);
        ((EditText) top().findViewById(R.id.txt_driver)).setText("101");
        ((EditText) top().findViewById(R.id.txt_pin)).setText("1234");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);

        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        tap(R.id.button_paycheck_credit_card); // on PaycheckActivity
        await(InpasSaleActivity.class);
        pinpad.command("card 4000000000000002");
        await("the refusal", () -> text(R.id.txt_description).equals("DENIED"));
        tap(R.id.btn_try_again);
        pinpad.command("card 4111111111111111");
        await(PaycheckActivity.class);
        await("the card", () -> text(R.id.text_paycheck_ccard).equals("411111******1111"));
        tap(R.id.button_paycheck_ok);

        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(2, paycheck.getInt("PAYMENT"));
        assertEquals(566, paycheck.getInt("FARE"));
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")));
        assertTrue(slip, slip.startsWith("SALE\rCard 411111******1111\rAmount 5.66\rAPPROVED 1000"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
    }

    @Test
    public void cardSwipedThroughTheHaleReaderRegistersItsDriver() throws Exception {
        HaleCardReader reader = new HaleCardReader(box);
        start("stubs/auth/company-hale.json", reader);
        await(DriverRegistrationCardActivity.class);
        tap(R.id.btn_register);
        await(HaleCardReaderActivity.class);
        reader.command("card 6001000000000101=2512");
        await(DriverRegConfirmationActivity.class);
        JSONObject sent = awaitCcs(SENT, 22);
        assertEquals(2, sent.getInt("REG_TYPE"));
        assertEquals("6001000000000101", sent.getString("CARD_CODE"));
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
        assertTrue(taximeter.command("state").contains("status 3, driver 101"));
    }

    // ---- the host (as HardwareTaximeterJobsTest's): activities, services, results, the main looper ----

    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(new Started(c, requestCode));
        c.setup();
    }

    /** Carries out what the app asked of its host: services, activities, finished activities' results. */
    private void host() throws Exception {
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            String name = svc.getComponent().getClassName();
            ServiceController<?> running = services.stream().filter(s -> s.get().getClass().getName().equals(name)).findFirst().orElse(null);
            if (running != null) running.get().onStartCommand(svc, 0, 1);
            else services.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), svc).create().startCommand(0, 1));
        }
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).clearNextStartedActivities();
            if (next.intent.getComponent() != null) open(next.intent, next.requestCode);
        }
        for (Object[] r; (r = finishRequests.poll()) != null; ) { // caller's token, result to, request code
            Started child = null;
            for (Started s : stack) {
                if (child != null && s.controller().get().getActivityToken() == r[0]) child.controller().get().finish();
                child = s.requestCode() == (int) r[2] ? s : null;
            }
        }
        for (Started done; (done = stack.stream().filter(s -> s.controller().get().isFinishing()).findFirst().orElse(null)) != null; ) {
            boolean top = done == stack.peek();
            List<Started> below = new ArrayList<>(stack);
            Started caller = below.indexOf(done) + 1 < below.size() ? below.get(below.indexOf(done) + 1) : null;
            stack.remove(done);
            Activity child = done.controller().get();
            if (top) done.controller().pause().stop();
            done.controller().destroy();
            if (caller == null) continue;
            if (done.requestCode() >= 0) {
                shadowOf(caller.controller().get()).receiveResult(child.getIntent(),
                        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            if (top) caller.controller().restart().resume();
        }
    }

    /** Activity.finishActivity(requestCode), a no-op under Robolectric, finishes the child started with it. */
    private void honourFinishActivity() throws Exception {
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        systemClient = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("finishSubActivity")) {
                        finishRequests.add(args);
                        return null;
                    }
                    try {
                        return method.invoke(system, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller().get();
    }

    private void await(Class<? extends Activity> screen) throws Exception {
        await(screen.getSimpleName(), () -> screen.isInstance(top()));
    }

    /** The last CCS message of that type the app sent (SENT) or got (REPLY), once there is one. */
    private JSONObject awaitCcs(String way, int type) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await("CCS " + way + type, () -> {
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER")) {
                int at = l.msg.indexOf(way);
                if (at < 0) continue;
                JSONObject m = new JSONObject(l.msg.substring(at + way.length()).trim());
                if (way.equals(SENT)) m = new JSONObject(m.getString("MESSAGE"));
                if (m.optInt("MESSAGE_TYPE") == type) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the host, the looper's clock ten times as fast as the wall clock, until the condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what + " on " + top());
            Thread.sleep(10);
        }
    }

    /** Taps the view once it is shown and enabled. */
    private void tap(int id) throws Exception {
        await(app.getResources().getResourceEntryName(id), () -> top() != null && top().findViewById(id) != null
                && top().findViewById(id).isShown() && top().findViewById(id).isEnabled());
        top().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
