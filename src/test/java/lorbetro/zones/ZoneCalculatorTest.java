package lorbetro.zones;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tariff switcher's zones, as the shift's ZONES give them: a fix is in the first zone whose
 * polygon holds it, its boundary included; outside them all the zone is -1.
 */
@RunWith(RobolectricTestRunner.class) // the app's log
public class ZoneCalculatorTest {

    @Test
    public void fixLiesInTheFirstZoneHoldingItBoundaryIncluded() {
        // Zone 1 is a small rectangle inside triangle 2, so a point in both shows that list order
        // decides, not polygon size.
        ArrayList<MapZone> zones = new Gson().fromJson("["
                + "{\"ID\":1,\"POINTS\":[{\"LAT\":56.945,\"LON\":24.095},{\"LAT\":56.955,\"LON\":24.095},"
                + "{\"LAT\":56.955,\"LON\":24.115},{\"LAT\":56.945,\"LON\":24.115}]},"
                + "{\"ID\":2,\"POINTS\":[{\"LAT\":56.90,\"LON\":24.00},{\"LAT\":57.02,\"LON\":24.00},"
                + "{\"LAT\":56.90,\"LON\":24.30}]}]", new TypeToken<ArrayList<MapZone>>() { }.getType());
        ZoneCalculator.initializeZones(zones);

        assertEquals("inside both: the first", 1, ZoneCalculator.calculateZone(56.9496, 24.1052));
        assertEquals("on the south edge", 1, ZoneCalculator.calculateZone(56.945, 24.105));
        assertEquals("on a corner", 1, ZoneCalculator.calculateZone(56.945, 24.115));
        // Just 0.0001 degrees south of zone 1's edge, this point falls only in the triangle.
        assertEquals("just over it", 2, ZoneCalculator.calculateZone(56.9449, 24.105));
        // the triangle's slope runs through 56.96, 24.15
        assertEquals("under the slope", 2, ZoneCalculator.calculateZone(56.959, 24.15));
        // The slope from (57.02, 24.00) to (56.90, 24.30) loses 0.4 degrees of latitude per degree
        // of longitude, so 56.961 lies 0.001 above it.
        assertEquals("over the slope", -1, ZoneCalculator.calculateZone(56.961, 24.15));
        // This point is south of 56.90, the lowest latitude of either zone.
        assertEquals("outside all", -1, ZoneCalculator.calculateZone(56.85, 24.10));
    }
}
