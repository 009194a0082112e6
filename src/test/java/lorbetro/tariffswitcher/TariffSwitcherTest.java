package lorbetro.tariffswitcher;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.tariffswitcher.structures.TariffSwitches;
import lorbetro.zones.ZoneCalculator;

/**
 * The soft taximeter's tariff switcher during a trip: the first switch from the current tariff
 * whose conditions hold (distance in km, zone) changes the tariff; fixes slower than 10 m/s
 * neither add distance nor give a zone, and a zone not known yet blocks no switch.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffSwitcherTest {

    // T1 -> T2 after 1 km in the centre (zone 1), T2 -> T1 in the rest of Riga (zone 2)
    private static final String SWITCHES = "{\"SWITCHES\":["
            + "{\"CODE\":1,\"STEP_FROM\":\"T1\",\"STEP_TO\":\"T2\",\"COND_DIST\":1,\"COND_ZONE\":[1]},"
            + "{\"CODE\":2,\"STEP_FROM\":\"T2\",\"STEP_TO\":\"T1\",\"COND_ZONE\":[2]}],"
            + "\"ZONES\":[{\"ID\":1,\"POINTS\":[{\"LAT\":56.945,\"LON\":24.095},{\"LAT\":56.955,\"LON\":24.095},"
            + "{\"LAT\":56.955,\"LON\":24.115},{\"LAT\":56.945,\"LON\":24.115}]},"
            + "{\"ID\":2,\"POINTS\":[{\"LAT\":56.90,\"LON\":24.00},{\"LAT\":57.02,\"LON\":24.00},"
            + "{\"LAT\":57.02,\"LON\":24.30},{\"LAT\":56.90,\"LON\":24.30}]}]}";
    /**
     * CENTRE and CENTRE_WEST lie in zone 1, which lies inside zone 2; they keep T2, so zone 1 is
     * taken first there. RIGA_EAST and RIGA_NORTH lie in zone 2 only. OUT_OF_TOWN, at latitude
     * 56.85, lies in neither zone.
     */
    private static final double[] RIGA_EAST = {56.9650, 24.1400}, RIGA_NORTH = {56.9600, 24.1200}, // 1.3 km apart
            CENTRE = {56.9496, 24.1052}, CENTRE_WEST = {56.9500, 24.0980}, OUT_OF_TOWN = {56.8500, 24.1000};

    @Before
    public void tripWithT1() {
        XBTConfig.TAX_TYPE = "SOFT";
        SoftTaximeter.removeSoftTaximeterListener();
        SoftTaximeter.initializeTariffs(new Gson().fromJson("[{\"BUSINES_NAME\":\"T1\",\"TARIFF_TYPE\":1},"
                + "{\"BUSINES_NAME\":\"T2\",\"TARIFF_TYPE\":2}]", new TypeToken<ArrayList<TariffDataJson>>() { }.getType()));
        TariffSwitches switches = new Gson().fromJson(SWITCHES, TariffSwitches.class);
        TariffSwitcher.initializeTariffs(switches.SWITCHES);
        ZoneCalculator.initializeZones(switches.ZONES);
        // Ending and then starting the trip resets whatever a previous test left in the static
        // switcher.
        TariffSwitcher.setActiveTrip(false);
        TariffSwitcher.setActiveTrip(true);
    }

    @Test
    public void theCentreSwitchesToT2AfterAKilometreAndTheRestOfRigaBack() {
        fix(RIGA_EAST, 40); // the first fix only marks the place
        fix(CENTRE, 20); // too slow: no distance, no zone
        assertEquals("T1", tariff());
        // 1.3 km is past the 1 km, but zone 2 does not meet switch 1's zone 1, so the tariff stays
        // T1.
        fix(RIGA_NORTH, 40);
        assertEquals("1.3 km, zone 2", "T1", tariff());
        // The distance is already over 1 km, and the zone is now 1.
        fix(CENTRE, 40);
        assertEquals("zone 1", "T2", tariff());
        fix(CENTRE_WEST, 40);
        assertEquals("T2", tariff());
        fix(RIGA_NORTH, 40);
        assertEquals("zone 2 again", "T1", tariff());
    }

    @Test
    public void anUnknownZoneBlocksNoSwitchButOnlyATripSwitches() {
        fix(CENTRE, 40);
        TariffSwitcher.putGpsFix(null); // the dispatch link's tick
        assertEquals("zone not known yet, 0 km", "T1", tariff());
        // About 11 km from the centre and outside both zones. With no zone known, switch 1's zone
        // condition does not block it.
        fix(OUT_OF_TOWN, 40);
        assertEquals("11 km, in no zone", "T2", tariff());

        // With the trip ended and T1 restored, later fixes through both zones switch nothing.
        TariffSwitcher.setActiveTrip(false);
        SoftTaximeter.restoreTariff();
        fix(CENTRE, 40);
        fix(RIGA_NORTH, 40);
        fix(CENTRE, 40);
        assertEquals("no trip", "T1", tariff());
    }

    private static void fix(double[] at, double kmh) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at[0]);
        fix.setLongitude(at[1]);
        // km/h to m/s: 40 / 3.6 ≈ 11.1, above the 10 m/s floor, while 20 / 3.6 ≈ 5.6 is below it.
        fix.setSpeed((float) (kmh / 3.6));
        TariffSwitcher.putGpsFix(fix);
    }

    private static String tariff() {
        return SoftTaximeter.getCurrentTariff().BUSINES_NAME;
    }
}
