/*
 * Tracks a running trip in static state shared process-wide: elapsed whole seconds, metres
 * travelled and the current zone. On each GPS fix it picks the first configured tariff switch
 * whose conditions hold and applies it. Under SOFT the switch changes the soft taximeter's tariff,
 * and under TAX85 it writes a function code to the device. Callers load switches with
 * initializeTariffs, start with setActiveTrip(true), feed putGpsFix, and end with
 * setActiveTrip(false), which zeroes the totals.
 */
package lorbetro.tariffswitcher;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.log.Log;
import lorbetro.tariffswitcher.structures.TariffSwitch;
import lorbetro.zones.ZoneCalculator;

public class TariffSwitcher {

	public final static String TAG = TariffSwitcher.class.getSimpleName();

	private static Date tripStart;
	private static Date lastRegTime;
	private static boolean isActiveTrip;
	private static double totalDistance;
	private static long totalTime;
	private static Location prevLocation;
	/**
	 * -1 means no zone is known yet; zone conditions are then treated as met.
	 */
	private static long currentZone = -1;
	/**
	 * Compared with Location.getSpeed(), which is in metres per second, so 10 equals 36 km/h.
	 * Slower fixes add no distance and do not advance prevLocation, so the next fast fix measures
	 * from the older point.
	 */
	private static float velocityThreshold = 10;
	private static ArrayList<TariffSwitch> tariffSwitches;
	private static TariffSwitch lastSwitchUse;

	public static void setActiveTrip(boolean activeTrip) {
		Log.d(TAG, String.format("set active trip = %b", activeTrip));

		// Starting a trip resets only the clock; totals are zeroed only through the false branch.
		if (activeTrip) {
			tripStart = new Date();
			lastRegTime = tripStart;
		} else {
			clear();
		}
		isActiveTrip = activeTrip;
	}

	public static void initializeTariffs(ArrayList<TariffSwitch> switches) {
		int size = switches != null ? switches.size() : 0;
		Log.d(TAG, String.format(Locale.getDefault(), "Initializing %d tariff switches..", size));
		// The list is stored as given; null makes every check return early.
		tariffSwitches = switches;
	}

	/**
	 * Leaves the trip flag and timestamps untouched.
	 */
	public static void clear() {
		Log.d(TAG, "clear()");

		totalDistance = 0;
		totalTime = 0;
		lastSwitchUse = null;
		prevLocation = null;
		currentZone = -1;
	}

	public static void putGpsFix(Location location) {
		if (!isActiveTrip) {
			return;
		}

		Log.d(TAG, "gps fix");

		Date time = new Date();
		// Whole seconds since the last registered time; the remainder carries over to the next fix.
		long dtime = (time.getTime() - lastRegTime.getTime()) / 1000L;
		lastRegTime = new Date(lastRegTime.getTime() + dtime * 1000L);

		totalTime += dtime;
		Log.d(TAG, String.format(Locale.getDefault(), "time = %d", totalTime));

		if (location != null) {
			// The first fix only sets the starting point.
			if (prevLocation == null) {
				prevLocation = location;
			} else {
				if (location.getSpeed() > velocityThreshold) {
					float dist = prevLocation.distanceTo(location);
					prevLocation = location;
					totalDistance += dist;
					Log.d(TAG, String.format(Locale.getDefault(), "dist = %f", totalDistance));

					// Uses the new fix, because prevLocation was just replaced.
					currentZone = ZoneCalculator.calculateZone(prevLocation.getLatitude(), prevLocation.getLongitude());
					Log.d(TAG, String.format(Locale.getDefault(), "zone = %d", currentZone));
				}
			}
		}

		// Runs on every fix during a trip, even without a location, so time-only switches still
		// fire.
		checkConditions(totalTime, totalDistance, currentZone);
	}

	private static void checkConditions(long time, double distance, long zone) {
		Log.d(TAG, String.format(Locale.getDefault(), "Check conditions for time = %d, dist = %f, zone = %d", time, distance, zone));

		if (tariffSwitches == null) {
			Log.e(TAG, "no switches defined");
			return;
		}

		// Seconds become whole minutes by integer division (119 s gives 1), while metres become
		// fractional kilometres (1500 m gives 1.5).
		time /= 60;
		distance /= 1000;
		TariffSwitch switchToUse = null;

		Log.w(TAG, "start checking...");
		for (TariffSwitch switchIter: tariffSwitches) {
			// No conditions defined
			if (switchIter.COND_TIME == null && switchIter.COND_DIST == null && switchIter.COND_ZONE == null) {
				continue;
			}

			// Ignore switches with different initial tariffs under SOFT
			if (XBTConfig.TAX_TYPE.equals("SOFT") && !SoftTaximeter.getCurrentTariff().BUSINES_NAME.equals(switchIter.STEP_FROM)) {
				continue;
			}

			boolean conditionsSatisfied = true;
			if (switchIter.COND_TIME != null) {
				conditionsSatisfied &= time >= switchIter.COND_TIME;
			}
			if (switchIter.COND_DIST != null) {
				conditionsSatisfied &= distance >= switchIter.COND_DIST;
			}
			if (switchIter.COND_ZONE != null) {
				// While the zone is unknown, a zone condition does not block a match, so a
				// zone-only switch matches on the first fixes.
				if (zone != -1) {
					conditionsSatisfied &= switchIter.COND_ZONE.contains((int) zone);
				}
			}

			// get first found switch
			if (conditionsSatisfied) {
				switchToUse = switchIter;
				break;
			}
		}
		Log.w(TAG, "finish checking...");

		if (switchToUse != null) {
			// The objects are compared by reference. A switch that keeps matching runs only once,
			// but it runs again if a different switch matched in between.
			if (lastSwitchUse == null) {
				// there is no previously used tariff switch.. execute it
				executeSwitch(switchToUse);
			} else if (switchToUse != lastSwitchUse){
				// some previously used tariff switch exists. switch it if only another one use
				executeSwitch(switchToUse);
			}
			// Kept when nothing matches, so a gap in matches does not re-arm the same switch.
			lastSwitchUse = switchToUse;
		}
	}

	private static void executeSwitch(TariffSwitch tariffSwitch) {
		Log.i(TAG, String.format(Locale.getDefault(), "execute switch %d", tariffSwitch.CODE));

		// For any other TAX_TYPE, the switch is only logged.
		if (XBTConfig.TAX_TYPE.equals("SOFT")) {
			executeSwitchForSTax(tariffSwitch);
		} else if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			executeSwitchForHaleTax(tariffSwitch);
		}
	}

	private static void executeSwitchForHaleTax(TariffSwitch tariffSwitch) {
		TaximeterController.writeTaxFunction((short) tariffSwitch.CODE);
	}

	private static void executeSwitchForSTax(TariffSwitch tariffSwitch) {
		// Changes the tariff only if the current tariff is still the switch's source; otherwise it
		// logs an error.
		if (SoftTaximeter.getCurrentTariff().BUSINES_NAME.equals(tariffSwitch.STEP_FROM)) {
			SoftTaximeter.changeTariff(tariffSwitch.STEP_TO);
		} else {
			Log.e(TAG, String.format(Locale.getDefault(), "Cannot execute tariff switch %d", tariffSwitch.CODE));
		}
	}
}
