/*
 * Drives NavigationService in Robolectric and checks when it restarts GPS. A Handler on the main
 * looper records the what of each message the service sends. The service is then created, one GPS
 * fix is simulated, and isLocationUpdateAvailable is polled while the recorded messages are
 * checked. The handler is set through a static method, so the test removes it at the end.
 */
package belmeria.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalrotro.xtaxi.MainScreenSetup;

/**
 * The dispatch link polls the GPS service every sync: ten polls in a row without a fresh GPS fix
 * ask the screen to restart it (MSG_PATCH), and a fix starts the count again.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {

    @Test
    public void tenPollsWithoutAFixRestartTheGps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft.json", "imei-5"));
        // The permission is granted before the service is created, so the service's location code
        // runs with it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Integer> sent = new ArrayList<>();
        // Recording only msg.what lets the test look for MSG_PATCH among whatever other messages
        // the service sends.
        NavigationService.setNavigationHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        });
        Robolectric.buildService(NavigationService.class).create();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.9496);
        fix.setLongitude(24.1052);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current time, so it counts as fresh. Idling the main looper delivers
        // it to the service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a fresh fix", NavigationService.isLocationUpdateAvailable());
        // The longitude set on the fix comes back through getData, which shows the service took
        // this fix as its position.
        assertEquals(24.1052, NavigationService.getData().longitude, 0); // the tracking takes it
        // The poll above consumed the fix, so these nine polls find none, one short of the ten
        // that ask for a restart.
        for (int poll = 1; poll < 10; poll++) NavigationService.isLocationUpdateAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nine polls: no restart", !sent.contains((int) NavigationService.MSG_PATCH));
        // The tenth poll in a row without a fix sends MSG_PATCH, so it must be the latest message
        // recorded.
        NavigationService.isLocationUpdateAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NavigationService.MSG_PATCH, (int) sent.get(sent.size() - 1));
        // Detaching the static handler stops it from receiving messages during later tests.
        NavigationService.removeNavigationHandler();
    }
}
