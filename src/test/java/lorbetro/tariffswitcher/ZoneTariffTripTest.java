/*
 * Drives the main screen through a soft-taximeter trip under Robolectric. Each test signs in with
 * company settings, opens the screen with a GPS-fed shift, taps into the taximeter tab, starts a
 * trip and feeds fixes, then reads the tariff name and status labels inside layout_stax. The gps
 * helper advances the main looper before each fix so the fix passes the 5 s filter, and click
 * waits 1 s so its tap is not dropped. The taximeter and tariff switcher keep static state, so
 * freeTaximeter runs before and after each test to leave no trip behind.
 */
package lorbetro.tariffswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.zones.ZoneCalculator;

/**
 * A soft taximeter trip on the main screen with the tariff switcher (company-soft-zones.json,
 * PRM_TARIFF_SW) and driver 101's TARIFF_SWITCHES of CCS 22: T1 in Riga (zone 2), T2 once the
 * trip, past its first km, reaches the centre (zone 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneTariffTripTest {

    /**
     * Taken once; gps adds the emulated elapsed time to it, so fix timestamps grow by the looper
     * time that gps and click advance.
     */
    private final long epoch = System.currentTimeMillis();
    private XXXTaxiActivity screen;
    /**
     * Null until the taximeter tab is open; until then click searches the whole window, afterwards
     * only this layout.
     */
    private View stax;

    @Before
    @After
    public void freeTaximeter() { // both are static: no trip from another test, and none left to one
        SoftTaximeter.removeSoftTaximeterListener();
        SoftTaximeter.finishTrip();
        SoftTaximeter.clearTaximeter();
        // Ends the switcher's trip, since without a trip fixes switch no tariff.
        TariffSwitcher.setActiveTrip(false);
    }

    @Test
    public void aFixInTheCentreSwitchesTheTariff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft-zones.json", "imei-6"));
        ((XTaxiApplication) app).initXbtConfig();
        StartDriverSessionResponse session = MainScreenSetup.driver101();
        DriverShiftInfo shift = MainScreenSetup.shift(session, "1");
        // Copied onto the shift before openWithGps, so the screen is opened with driver 101's
        // switches.
        shift.tariffSwitches = session.TARIFF_SWITCHES;
        screen = MainScreenSetup.openWithGps(shift);

        // Taken at speed 0 and before the trip starts, so it only gives the screen a position.
        gps(56.9700, 24.1600, 0);
        click(R.id.tab_stax);
        stax = screen.findViewById(R.id.layout_stax);
        click(R.id.btn_start);
        gps(56.9650, 24.1400, 40); // the switcher's first fix of the trip
        gps(56.9600, 24.1200, 40); // 1.3 km on, still outside the centre
        assertEquals("Tariff: T1", text(R.id.txt_tariff_name));
        gps(56.9496, 24.1052, 40);
        // Now past 1 km and inside the centre, so both conditions of the T1 to T2 switch hold at
        // once.
        assertEquals("Tariff: T2", text(R.id.txt_tariff_name));
        click(R.id.btn_stop);
        assertEquals("CHECKOUT", text(R.id.txt_status));
    }

    @Test
    public void aShiftWithoutTariffSwitchesKeepsItsTariff() throws Exception {
        // Switches and zones are static and may remain from the other test; clearing them leaves
        // the shift as the only place a switch could come from.
        TariffSwitcher.initializeTariffs(null); // as after a fresh start: no switches, no zones
        ZoneCalculator.initializeZones(null);
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft-zones.json", "imei-6"));
        ((XTaxiApplication) RuntimeEnvironment.getApplication()).initXbtConfig();
        // The second entry of the drivers stub, and unlike the first test nothing is copied into
        // tariffSwitches.
        StartDriverSessionResponse driver102 = new Gson().fromJson(JsonParser.parseString(Files.readString(Path.of("stubs/ccs/drivers.json")))
                .getAsJsonObject().getAsJsonArray("drivers").get(1), StartDriverSessionResponse.class);
        screen = MainScreenSetup.openWithGps(MainScreenSetup.shift(driver102, "1"));

        gps(56.9700, 24.1600, 0);
        click(R.id.tab_stax);
        stax = screen.findViewById(R.id.layout_stax);
        click(R.id.btn_start);
        gps(56.9650, 24.1400, 40);
        gps(56.9600, 24.1200, 40);
        assertEquals("Tariff: T1", text(R.id.txt_tariff_name));
        // TARIFF means the trip is still running on its starting tariff.
        assertEquals("TARIFF", text(R.id.txt_status));
    }

    private void gps(double lat, double lon, double kmh) {
        // Six seconds of looper time per fix keep consecutive fixes past the 5 s GPS filter, and
        // idleFor also runs whatever the screen posted meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // GPS_FILTER: 5 s apart
        MainScreenSetup.gps(lat, lon, kmh, epoch + SystemClock.elapsedRealtime());
    }

    private void click(int id) {
        View v = (stax != null ? stax : screen.getWindow().getDecorView()).findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " is shown", v.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
        v.performClick();
        // Runs what the click posted, so the labels read next are already updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) stax.findViewById(id)).getText().toString();
    }
}
