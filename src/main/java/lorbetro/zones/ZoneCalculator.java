/*
 * Keeps one static zone list shared by all callers and maps a latitude and longitude to the
 * district id of the first zone containing the point. It returns −1 when no list is set or when no
 * zone matches.
 */
package lorbetro.zones;

import java.util.ArrayList;
import java.util.Locale;

import lorbetro.log.Log;

public class ZoneCalculator {

    private static final String TAG = "ZoneCalculator";

    private static ArrayList<MapZone> zones;

    public static void initializeZones(ArrayList<MapZone> zoneList) {
        Log.d(TAG, String.format(Locale.getDefault(), "Initializing %d zones...", (zoneList != null? zoneList.size(): 0)));
        // Stores the caller's list reference; passing null makes later lookups return −1.
        zones = zoneList;
    }

    public static long calculateZone(double lat, double lon) {
        Log.d(TAG, String.format(Locale.getDefault(), "Calculate zone for %f, %f", lat, lon));
        if (zones == null)
            return -1;
        // List order decides which zone wins where zones overlap, and the isActive flag is not
        // consulted here.
        for (MapZone z : zones) {
            if (z.IsExistInThisZone(lat, lon))
                return z.getDistrictId();
        }
        return -1;
    }
}
