package dalrotro.xtaxi;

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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.preferences.CompanyInfo;
import belmeria.ui.WelcomeScreen;
import lorbetro.integration.XBT_Integration;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import standins.AuthServer;
import standins.BlueBox;
import standins.CcsServer;

/**
 * The host of the job tests that run the app behind the box: it starts the activities and services
 * the app starts, gives results back, honours Activity.finishActivity and runs the main looper's
 * clock ten times as fast as the wall clock, as AppRunner does for the start. The CCS exchange is
 * read from TcpCommandHandler's log (SND: sent, MSG = got).
 */
public abstract class JobHost {

    protected static final String SENT = "SND: ";
    protected static final String REPLY = "MSG = ";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BlueBox box = new BlueBox("1234");
    /**
     * The top of the stack is the screen opened last; each entry keeps the request code it was
     * opened with, and -1 means it was not opened for a result.
     */
    protected final Deque<Started> stack = new ArrayDeque<>();
    protected final List<ServiceController<?>> services = new ArrayList<>();
    protected final List<Class<?>> opened = new ArrayList<>();
    /**
     * Filled by the proxy on whatever thread the app calls finishActivity from, and drained by
     * host() on the test's thread, hence a concurrent queue.
     */
    protected final Queue<Object[]> finishRequests = new ConcurrentLinkedQueue<>();
    protected IActivityClientController systemClient;
    protected CcsServer ccs;

    protected record Started(ActivityController<? extends Activity> controller, int requestCode) {
    }

