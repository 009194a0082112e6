package dalrotro.xtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import android.app.ActivityClient;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.location.LocationManager;
import android.location.Location;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import standins.BlueBox;
import standins.Printer;
import standins.Taximeter;

/**
 * The app's start: launches the manifest's Application and MAIN/LAUNCHER activity under
 * Robolectric and lets a person drive it from the terminal. It acts as the host: activities and
 * services the app starts are started, results go back to the caller, and the main looper runs.
 * It prints the screen after every command read from standard input (see {@link #HELP}).
 * Not part of the test run; started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WebEngine.class) // the phone's web engine: WebViews load their pages
public class AppRunner {
    /**
     * Printed whenever command() returns false for an unknown word.
     */
    static final String HELP = "commands: screen | tap <id or text> | type <id> <text> | menu <item> | drawer <item>"
            + " | scroll <id> | back | allow | deny | wait <seconds> | gps <lat> <lon> [km/h] | box <line> | d200 <line>"
            + " | call <idle|ringing|offhook> [number] | reply [<extra>=<value> ...] | reply cancel | storage"
            + " | install <package> | setting <name> <value> | quit";

    /** What the keyboard thread hands on at the end of the input (the same object, not a line). */
    private static final String END_OF_INPUT = new String("end of input");
    /**
     * The activities the runner holds, with the top one at the head.
     */
    private final Deque<Started> stack = new ArrayDeque<>();
    /** The taximeter behind the box; `box <line>` is done at it (Taximeter.HELP). */
    private final Taximeter taximeter = new Taximeter();
    /** The printer behind the box (port 3): prints here; `box paper out|in` (Printer). */
    private final Printer printer = new Printer(System.out);
    /** The card terminals behind the box (port 2) by POS_TYPE; `box pos <line>` acts at the configured one. */
    private final java.util.Map<Integer, BlueBox.Device> terminals = new java.util.HashMap<>();
    /**
     * One instance per service class. A repeated start calls onStartCommand on the running one.
     */
    private final List<Service> services = new ArrayList<>();
    /** Activity starts the app asked for and the host has not yet carried out, the oldest first. */
    private final Deque<ShadowActivity.IntentForResult> pending = new ArrayDeque<>();
    /** What the app asked other apps for a result, the latest first, with the activity that asked; `reply` answers it. */
    private final Deque<Object[]> asked = new ArrayDeque<>();
    /**
     * The toast count already printed, so each toast is printed once.
     */
    private int toastsSeen;
    /**
     * The request last answered. A request counts as new only when it is a different object.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** An activity the runner started, and the request code it was started with (-1: none). */
    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage
        String storage = System.getProperty("storage.dir"); // the phone's storage, lasting from run to run
        if (storage != null) {
            java.nio.file.Path dir = java.nio.file.Path.of(storage).toAbsolutePath();
            ShadowEnvironment.setExternalStorageDirectory(dir.resolve("sdcard"));
            // the app keeps its files (stax.xmain, templates, logo) under its package's data dir
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.dataDir = dir.resolve("data").toString();
        }
        // each sound plays 0.5 s, a looping one until it is stopped (Robolectric's own end of a looping
        // sound schedules its next loop twice, so the loops double each 0.5 s while time goes on)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Integer.MAX_VALUE keeps the player's own end from ever coming. The event at 500 ms
            // ends every sound that is not looping.
            ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            sound.scheduleEventAtOffset(500, (player, shadow) -> {
                if (player.isLooping()) return;
                shadow.doStop();
                shadow.invokeCompletionListener();
            });
            return sound;
        });
        // Output is rerouted before launch, so the app's prints during start-up already go to the
        // log.
        appOutToLog();
        // The devices and other apps are in place before launch, so the app finds them from its
        // first screen.
        installDevices();
        installDialer();
        installApps();
        // Hooked before launch, so finishActivity works from the first screen.
        honourFinishActivity();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -1: the launcher activity was started by no one, not for a result.
        start(launch, -1);
        settle();
        printScreen();
        // the person types on a thread of their own: while no line has come, time goes on for the app
        java.util.concurrent.BlockingQueue<String> typed = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread keyboard = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) typed.add(l);
            } catch (java.io.IOException e) {
                System.out.println("! " + e);
            }
            // Added after a read error too, so the main loop always ends.
            typed.add(END_OF_INPUT);
        }, "keyboard");
        // A daemon thread, so a readLine still blocked does not keep the JVM up after exit.
        keyboard.setDaemon(true);
        keyboard.start();
        long synced = System.nanoTime();
        while (true) {
            // Returns within 100 ms even without input, so the app's time goes on in steps of
            // about 100 ms.
            String line = typed.poll(100, TimeUnit.MILLISECONDS);
            try {
                // Runs before the command too, so the command acts on an app that has caught up.
                synced = catchUp(synced);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                // After a failure the missed span is not run again.
                synced = System.nanoTime();
            }
            if (line == null) continue;
            // Compared by identity. A typed line "end of input" is a different object and does not
            // end the run.
            if (line == END_OF_INPUT) break;
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                if (!command(line)) {
                    System.out.println(HELP);
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            // The wall time taken by the command, settling and printing is not given to the app
            // afterwards.
            settle();
            printScreen();
            synced = System.nanoTime();
        }
        exit();
    }

    /** The app's exit (quit, the end of the input): its activities are destroyed, the top one first. */
    private void exit() {
        while (!stack.isEmpty()) {
            try {
                // An error in one destroy does not stop the ones under it.
                stack.pop().controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The devices a terminal has beside it: Bluetooth on, and the box stand-in on the socket the
     * shadows give every RFCOMM connect, whatever address the app asks for. Its password is
     * -Dbox.password, by default the BTPASS of stubs/auth/company-tax85.json.
     */
    private void installDevices() throws java.io.IOException {
        BlueBox box = new BlueBox(System.getProperty("box.password", "1234"));
        // Chosen per frame: port 3 goes to the printer, port 2 to the configured card terminal,
        // and any other port to the taximeter.
        box.setPortHandler((b, cmd) -> cmd.port == 3 ? printer.frameReceived(b, cmd)
                : cmd.port == 2 ? terminal().frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        // Keyed by POS_TYPE.
        terminals.put(1, new standins.PointTerminal("127.0.0.1", standins.BankHost.PORT));
        terminals.put(2, new standins.FirstDataTerminal(box, standins.BankHost.PORT)); // First Data ECR
        box.start("00:00:00:00:00:00");
        terminals.put(3, new standins.InpasTerminal(standins.BankHost.PORT));
        terminals.put(4, new standins.HaleCardReader(box));
    }

    /** The phone's dialer, another app: the app's ACTION_DIAL tel: resolves to it (shown, not started). */
    private static void installDialer() throws PackageManager.NameNotFoundException {
        android.content.ComponentName dialer = new android.content.ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        installApp(dialer, filter);
    }

    /** Another app's activity on the phone, taking the filter's intents. */
    private static void installApp(android.content.ComponentName c, android.content.IntentFilter filter) throws PackageManager.NameNotFoundException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /**
     * The other apps the phone has, -Dhost.apps (package/action, comma-separated), by default ZXing's
     * Barcode Scanner: each takes its action, so the app can ask it for a result (`reply` answers).
     */
    private static void installApps() throws PackageManager.NameNotFoundException {
        // Each entry is package/action. An entry without "/" throws.
        String apps = System.getProperty("host.apps", "com.google.zxing.client.android/com.google.zxing.client.android.SCAN");
        for (String app : apps.split(",")) {
            String[] p = app.trim().split("/", 2);
            android.content.ComponentName c = new android.content.ComponentName(p[0], p[0] + ".Main");
            android.content.IntentFilter filter = new android.content.IntentFilter(p[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            installApp(c, filter);
        }
    }

    /** Answers the latest intent the app gave another app for a result: RESULT_OK with the extras, or cancel. */
    private boolean reply(String arg) {
        // Takes the latest request. The activity that asked must still be on the stack, otherwise
        // there is nothing to reply to.
        Object[] a = asked.poll();
        if (a == null || !stack.stream().anyMatch(s -> s.controller.get() == a[0])) throw new IllegalArgumentException("no app was asked");
        Intent data = new Intent();
        // "cancel" gives no extras. Each word is name=value, and a word without "=" gives an empty
        // string value.
        for (String extra : arg.equals("cancel") ? new String[0] : arg.trim().split("\\s+")) {
            // Split on the first "=" only, so a value may itself contain "=".
            if (!extra.isEmpty()) data.putExtra(extra.split("=", 2)[0], extra.contains("=") ? extra.split("=", 2)[1] : "");
        }
        shadowOf((Activity) a[0]).receiveResult((Intent) a[1], arg.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return true;
    }

    /**
     * As on a phone, what the app's own code prints on System.out (the ECR3 library's log lines)
     * goes to the log, logcat's System.out tag, not between the screens; the runner's and the
     * stand-ins' lines (the printing class is not the app's) stay here.
     */
    private static void appOutToLog() {
        java.io.PrintStream terminal = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                // A single byte goes through the array write, so it is routed the same way.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The printing class is the first frame outside the JDK and this runner. Only the
                // app's packages go to the log.
                boolean app = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                        .filter(c -> !c.matches("(java|jdk|sun)\\..*|dalrotro\\.xtaxi\\.AppRunner.*")).findFirst().orElse("")
                        .matches("(lv|lorbetro|belmeria|com\\.alterel)\\..*"));
                // A write of only whitespace, such as println's line end on its own, is not
                // logged.
                if (!app) terminal.write(b, off, len);
                else if (!new String(b, off, len).isBlank()) android.util.Log.i("System.out", new String(b, off, len).strip());
            }
        }, true));
    }

    /** The card terminal of the settings' POS_TYPE. */
    private BlueBox.Device terminal() {
        // Read at every use, so a POS_TYPE change in the settings takes effect at once.
        BlueBox.Device t = terminals.get(lorbetro.config.XBTConfig.POS_TERMINAL);
        if (t == null) throw new IllegalStateException("no terminal stand-in for POS_TYPE " + lorbetro.config.XBTConfig.POS_TERMINAL);
        return t;
    }

    private boolean command(String line) throws InterruptedException {
        // The command word and everything after it.
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen":
                return true;
            case "tap":
                View v = find(arg);
                if (v == null) throw new IllegalArgumentException("no view " + arg);
                if (!v.isEnabled()) throw new IllegalArgumentException(arg + " is disabled"); // a driver cannot press it
                View row = v;
                // Climbs to the nearest ancestor with a click listener. It stops below an
                // AdapterView, because a list row takes item clicks instead.
                while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                // A list row without a listener of its own gets the item click, with its position
                // and item id.
                if (!row.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else {
                    row.performClick(); // the view, else the row or container that takes its clicks
                }
                return true;
            case "type":
                String[] t = arg.split("\\s+", 2);
                View field = find(t[0]);
                if (!(field instanceof EditText)) throw new IllegalArgumentException("no field " + t[0]);
                ((EditText) field).setText(t.length > 1 ? t[1] : "");
                return true;
            case "menu":
                Activity a = current();
                Menu menu = optionsMenu(a);
                MenuItem item = menu == null ? null : findItem(menu, arg);
                if (item == null) throw new IllegalArgumentException("no menu item " + arg);
                // The framework's recorded menu is clicked through the shadow. A Toolbar's menu
                // uses its own action.
                if (menu == shadowOf(a).getOptionsMenu()) shadowOf(a).clickMenuItem(item.getItemId());
                else menu.performIdentifierAction(item.getItemId(), 0);
                return true;
            case "drawer":
                return drawer(arg);
            case "scroll":
                View list = find(arg);
                if (list == null) throw new IllegalArgumentException("no view " + arg);
                // Half the view's height per scroll.
                if (list instanceof android.widget.AbsListView) ((android.widget.AbsListView) list).scrollListBy(list.getHeight() / 2);
                else list.scrollBy(0, list.getHeight() / 2);
                return true;
            case "storage": // the system's storage settings open the app's manage-space screen
                Application app = RuntimeEnvironment.getApplication();
                try {
                    start(new Intent().setClassName(app, app.getApplicationInfo().manageSpaceActivityName), -1);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return true;
            case "back":
                // A shown dialog takes the back press before the activity does.
                Dialog d = topDialog();
                if (d != null) d.onBackPressed();
                else current().onBackPressed();
                return true;
            case "allow":
            case "deny":
                return answerPermissions(w[0].equals("allow"));
            case "gps":
                gps(arg.split("\\s+"));
                return true;
            case "install": // another app installed on the phone
                android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
                p.packageName = arg;
                p.applicationInfo = new android.content.pm.ApplicationInfo();
                p.applicationInfo.packageName = arg;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
                return true;
            case "setting": // a secure setting changed on the phone, e.g. developer options' mock_location
                String[] kv = arg.split("\\s+", 2);
                // A setting given without a value is set to an empty string.
                android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), kv[0], kv.length > 1 ? kv[1] : "");
                return true;
            case "box":
                // "paper" goes to the printer, "pos <line>" to the configured terminal, and
                // anything else to the taximeter.
                System.out.println(arg.startsWith("paper") ? printer.command(arg)
                        : arg.startsWith("pos ") ? terminal().command(arg.substring(4)) : taximeter.command(arg));
                return true;
            case "call": // the phone-state broadcast, as the phone's telephony sends it
                String[] c = arg.split("\\s+");
                // An unknown state returns false, so HELP is printed.
                if (!c[0].matches("idle|ringing|offhook")) return false;
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, c[0].toUpperCase(java.util.Locale.ROOT))
                        .putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, c.length > 1 ? c[1] : null));
                return true;
            case "reply":
                return reply(arg);
            case "d200": // the D200 card terminal, linked to the phone over HEMS (standins.HemsNative)
                System.out.println(standins.HemsNative.terminal() == null ? "no D200: HEMS is not started"
                        : standins.HemsNative.terminal().command(arg));
                return true;
            case "wait":
                // Seconds, default 1, fractions allowed: "wait 0.5" is 500,000,000 ns.
                long end = System.nanoTime() + (long) (Double.parseDouble(arg.isEmpty() ? "1" : arg) * 1e9);
                for (long now = System.nanoTime(); now < end; ) {
                    // Sleeps at most 100 ms. The +1 makes a remainder under a millisecond still
                    // sleep.
                    Thread.sleep(Math.min(100, (end - now) / 1_000_000 + 1));
                    // Time is caught up after each slice, as it is while the runner waits for
                    // input.
                    now = catchUp(now);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Time goes on for the app as it did on the wall clock since {@code from} (System.nanoTime):
     * its looper and clock run that long, and the host acts. Returns the time it caught up to.
     */
    private long catchUp(long from) {
        long now = System.nanoTime();
        // The main looper and SystemClock move on by the wall time that passed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - from));
        hostStep();
        return now;
    }

    /** The options menu: the one the framework recorded, else the one on the window's Toolbar (AppCompat). */
    private static Menu optionsMenu(Activity a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        // Matched by simple class name up the class chain, so framework and AppCompat toolbars
        // both match. getMenu is called by reflection.
        View bar = menu != null ? null : findByClass(a.getWindow().getDecorView(), "Toolbar");
        try {
            return bar == null ? menu : (Menu) bar.getClass().getMethod("getMenu").invoke(bar);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean drawer(String arg) {
        // Found by class name and used by reflection, like the Toolbar.
        View nav = findByClass(current().getWindow().getDecorView(), "NavigationView");
        if (nav == null) throw new IllegalArgumentException("no drawer");
        try {
            Menu menu = (Menu) nav.getClass().getMethod("getMenu").invoke(nav);
            MenuItem item = findItem(menu, arg);
            if (item == null) throw new IllegalArgumentException("no drawer item " + arg);
            menu.performIdentifierAction(item.getItemId(), 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Answers the current activity's runtime permission request as a person would. */
    private boolean answerPermissions(boolean allow) {
        Activity a = current();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // A request already answered is not answered again.
        if (req == null || req == answered) throw new IllegalArgumentException("no permission request");
        // a request the answer leads to (background location after the others) gets the same answer
        for (; req != null && req != answered; req = shadowOf(a).getLastRequestedPermission()) {
            int[] results = new int[req.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Granted or denied app-wide, so later permission checks agree with the answer.
            if (allow) shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
            else shadowOf(a.getApplication()).denyPermissions(req.requestedPermissions);
            answered = req;
            // the answer comes back as the system gives it, so the screen may ask again
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        return true;
    }

    // ---- the host: activities, services, results, looper ----

    private void start(Intent intent, int requestCode) throws Exception {
        // Only an intent with an explicit component can be started.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (Started s : stack) {
            // singleTop, singleTask, singleInstance: the open instance takes the intent, as the manifest says
            if (mode == ActivityInfo.LAUNCH_MULTIPLE || s.controller.get().getClass() != cls) continue;
            // singleTop reuses an instance only when it is on top. Otherwise a new one is pushed.
            if (mode == ActivityInfo.LAUNCH_SINGLE_TOP && s != stack.peek()) break;
            while (stack.peek() != s) stack.pop().controller.pause().stop().destroy();
            s.controller.newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        // Pushed before setup, so starts and finishes during onCreate already see it on the stack.
        stack.push(new Started(c, intent, requestCode));
        c.setup();
    }

    /** Runs the looper and carries out what the app asked of its host, until nothing is left. */
    private void settle() {
        // At most 20 rounds, so an app that keeps starting things cannot hold the runner.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!hostStep()) break;
        }
    }

    private boolean hostStep() {
        boolean acted = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent svc;
        // Stops are handled before starts, so a service that is stopped and started again comes up
        // as a new instance.
        while ((svc = shadowOf(app).getNextStoppedService()) != null) {
            acted = true;
            stopService(svc);
        }
        while ((svc = shadowOf(app).getNextStartedService()) != null) {
            acted = true;
            startService(svc);
        }
        synchronized (pending) { // a finishActivity from another thread waits until a start is carried out
            takeStarts();
            for (ShadowActivity.IntentForResult next; (next = pending.poll()) != null; ) {
                acted = true;
                try {
                    // No component: the intent is for another app. It is printed, and a request
                    // for a result is kept for `reply`.
                    if (next.intent.getComponent() == null) {
                        System.out.println("--- the app asks another app: " + next.intent
                                + (next.intent.getData() != null ? " " + next.intent.getData() : "")); // Intent hides its data
                        if (next.requestCode >= 0 && !stack.isEmpty() // a permission request is answered by allow/deny
                                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                            // The top activity is taken as the one that asked.
                            asked.push(new Object[] {current(), next.intent});
                        }
                        continue;
                    }
                    start(next.intent, next.requestCode);
                } catch (Exception e) {
                    System.out.println("! cannot start " + next.intent + ": " + e);
                }
            }
        }
        acted |= fireAlarms();
        Started done;
        // Repeated until no activity on the stack is finishing, wherever it sits.
        while ((done = finishing()) != null) {
            acted = true;
            boolean top = done == stack.peek();
            // Taken before removal, because both walk the stack from done.
            Started caller = callerOf(done);
            Started target = resultTarget(done);
            stack.remove(done);
            Activity child = done.controller.get();
            // Only the top one is paused and stopped before it is destroyed.
            if (top) done.controller.pause().stop();
            done.controller.destroy();
            // A result is sent only when the activity was started for one (request code 0 or
            // more).
            if (target != null && done.requestCode >= 0) {
                shadowOf(target.controller.get()).receiveResult(done.intent,
                        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            // a caller that finished on the result is not resumed (ActivityThread skips a finished one)
            if (top && caller != null && !caller.controller.get().isFinishing()) caller.controller.restart().resume();
        }
        return acted;
    }

    /** The activity starts the app asked for since the last look join {@link #pending}, the oldest first. */
    private void takeStarts() {
        // the latest start comes first, and clearing the second list of the same starts clears both
        Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
        for (ShadowActivity.IntentForResult n; (n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; ) starts.push(n);
        // Cleared only when something was taken.
        if (!starts.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pending.addAll(starts);
    }

    /** The alarms the app set go off when due: RTC ones by the wall clock, the others by the looper's. */
    private static boolean fireAlarms() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        // Iterates a copy, because firing can change the scheduled alarms.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean rtc = a.type == android.app.AlarmManager.RTC || a.type == android.app.AlarmManager.RTC_WAKEUP;
            if ((rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime()) >= a.triggerAtTime) {
                alarms.fireAlarm(a);
                fired = true;
            }
        }
        return fired;
    }

    /**
     * Kept across calls, so each moving fix takes its bearing from the one before.
     */
    private static Location lastFix;

    /**
     * A fix of the phone's GPS (host input `gps <lat> <lon> [km/h]`), to the GPS provider's listeners.
     * As a phone's GPS it counts its satellites (extra "satellites") and, moving, gives its course
     * from the fix before as the bearing.
     */
    private static void gps(String[] g) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(g[0]));
        fix.setLongitude(Double.parseDouble(g[1]));
        // km/h to m/s: 40 km/h / 3.6 = 11.1 m/s.
        if (g.length > 2) fix.setSpeed((float) (Double.parseDouble(g[2]) / 3.6));
        // bearingTo gives -180 to 180. Adding 360 and taking mod 360 gives 0 to 360, so -90
        // becomes 270.
        if (fix.getSpeed() > 0 && lastFix != null) fix.setBearing((lastFix.bearingTo(fix) + 360) % 360);
        lastFix = fix;
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the looper's elapsed time are set on the fix.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** A finishing activity, wherever it is in the stack. */
    private Started finishing() {
        for (Started s : stack) {
            // The stack iterates from the top, so the highest finishing activity is found first.
            if (s.controller.get().isFinishing()) return s;
        }
        return null;
    }

    /** The activity under s in the stack: the one that started it. */
    private Started callerOf(Started s) {
        // The stack iterates from the top, so the entry after s is the one under it.
        boolean next = false;
        for (Started t : stack) {
            if (next) return t;
            next = t == s;
        }
        return null;
    }

    /**
     * Who started an activity for a result is not recorded by Robolectric: the result goes to the
     * nearest activity under it that takes results (its class overrides onActivityResult), as an
     * activity that started a screen from behind others (a timer's) would get it; else the one under it.
     */
    private Started resultTarget(Started s) {
        for (Started t = callerOf(s); t != null; t = callerOf(t)) {
            // The walk stops at the first class whose name starts with "android", which covers
            // androidx too. Only the app's own classes count.
            for (Class<?> c = t.controller.get().getClass(); !c.getName().startsWith("android"); c = c.getSuperclass()) {
                try {
                    c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    return t;
                } catch (NoSuchMethodException e) {
                    // not this class
                }
            }
        }
        // If none takes results, the result goes to the activity directly under.
        return callerOf(s);
    }

    /**
     * Activity.finishActivity(requestCode) reaches the system's activity client, which Robolectric
     * leaves a no-op: here it finishes what the calling activity started with that request code.
     */
    private void honourFinishActivity() throws android.os.RemoteException {
        // The real controller. Every call except finishSubActivity is passed on to it.
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    // args[0] is the calling activity's token and args[2] the request code.
                    if (method.getName().equals("finishSubActivity")) {
                        synchronized (pending) {
                            Started child = null;
                            for (Started s : stack) {
                                if (child != null && s.controller.get().getActivityToken() == args[0]) {
                                    child.controller.get().finish();
                                    return null;
                                }
                                // Walking from the top, child is the entry just above s when it
                                // carries that request code. Only that activity is finished.
                                child = s.requestCode == (int) args[2] ? s : null;
                            }
                            // started by the top activity in this pass and not yet carried out: the start is dropped
                            takeStarts();
                            if (!stack.isEmpty() && current().getActivityToken() == args[0]) {
                                // The latest pending start with that request code is dropped, and
                                // only that one.
                                for (java.util.Iterator<ShadowActivity.IntentForResult> i = pending.descendingIterator(); i.hasNext(); ) {
                                    if (i.next().requestCode == (int) args[2]) {
                                        i.remove();
                                        break;
                                    }
                                }
                            }
                            return null;
                        }
                    }
                    try {
                        return method.invoke(system, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the cause, so callers see the controller's own exception.
                        throw e.getCause();
                    }
                }));
    }

    private void startService(Intent intent) {
        try {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            for (Service s : services) {
                if (s.getClass().getName().equals(name)) {
                    // An instance of this class is already running: onStartCommand again, with
                    // start id always 1.
                    s.onStartCommand(intent, 0, 1);
                    return;
                }
            }
            // A start with no component reaches here with a null name, throws, and is printed.
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        } catch (Exception e) {
            System.out.println("! cannot start service " + intent + ": " + e);
        }
    }

    /** A service the app stops is destroyed, so its next start creates it anew. */
    private void stopService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        services.removeIf(s -> {
            if (!s.getClass().getName().equals(name)) return false;
            // onDestroy is called directly, with no controller.
            s.onDestroy();
            return true;
        });
    }

    private Activity current() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity");
        return stack.peek().controller.get();
    }

    // ---- finding and printing views ----

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // only the top activity's (its window's owner): a dialog of an activity under it is hidden by it
            if (d.isShowing() && !stack.isEmpty() && d.getWindow().getAttributes().token == current().getActivityToken()) return d;
        }
        return null;
    }

    private View find(String key) {
        // A shown view matches by its exact id name, or by its trimmed text ignoring case.
        Predicate<View> match = v -> v.isShown() && (key.equals(idName(v))
                || (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())));
        Dialog d = topDialog();
        // Views in the top dialog are searched before the activity's.
        View v = d != null && d.getWindow() != null ? find(d.getWindow().getDecorView(), match) : null;
        return v != null || stack.isEmpty() ? v : find(current().getWindow().getDecorView(), match);
    }

    private static View findByClass(View root, String simpleName) {
        return find(root, v -> {
            for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getSimpleName().equals(simpleName)) return true;
            }
            return false;
        });
    }

    private static View find(View v, Predicate<View> match) {
        // Depth first, root before children: the first match in child order wins.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static MenuItem findItem(Menu menu, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String id = idName(item.getItemId());
            // Title compared ignoring case. Submenus are searched after the item itself.
            if (key.equals(id) || (item.getTitle() != null && key.equalsIgnoreCase(item.getTitle().toString()))) return item;
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), key);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    private void printScreen() {
        StringBuilder sb = new StringBuilder("=== ");
        if (stack.isEmpty()) {
            sb.append("no activity\n");
        } else {
            Activity a = current();
            sb.append(a.getClass().getName()).append(" \"").append(a.getTitle()).append("\"\n");
            Menu menu = optionsMenu(a);
            if (menu != null && menu.size() > 0) {
                sb.append("menu:");
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) sb.append(" [").append(menu.getItem(i).getTitle()).append(']');
                }
                sb.append('\n');
            }
            dump(a.getWindow().getDecorView(), 1, sb);
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            // Shown only while the request is unanswered.
            if (req != null && req != answered) sb.append("--- asks for ").append(String.join(", ", req.requestedPermissions)).append(" (allow | deny)\n");
            // Shown only when the activity that asked is the one on top.
            if (!asked.isEmpty() && asked.peek()[0] == a) sb.append("--- waits for another app: ").append(((Intent) asked.peek()[1]).getAction()).append(" (reply ...)\n");
        }
        Dialog d = topDialog();
        if (d != null && d.getWindow() != null) {
            sb.append("--- dialog\n");
            dump(d.getWindow().getDecorView(), 1, sb);
        }
        // Of several toasts since the last print, only the latest is printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("--- toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        System.out.print(sb);
        System.out.flush();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // An invisible or gone view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        // Containers show only under the app's own ids; the framework's frames stay out of the way.
        boolean shown = text || (id != null && (!(v instanceof ViewGroup) || isAppId(v.getId())));
        if (shown) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof EditText && ((EditText) v).getHint() != null) sb.append(" hint=\"").append(((EditText) v).getHint()).append('"');
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) sb.append(" ").append(((ProgressBar) v).getProgress()).append('%');
            if (text) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (text) appendColour(((TextView) v).getCurrentTextColor(), sb);
            if (!v.isEnabled()) sb.append(" (disabled)");
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children of an unprinted container keep its depth, so indents follow printed
            // ancestors only.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), shown ? depth + 1 : depth, sb);
        }
    }

    /** A text in one of the app's own colours (a state the screen shows by colour) names it. */
    private static void appendColour(int colour, StringBuilder sb) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The first app colour equal to the text colour names it. Colours whose names exist in
            // AppCompat or Material are skipped.
            for (java.lang.reflect.Field f : Class.forName(app.getPackageName() + ".R$color").getFields()) {
                int id = f.getInt(null);
                if (app.getPackageName().equals(app.getResources().getResourcePackageName(id))
                        && app.getColor(id) == colour && !isLibraryName("color", f.getName())) {
                    sb.append(" (").append(f.getName()).append(')');
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no colours of its own
        }
    }

    /** An id of the app's own resources, not of the framework's or a library's (AppCompat, Material). */
    private static boolean isAppId(int id) {
        Application app = RuntimeEnvironment.getApplication();
        // Framework and library ids have another resource package.
        if (!app.getPackageName().equals(app.getResources().getResourcePackageName(id))) return false;
        return !isLibraryName("id", idName(id));
    }

    private static boolean isLibraryName(String type, String name) {
        for (String lib : new String[] {"androidx.appcompat.R$", "com.google.android.material.R$"}) {
            try {
                // A name that also exists in AppCompat's or Material's R is taken as the
                // library's.
                Class.forName(lib + type).getField(name);
                return true;
            } catch (ReflectiveOperationException e) {
                // not a library resource
            }
        }
        return false;
    }

    private static String idName(View v) {
        // A view with no id has no id name.
        return v.getId() == View.NO_ID ? null : idName(v.getId());
    }

    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void main(String[] args) {
        // Runs run() under JUnit, so Robolectric sets up the app first.
        Result r = JUnitCore.runClasses(AppRunner.class);
        r.getFailures().forEach(f -> {
            // The innermost cause is printed, the error as the app threw it.
            Throwable t = f.getException();
            while (t.getCause() != null) t = t.getCause();
            System.out.println("! the app stopped: " + t);
        });
        // Exit status 0 only when run() ended without a failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
