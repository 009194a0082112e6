/*
 * Accumulates, per tariff name, the seconds and distance a trip spends under each tariff, storing
 * one TripTariffData per name in a Hashtable. The update methods create an entry on first use and
 * add to it afterwards. getTripData hands out a separate table, so callers can iterate without
 * holding the lock.
 */
package lorbetro.dev.softtaximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Hashtable;

import lorbetro.log.Log;

public class TripData implements Serializable {

	private static final String TAG = TripData.class.getSimpleName();
	@SerializedName("cache")
	private Hashtable<String, TripTariffData> cache = new Hashtable<String, TripTariffData>();

	/**
	 * The new table shares the entry objects, so changing an entry through it changes the cache
	 * too.
	 */
	public synchronized Hashtable<String, TripTariffData> getTripData() {
		Log.d(TAG, "getTripData() - make cache copy");
		Hashtable<String, TripTariffData> rv = null;
		synchronized (cache) {
			rv = new Hashtable<>();
			if (cache != null) {
				for (String k : cache.keySet()) {
					rv.put(k, cache.get(k));
				}
			}
		}
		return rv;

	}

	/**
	 * Example: adding 0.5 and then 0.3 for the same tariff leaves its m at 0.8. A null tariff name
	 * makes Hashtable throw NullPointerException.
	 */
	public synchronized void updateDistanceTariffData(String tariffName, double distance) {
		Log.d(TAG, "updating tariff distance data...");
		synchronized (cache) {
			TripTariffData entry;
			if (cache.containsKey(tariffName)) {
				Log.d(TAG, "updating existing entry...");
				entry = cache.get(tariffName);
				entry.incrementDistance(distance);
				cache.put(entry.tariffName, entry);
			} else {
				Log.d(TAG, "creating existing entry...");
				entry = new TripTariffData();
				entry.tariffName = tariffName;
				entry.m = distance;
				cache.put(entry.tariffName, entry);
			}
		}
	}

	/**
	 * Works like updateDistanceTariffData but adds seconds, and a tariff first seen here starts
	 * with zero distance.
	 */
	public synchronized void updateTimeTariffData(String tariffName, long sec) {
		Log.d(TAG, "updating tariff time data...");
		synchronized (cache) {
			TripTariffData entry;
			if (cache.containsKey(tariffName)) {
				Log.d(TAG, "updating existing entry...");
				entry = cache.get(tariffName);
				entry.incrementTime(sec);
				cache.put(entry.tariffName, entry);
			} else {
				Log.d(TAG, "creating existing entry...");
				entry = new TripTariffData();
				entry.tariffName = tariffName;
				entry.sec = sec;
				cache.put(entry.tariffName, entry);
			}
		}
	}

	public synchronized void clear() {
		synchronized (cache) {
			Log.d(TAG, "clear()");
			if (cache != null) {
				cache.clear();
			}
		}
	}

	@Override
	public String toString() {
		return cache.toString();
	}


}
