/*
 * Runs the whole callback flow in one test against the real main screen, with a local HTTP server
 * whose answers are set by text commands. TEL_CFG is rewritten to the server's port before
 * sign-in, and the main screen is built for a driver shift. From there the test follows drawer
 * clicks, the intents they record, and the activities it builds from those intents, one by one.
 * The company's telephony type is switched partway through for the dial case. tearDown releases
 * the screen, the track manager and the server in that order.
 */
package belmeria.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import belmeria.preferences.CompanyInfo;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.CallbackRequests;
import standins.WebServer;

/**
 * Callback requests from the main screen's drawer: with TEL_CFG type 1 RequestCallActivity
 * posts the car to requestCallUrl (the stand-in on the HTTP server); a refusal (Status 4) shows
 * its text with Retry, an accepted request opens CallWaitingActivity, which the phone-state
 * broadcast ends. With type 2 the operator's number goes to the phone's dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackRequestTest {

    /**
     * Created by the test and closed in tearDown.
     */
    private WebServer web;
    private ActivityController<XXXTaxiActivity> controller;

    @After
    public void tearDown() {
        // The controller is null if the test stopped before the screen was built. The screen is
        // paused and stopped before it is destroyed, following the activity lifecycle.
        if (controller != null) controller.pause().stop().destroy();
        // The track manager is a shared instance rooted in the app data directory, so destroying
        // it keeps its state out of the next test.
        XTrackManager.getInstance().destroy();
        web.close();
    }

    @Test
    public void refusedThenAcceptedThenDialled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, which is read back with getPort.
        web = new WebServer(0);
        CallbackRequests callbacks = new CallbackRequests(web);
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-15");
        settings.addProperty("CHAT_TYPE", 0);
        settings.addProperty("MAP_TYPE", 0);
        // Only the ":8080/" part of the TEL_CFG string is swapped for the server's port, so the
        // callback request reaches this test's server.
        settings.addProperty("TEL_CFG", settings.get("TEL_CFG").getAsString().replace(":8080/", ":" + web.getPort() + "/"));
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig();
        // The data directory is set before the track manager takes its root path from it and
        // before the main screen is built.
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        DriverShiftInfo shift = MainScreenSetup.driver101Shift();
        controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        XXXTaxiActivity screen = controller.get();

        // The server is told how to answer requests for car AB-1234 before the click that sends
        // one.
        callbacks.command("callback refuse AB-1234");
        drawer(screen, R.id.nav_call_oper);
        // The drawer item only records a start of RequestCallActivity, so the test builds that
        // activity itself from the recorded intent.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals("Operator", String.valueOf(request.getSerializableExtra(RequestCallActivity.EXTRA_CALLTO)));
        RequestCallActivity call = Robolectric.buildActivity(RequestCallActivity.class, request).setup().get();
        // The request completes asynchronously, so the test polls until Retry is shown.
        await("the refusal", () -> call.findViewById(R.id.btn_retry).isShown());
        assertEquals("No line is free. Please try again later.", ((TextView) call.findViewById(R.id.txt_error)).getText().toString());

        callbacks.command("callback accept AB-1234");
        call.findViewById(R.id.btn_retry).performClick();
        // An accepted request finishes RequestCallActivity, and the intent it started is read
        // afterwards.
        await("the request accepted", call::isFinishing);
        Intent waiting = shadowOf(call).getNextStartedActivity();
        assertEquals(CallWaitingActivity.class.getName(), waiting.getComponent().getClassName());
        Activity wait = Robolectric.buildActivity(CallWaitingActivity.class, waiting).setup().get();
        assertEquals("Waiting for the call…", ((TextView) wait.findViewById(R.id.txt_state)).getText().toString());
        // A RINGING phone-state broadcast is what ends the wait. Idling the looper delivers it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the call ends the wait", wait.isFinishing());

        // type 2: a direct call through the phone's dialer
        CompanyInfo.getCompany().getTelephonyConfig().type = TelephonyConfig.TYPE_DIRECT;
        // The shadow package manager knows no dialer, so an activity that resolves ACTION_DIAL for
        // tel: URIs is added before the drawer click.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, filter);
        drawer(screen, R.id.nav_call_oper);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:100", dial.getDataString()); // operatorNumber
    }

    /**
     * performIdentifierAction runs the menu item as a tap would, and idling the looper then runs
     * whatever that posted.
     */
    private static void drawer(XXXTaxiActivity screen, int item) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, running the main looper each time. The loop ends
     * only by returning or by fail throwing.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
