/*
 * Checks the hand-off from the splash screen for a soft-taximeter company. After sign-in,
 * WelcomeScreen must open the PIN registration screen and finish itself. It must start no service
 * at all and write exactly one analytics event carrying the company, package and version. The next
 * screen is opened asynchronously, so awaitStartedActivity keeps running the main looper until an
 * activity start shows up.
 */
package belmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.preferences.CompanyInfo;
import belmeria.ui.driverreg.SoftTaxRegistrationPinActivity;
import dalrotro.xtaxi.MainScreenSetup;

/**
 * The splash: under the manifest's XTaxiApplication, with the company AuthCommandHandler makes
 * of the auth stand-in's CMD 1 answer for company-soft.json (PRM_BB 0, POS_TYPE 0, SOFT), WelcomeScreen
 * starts neither XbtService nor FdD200Service, gives the Firebase stand-in its "auth" event and
 * goes on to the PIN registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Test
    public void noBoxNoD200StartsNoDeviceServiceAndLogsTheAuthEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // signIn must leave CompanyInfo with a parsed company before the splash is built. The name
        // check below makes a failed sign-in show up here rather than as a missing activity.
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft.json", "dev-1"));
        assertEquals("Standin Taxi", CompanyInfo.getCompany().getName());

        // setup() runs create, start and resume. The next screen may only be started from tasks
        // posted to the looper, which is why the test polls instead of reading it at once.
        WelcomeScreen splash = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Intent next = awaitStartedActivity(app);
        assertEquals(SoftTaxRegistrationPinActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // An empty list rules out every service start, not only the device ones.
        assertEquals(List.of(), shadowOf(app).getAllStartedServices());

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Exactly one entry under the analytics tag; a repeated or second event would fail here.
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("logEvent auth "));
        assertTrue(event, event.contains("company=Standin Taxi"));
        assertTrue(event, event.contains("package=dalrotro.xtaxi"));
        assertTrue(event, event.contains("version=1.0"));
    }

    /**
     * Polls for up to 10 s. Each round first runs the main looper's pending tasks, then takes the
     * next started activity from the application. Between rounds it sleeps 20 ms so work on other
     * threads can post back. getNextStartedActivity consumes the intent, so it is read only once.
     */
    private static Intent awaitStartedActivity(Application app) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        // fail throws, so the return below is never reached.
        fail("WelcomeScreen started no activity");
        return null;
    }
}
