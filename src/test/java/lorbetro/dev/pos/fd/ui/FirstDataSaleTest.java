package lorbetro.dev.pos.fd.ui;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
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
import belmeria.ui.driverreg.DriverRegConfirmationActivity;
import belmeria.ui.driverreg.DriverRegistrationActivity;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.R;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import standins.BankHost;
import standins.BlueBox;
import standins.CcsServer;
import standins.FirstDataTerminal;
import standins.Printer;
import standins.Taximeter;

/**
 * A card payment through the First Data ECR terminal (POS_TYPE 2, stubs/auth/company-firstdata.json)
 * from the paycheck screen, as the program joins it: the box, taximeter, printer, terminal, bank
 * host and CCS stand-ins, the registration (with the terminal's settlement), a trip, its paycheck
 * paid by card and kept by CCS. The host part is HardwareTaximeterJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstDataSaleTest {

    private static final String SENT = "SND: ";
    private static final String REPLY = "MSG = ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Taximeter taximeter = new Taximeter();
    private final BlueBox box = new BlueBox("1234");
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Printer printer = new Printer(new PrintStream(printed, true, StandardCharsets.UTF_8));
    private final Deque<Started> stack = new ArrayDeque<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Class<?>> opened = new ArrayList<>();
    private final Queue<Object[]> finishRequests = new ConcurrentLinkedQueue<>();
    private IActivityClientController systemClient;
    private CcsServer ccs;
    private BankHost bank;

    private record Started(ActivityController<? extends Activity> controller, int requestCode) {
    }

    @After
    public void tearDown() throws Exception {
        if (ccs == null) return;
        while (!stack.isEmpty()) stack.pop().controller().pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        XBT_Integration.setInterface(null); // the main screen's listeners, which the app never takes back
        XbtService.setHandler(null);
        FirstDataCommandManager.stopEcrPing();
        FirstDataParser.stopResponseTimer();
        HemsConfig.ECR_DEST_IND = 0;
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        if (link != null) link.join();
        CcsSender.disconnect();
        ccs.close();
        bank.close();
        if (systemClient != null) ActivityClient.setActivityClientController(systemClient);
    }

    @Test
    public void paycheckPaidByCardCarriesTheBanksApprovalToCcs() throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        bank = new BankHost(Path.of("stubs/bank/cards.txt"), 0);
        FirstDataTerminal terminal = new FirstDataTerminal(box, bank.getPort());
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/auth/company-firstdata.json")));
        settings.put("CMD", 1).put("IMEI", "imei-fd").put("UID", "1").put("CCSPORT", ccs.getPort()).put("PRM_VERIFY_TARIFF", 0);
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString()); // the CMD 1 reply, as the app takes it
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        AuthCommandHandler.parseCommand(new JSONObject().put("CMD", 4).put("ID", "101").put("TAXV", "1").put("TEMPLATE",
                Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/auth/templates/101.tax")))).toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's, so that 22 answers 0 at once
        box.setPortHandler((b, cmd) -> cmd.port == 2 ? terminal.frameReceived(b, cmd)
                : cmd.port == 3 ? printer.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        box.start(CompanyInfo.getCompany().getBluetoothCtrlMac());
        honourFinishActivity();
        open(new Intent(app, WelcomeScreen.class), -1);

        await(LogUploaderActivity.class);
        tap(R.id.btn_skip);
        await(DriverRegistrationActivity.class);
        type(R.id.txt_driver, "101");
        type(R.id.txt_pin, "1234");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);

        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        tap(R.id.button_paycheck_credit_card); // on PaycheckActivity
        await(FirstDataTransactionActivity.class);
        await("the terminal's request", () -> text(R.id.txt_transaction_state).equals("Insert/Swipe card"));
        terminal.command("card 4111111111111111");
        await(PaycheckActivity.class);
        await("the card", () -> text(R.id.text_paycheck_ccard).equals("411111******1111"));
        tap(R.id.button_paycheck_ok);

        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(2, paycheck.getInt("PAYMENT"));
        assertEquals(566, paycheck.getInt("FARE"));
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")), StandardCharsets.UTF_8);
        assertTrue(slip, slip.contains("AUT.KODS: 100001") && slip.contains("SUMMA:              5.66 EUR")
                && slip.contains("APSTIPRIN\u0100TS"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        assertTrue(opened.contains(FirstDataBatchActivity.class)); // the registration settled the terminal first
    }

    // ---- the host: activities, services, results, the main looper ----

    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(cls);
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
            shadowOf(app).clearNextStartedActivities(); // the same starts, kept in a second list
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
                        finishRequests.add(args); // carried out by the host, on the test's thread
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

    private void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
