/*
 * Exercises FakeGpsChecker against Robolectric's location manager, secure settings and package
 * manager. Each test changes the shadowed system state one step at a time and checks the checker's
 * answer after each step. The asserts therefore depend on their order, and each step builds on the
 * state the previous one left.
 */
package belmeria.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalrotro.xtaxi.MainScreenSetup;

/**
 * What the main screen checks on each resume: GPS on, mock locations off, and no fake-GPS app
 * (the settings' BLOCK_LIST first, then the code's own list, then any package named "fake").
 */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application whose shadowed services the tests change, so the checker sees
     * every change made through app.
     */
    private final FakeGpsChecker checker = new FakeGpsChecker(app);

    @Before
    public void setUp() throws Exception {
        // Signing in before each test loads the company settings that carry the block list
        // checkFakeGpsApps reads.
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft.json", "imei-5")); // BLOCK_LIST {"com.example.fakegps":"Fake GPS"}
    }

    @Test
    public void gpsOffAndMockLocations() {
        // The first two asserts show what a fresh Robolectric device reports before anything is
        // changed.
        assertTrue(checker.isGpsAvailable());
        assertFalse(checker.isMockTurnedOn());
        // Turning the GPS provider off through the shadow is the change that flips isGpsAvailable
        // to false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(checker.isGpsAvailable());
        // Writing "1" to the secure mock_location setting is the change isMockTurnedOn detects.
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "1");
        assertTrue(checker.isMockTurnedOn());
    }

    @Test
    public void fakeGpsAppsFound() {
        // With no matching package installed the result is null, not an empty string.
        assertNull(checker.checkFakeGpsApps("", ""));
        install("com.sec.phone.fake"); // the one "fake" package let through
        assertNull(checker.checkFakeGpsApps("", ""));
        // Installs accumulate within the test, so each assert reads the format of the strongest
        // match so far: a bracketed package alone for a name match, the app name then the package
        // for the code's list, and the name, a newline and the package for a block-list entry.
        install("org.example.fakeroute");
        assertEquals("[org.example.fakeroute]", checker.checkFakeGpsApps("", ""));
        install("com.tim.apps.mockgps");
        assertEquals("Mock GPS Pro [com.tim.apps.mockgps]", checker.checkFakeGpsApps("", ""));
        install("com.example.fakegps");
        assertEquals("Fake GPS\n[com.example.fakegps]", checker.checkFakeGpsApps("", ""));
    }

    /**
     * Sets the package name on both PackageInfo and its ApplicationInfo, so lookups through either
     * one find it.
     */
    private void install(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(p);
    }
}