    /** The settings' CMD 1 reply as the app takes it, with CCS at the stand-in (ccs), the app's data dir and storage. */
    protected void signIn(String settingsFile, String imei, int verifyTariff) throws Exception {
        // The settings are copied into an org.json object so the CMD 1 fields can be added to
        // them.
        JSONObject settings = new JSONObject(AuthServer.companySettings(Path.of(settingsFile)).toString());
        settings.put("CMD", 1).put("IMEI", imei).put("UID", "1").put("CCSPORT", ccs.getPort())
                .put("PRM_VERIFY_TARIFF", verifyTariff);
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString());
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The CMD 4 reply: driver 101's receipt template (stubs/auth/templates/101.tax). */
    protected void receiptTemplate() throws Exception {
        AuthCommandHandler.parseCommand(new JSONObject().put("CMD", 4).put("ID", "101").put("TAXV", "1").put("TEMPLATE",
                Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/auth/templates/101.tax")))).toString());
    }

    /** The box beside the phone, its ports handled so, and WelcomeScreen run. */
    protected void startBox(BlueBox.PortHandler ports) throws Exception {
        box.setPortHandler(ports);
        box.start(CompanyInfo.getCompany().getBluetoothCtrlMac());
        // The proxy has to be in place before the first screen opens, or finishActivity calls from
        // it would be lost.
        honourFinishActivity();
        // Opened with -1, so no result is sent back when WelcomeScreen finishes.
        open(new Intent(app, WelcomeScreen.class), -1);
    }

    /** The app's screens and services closed, the top one first. */
    protected void closeScreens() {
        while (!stack.isEmpty()) stack.pop().controller().pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
    }

    /** The box's link and the CCS connection closed, the stand-ins stopped. */
    protected void closeLink() throws Exception {
        XbtService.setHandler(null); // the main screen leaves itself with the service and the box's
        XBT_Integration.setInterface(null); // parsers: not into the next test
        // The thread is read before disconnecting, so it can still be joined once the box has
        // stopped.
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        // Waits for the link thread to end, so it cannot run on into the next test.
        if (link != null) link.join();
        CcsSender.disconnect();
        ccs.close();
    }

    @After
    public void restoreSystem() {
        // Puts the system's controller back so the proxy does not outlive the test; systemClient
        // is null when startBox was never called.
        if (systemClient != null) ActivityClient.setActivityClientController(systemClient);
    }

    protected void open(Intent intent, int requestCode) throws Exception {
        // The intent must name its component; host() only opens intents that have one.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(cls);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(new Started(c, requestCode));
        c.setup();
    }

    /** Carries out what the app asked of its host: services, activities, finished activities' results. */
    protected void host() throws Exception {
        // A service that is already running gets onStartCommand again instead of a second
        // instance; the startId is always 1.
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
            // The stack iterates top first, so child is the entry directly above s. It is finished
            // only when it was opened with the request code and s is the caller whose token came
            // in.
            for (Started s : stack) {
                if (child != null && s.controller().get().getActivityToken() == r[0]) child.controller().get().finish();
                child = s.requestCode() == (int) r[2] ? s : null;
            }
        }
        // Any finishing screen is handled, not only the top one, and the search repeats until none
        // is left finishing.
        for (Started done; (done = stack.stream().filter(s -> s.controller().get().isFinishing()).findFirst().orElse(null)) != null; ) {
            // Only the top screen is resumed, so only the top one needs pausing and stopping; a
            // screen further down is already stopped.
            boolean top = done == stack.peek();
            List<Started> below = new ArrayList<>(stack);
            // The caller is the entry directly below, or null when the finished screen was at the
            // bottom.
            Started caller = below.indexOf(done) + 1 < below.size() ? below.get(below.indexOf(done) + 1) : null;
            stack.remove(done);
            Activity child = done.controller().get();
            if (top) done.controller().pause().stop();
            done.controller().destroy();
            if (caller == null) continue;
            // Only a screen opened for a result (request code 0 or more) sends its result back.
            if (done.requestCode() >= 0) {
                shadowOf(caller.controller().get()).receiveResult(child.getIntent(),
                        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            // The caller resumes only when the screen above it was the top; otherwise it stays
            // stopped beneath the others.
            if (top) caller.controller().restart().resume();
        }
    }

    /** Activity.finishActivity(requestCode), a no-op under Robolectric, finishes the child started with it. */
    protected void honourFinishActivity() throws Exception {
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        // The controller returned here is the previous one, which restoreSystem puts back.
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
                        // The cause is rethrown so the app sees the system's own exception. A
                        // checked InvocationTargetException would otherwise reach it wrapped by
                        // the proxy.
                        throw e.getCause();
                    }
                }));
    }

    protected Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller().get();
    }

    protected void await(Class<? extends Activity> screen) throws Exception {
        await(screen.getSimpleName(), () -> screen.isInstance(top()));
    }

    /** The last CCS message of that type the app sent (SENT) or got (REPLY), once there is one. */
    protected JSONObject awaitCcs(String way, int type) throws Exception {
        return awaitCcs(way, type, 0);
    }

    /** The last CCS message of that type logged after the first {@code from} log lines. */
    protected JSONObject awaitCcs(String way, int type, int from) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await("CCS " + way + type, () -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER");
            // The lower bound is capped at the log's size, so a from beyond the end yields no
            // lines. Later matches overwrite earlier ones, so the last one wins.
            for (ShadowLog.LogItem l : logs.subList(Math.min(from, logs.size()), logs.size())) {
                int at = l.msg.indexOf(way);
                if (at < 0) continue;
                JSONObject m = new JSONObject(l.msg.substring(at + way.length()).trim());
                // Sent lines carry the message as a JSON string under MESSAGE.
                if (way.equals(SENT)) m = new JSONObject(m.getString("MESSAGE"));
                // optInt gives 0 when MESSAGE_TYPE is missing, so type 0 also matches messages
                // without one.
                if (m.optInt("MESSAGE_TYPE") == type) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the host, the looper's clock ten times as fast as the wall clock, until the condition holds. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // 30 s of wall time. Each round moves the looper on 100 ms and sleeps 10 ms, so the looper
        // clock can advance by up to about 300 s before the wait fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            if (condition.call()) return;
            // The condition is checked before the deadline, so one that holds in the last round
            // still passes.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what + " on " + top());
            Thread.sleep(10);
        }
    }

    /** Taps the view once it is shown and enabled. */
    protected void tap(int id) throws Exception {
        await(app.getResources().getResourceEntryName(id), () -> top() != null && top().findViewById(id) != null
                && top().findViewById(id).isShown() && top().findViewById(id).isEnabled());
        top().findViewById(id).performClick();
        // Runs what the click posted without moving the clock, then carries out the starts it
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    /**
     * This does not wait: the view must already be on the top screen.
     */
    protected void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
