/*
 * Android service that registers location listeners for GPS and, when the company allows cell use,
 * for the network provider. It keeps the latest fixes and provider state in static fields and
 * reports changes to the one Handler set through setNavigationHandler. GPS fixes pass a jump
 * filter from GpsFilterConfig before they are stored and handed to Calibrator, SoftTaximeter and
 * TariffSwitcher, depending on company flags. Callers poll isLocationUpdateAvailable, then
 * getData, which clears the update flags. GPS_STATE holds "GPS0" to "GPS3", and the digit matches
 * the byte status sent as arg1.
 */
package belmeria.navigation;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

import lorbetro.calibrator.Calibrator;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.tariffswitcher.TariffSwitcher;

import belmeria.preferences.CompanyInfo;
import belmeria.utils.XLogger;

/**
 * Service that working with internal GPS technology.
 */
public class NavigationService extends Service
{
    private static final String TAG = "NAVIGATION";

    /**
     * Status codes sent as arg1 of MSG_UPDATE_GPS_STATE; each value equals the digit stored in
     * GPS_STATE for the same state.
     */
    public static final byte GPS_OUT_OF_SERVICE = 0;
    public static final byte GPS_AVAILABLE = 1;
    public static final byte GPS_TEMP_UNAVAILABLE = 2;
    public static final byte NETWORK_LOCATION = 3;

    /**
     * Values for Message.what sent to navigationHandler; MSG_MAP_UPDATE carries the Location as
     * obj, and MSG_PATCH is raised by repeated failed polls.
     */
    public static final byte MSG_UPDATE_GPS_STATE = 1;
    public static final byte MSG_PATCH = 2;
    public static final byte MSG_NOTIFICATION = 3;
    public static final byte MSG_MAP_UPDATE = 4;
    public static final byte MSG_PERMISSIONS_REQUIRED = 10;


    /**
     * One shared instance returned by every successful getData call and overwritten in place, so a
     * caller that keeps it sees later values.
     */
    private static XGeoPoint geoPoint = new XGeoPoint();

    /**
     * Threshold in degrees for a map update; 1E-6 degree of latitude is roughly 0.11 m.
     */
    private static final float LOCATION_EPSILON = 1E-6f;

    /**
     * Minimum time in ms and distance in metres passed to requestLocationUpdates for both
     * providers.
     */
    private static final long UPDATE_INTERVAL = 5000L;
    private static final float UPDATE_DISTANCE = 1.0F;
    /**
     * Number of consecutive polls without a GPS fix after which MSG_PATCH is sent.
     */
    private static final int FAILED_UPDATES = 10;

    public static boolean gpsAvailable = false;
    public static boolean networkAvailable = false;
    /**
     * "GPS0" means no usable location; isLocationAvailable compares against exactly this string.
     */
    public static String GPS_STATE = "GPS0";

    private static LocationManager locationManager = null;

    private static Handler navigationHandler;

    /**
     * Latest accepted fix per provider. The GPS fix is cleared only when the provider goes out of
     * service or the service is set up again.
     */
    private static Location currentGpsLocation = null;
    private static Location currentNetworkLocation = null;
    /**
     * Last location sent in MSG_MAP_UPDATE, used by updateMap to suppress tiny moves.
     */
    private static Location lastActualLocation = null;

    private static AndroidPhoneStateListener phoneStateListener;

    private static int failedUpdateCounter = 0;
    /**
     * Set by the listeners when a fix is accepted and cleared by getData, so each flag marks a fix
     * that arrived since the last read.
     */
    private static boolean GPS_LOCATION_UPDATE_AVAILABLE = false;
    private static boolean NETWORK_LOCATION_UPDATE_AVAILABLE = false;
    /**
     * Stays unset when no company is loaded, and the jump filter is then skipped.
     */
    private static GpsFilterConfig gpsFilterConfig;

    private static GsmCellLocation cellLocation = null;

    private String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    private String netLocationProvider = LocationManager.NETWORK_PROVIDER;

    private TelephonyManager telephonyManager = null;

    /**
     * Only one handler is held; a later call replaces the earlier one, and messages are dropped
     * while none is set.
     */
    public static void setNavigationHandler(Handler handler){
        navigationHandler = handler;
    }

    public static void removeNavigationHandler(){
        navigationHandler = null;
    }

    /**
     * Example: with GPS down, ten polls in a row raise the counter to 10, and MSG_PATCH goes out
     * on that poll and on every later one until a GPS fix with gpsAvailable resets it. The return
     * value is true if either provider delivered a fix since the last getData.
     */
    public static boolean isLocationUpdateAvailable(){

        if (GPS_LOCATION_UPDATE_AVAILABLE && gpsAvailable) { // Location update from GPS
            failedUpdateCounter = 0;
        } else {
            failedUpdateCounter++;
        }

        if (failedUpdateCounter >= FAILED_UPDATES) { // too much failed update
            if (navigationHandler != null){
                navigationHandler.obtainMessage(MSG_PATCH).sendToTarget();
            }
        }

        boolean locationAvailable = (GPS_LOCATION_UPDATE_AVAILABLE || NETWORK_LOCATION_UPDATE_AVAILABLE);

        return locationAvailable;
    }

    /**
     * False only in state "GPS0"; a temporarily unavailable GPS ("GPS2") or a network-only fix
     * ("GPS3") still counts as available.
     */
    public static boolean isLocationAvailable(){
        return !GPS_STATE.equals("GPS0");
    }

    /**
     * Clearing the flags first means isLocationUpdateAvailable reports false until a new fix
     * arrives. Returns null when neither provider has a stored fix.
     */
    public static XGeoPoint getData(){
        GPS_LOCATION_UPDATE_AVAILABLE = false;
        NETWORK_LOCATION_UPDATE_AVAILABLE = false;
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null){
            geoPoint.latitude = currentLocation.getLatitude();
            geoPoint.longitude = currentLocation.getLongitude();
            geoPoint.altitude = currentLocation.getAltitude();
            // Converts m/s to km/h, for example 10 m/s becomes 36.
            geoPoint.speed = currentLocation.getSpeed() * 3.6f;
            // Converts milliseconds to whole seconds by truncation, for example 12345 ms becomes
            // 12.
            geoPoint.obtainTime = (long) (currentLocation.getTime() * 0.001);
            geoPoint.heading = currentLocation.getBearing();
            if (currentLocation.getExtras() != null){
                // Reads the "satellites" extra and uses 0 when the key is missing.
                geoPoint.satelites = currentLocation.getExtras().getInt("satellites", 0);
            } else {
                geoPoint.satelites = 0;
            }
            return geoPoint;
        }
        return null;
    }



    /**
     * Returns -1 before setup or after shutdown. Otherwise the value is GSM ASU or CDMA dBm,
     * depending on the network.
     */
    public static int getSignalStrength(){
        if (phoneStateListener != null){
            return phoneStateListener.signalStrengthValue;
        }
        return -1;
    }

    /**
     * A stored GPS fix wins even when a newer network fix exists.
     */
    public static Location getCurrentLocation(){
        if (currentGpsLocation != null){
            return currentGpsLocation;
        } else if (currentNetworkLocation != null){
            return currentNetworkLocation;
        }
        return null;
    }

    public static GsmCellLocation getCellLocation(){
        return cellLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        XLogger.getInstance().d(TAG, "Creating Navigation Service...", true);
        super.onCreate();
        setupService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLogger.getInstance().e(TAG, "onStartCommand()",true);
        // Tells the system not to recreate the service if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * The state lives in static fields that outlive a service instance, so it is reset before the
     * listeners are registered.
     */
    private void setupService() {
        Log.d(TAG, "Starting NavigationService in " + Thread.currentThread().getName());

        failedUpdateCounter = 0;
        gpsAvailable = false;
        networkAvailable = false;
        currentGpsLocation = null;
        currentNetworkLocation = null;
        GPS_STATE = "GPS0";

        if (CompanyInfo.getCompany() != null){
            gpsFilterConfig = CompanyInfo.getCompany().getGpsFilter();
        }

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        phoneStateListener = new AndroidPhoneStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // The early return happens only when all three permissions are denied; any one grant lets
        // registration proceed. In that case no listeners are registered and the handler is told
        // permissions are needed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (navigationHandler != null)
                navigationHandler.obtainMessage(MSG_PERMISSIONS_REQUIRED).sendToTarget();
            return;
        }

        locationManager.requestLocationUpdates(gpsLocationProvider, UPDATE_INTERVAL, UPDATE_DISTANCE, locationGpsListener);
        // The network provider is used only when the company has the cell permission.
        if (CompanyInfo.getCompany().hasPermissionCell())
            locationManager.requestLocationUpdates(netLocationProvider, UPDATE_INTERVAL, UPDATE_DISTANCE, locationNetworkListener);

    }

    private void shutDownService() {
        if (telephonyManager != null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Both listeners are deregistered even if the network one was never registered.
        locationManager.removeUpdates(locationNetworkListener);
        locationManager.removeUpdates(locationGpsListener);
        phoneStateListener = null;
        locationManager = null;
        locationGpsListener = null;
        locationNetworkListener = null;
        telephonyManager = null;
    }

    @Override
    public void onDestroy() {
        XLogger.getInstance().d(TAG, "Destroying Navigation Service...", true);
        super.onDestroy();
        // Listeners and the telephony callback are released after super.onDestroy.
        shutDownService();
    }

    /**
     * Callbacks arrive on the looper of the thread that registered them, which is the thread that
     * ran onCreate.
     */
    private LocationListener locationGpsListener = new LocationListener() {

        /** Event that raises with updating GPS status */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.w(TAG, "Listener - OnStatusChanged, " + status);
            switch (status) {
                case android.location.LocationProvider.OUT_OF_SERVICE: {
                    Log.w(TAG, "GPS out of service");
                    gpsAvailable = false;
                    GPS_STATE = "GPS0";
                    // Only OUT_OF_SERVICE drops the stored GPS fix; with TEMPORARILY_UNAVAILABLE,
                    // getCurrentLocation still returns the last GPS position.
                    currentGpsLocation = null;
                    if (navigationHandler != null)
                        navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, GPS_OUT_OF_SERVICE, -1).sendToTarget();
                    break;
                }
                case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    Log.w(TAG, "GPS temporarily unavailable!");
                    gpsAvailable = false;
                    GPS_STATE = "GPS2";
                    if (navigationHandler != null)
                        navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, GPS_TEMP_UNAVAILABLE, -1).sendToTarget();
                    break;
                }
                case android.location.LocationProvider.AVAILABLE: {
                    Log.w(TAG, "GPS available!");
                    gpsAvailable = true;
                    GPS_STATE = "GPS1";
                    if (navigationHandler != null)
                        navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, GPS_AVAILABLE, -1).sendToTarget();
                    break;
                }
            }
        }

        public void onProviderEnabled(String provider) {
            XLogger.getInstance().i(TAG, "Listener - OnProviderEnabled - " + provider, true);

        }

        public void onProviderDisabled(String provider) {
            XLogger.getInstance().i(TAG, "Listener - OnProviderDisabled - " + provider, true);
        }

        public void onLocationChanged(Location location) {

            Log.w(TAG, "OnLocationChanged. Sending tracking. [" + Thread.currentThread().getName() + "]");

            if (location == null){
                return;
            }
            Log.w(TAG, "Location updated!");
            // Example with TIME_RANGE 5000 and DISTANCE 100: a fix 3000 ms after the previous one
            // and 250 m away is dropped. The previous fix is kept, so the next fix is compared
            // against it again.
            if (currentGpsLocation != null && gpsFilterConfig != null) {
                float dist = currentGpsLocation.distanceTo(location);
                long timeDif = Math.abs(location.getTime() - currentGpsLocation.getTime());
                if (timeDif < gpsFilterConfig.TIME_RANGE && dist > gpsFilterConfig.DISTANCE) {
                    XLogger.getInstance().e(TAG, String.format(
                            Locale.getDefault(), "Filtered out location: dist = %f, timeDif = %d", dist, timeDif));
                    return;
                }
            }

            // An accepted fix marks GPS available by itself, without waiting for a status
            // callback.
            GPS_LOCATION_UPDATE_AVAILABLE = true;
            updateMap(location);
            currentGpsLocation = location;
            GPS_STATE = "GPS1";
            gpsAvailable = true;

            if (CompanyInfo.getCompany().hasCalibratorConfig()) {
                Calibrator.locationUpdate(location);
            }

            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                SoftTaximeter.putGpsFix(location);
            }

            if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()){
                TariffSwitcher.putGpsFix(location);
            }

            // The state message goes out after every accepted fix, not only on state changes.
            if (navigationHandler != null)
                navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, GPS_AVAILABLE, -1).sendToTarget();
        }
    };

    private LocationListener locationNetworkListener = new LocationListener() {

        /** Event that raises with updating network provider status */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both outages are handled the same way; the state drops to "GPS0" only if GPS is also
            // down, and the stored network fix is kept.
            switch (status) {
                case android.location.LocationProvider.OUT_OF_SERVICE:
                case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    networkAvailable = false;
                    if (!gpsAvailable) {
                        GPS_STATE = "GPS0";
                        if (navigationHandler != null)
                            navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, 0, -1).sendToTarget();
                    }
                    break;
                }
                case android.location.LocationProvider.AVAILABLE: {
                    networkAvailable = true;
                    break;
                }
            }
        }

        public void onLocationChanged(Location location) {
            Log.w(TAG, "NETWORK - OnLocationChanged  [" + Thread.currentThread().getName() + "]");
            if (location == null) {
                return;
            }
            Log.w(TAG, "Location updated!");
            NETWORK_LOCATION_UPDATE_AVAILABLE = true;
            updateMap(location);
            currentNetworkLocation = location;
            networkAvailable = true;
            // A network fix moves the state to "GPS3" only while GPS is unavailable, so "GPS1" is
            // never overwritten by it.
            if (!gpsAvailable) {
                GPS_STATE = "GPS3";
                if (navigationHandler != null){
                    navigationHandler.obtainMessage(MSG_UPDATE_GPS_STATE, NETWORK_LOCATION, -1).sendToTarget();
                }
            }
        }

        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Sends MSG_MAP_UPDATE for the first location, or when latitude or longitude moved by more
     * than LOCATION_EPSILON. Example: a latitude change of 0.000002 triggers an update, but
     * 0.0000005 does not. Because lastActualLocation then stays put, small drifts add up until
     * they cross the threshold.
     */
    private void updateMap(Location location){
        if (lastActualLocation != null) {
            // The first location is sent whatever its provider; after that, network fixes are
            // ignored while GPS is available.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && gpsAvailable) {
                Log.w(TAG, "No map update for Network-location, 'cause GPS is available");
                return;
            }
            if (Math.abs(location.getLatitude() - lastActualLocation.getLatitude()) > LOCATION_EPSILON
                    || Math.abs(location.getLongitude() - lastActualLocation.getLongitude()) > LOCATION_EPSILON) {
                if (navigationHandler != null)
                    navigationHandler.obtainMessage(MSG_MAP_UPDATE, location).sendToTarget();
                lastActualLocation = location;
            }
        } else {
            if (navigationHandler != null)
                navigationHandler.obtainMessage(MSG_MAP_UPDATE, location).sendToTarget();
            lastActualLocation = location;
        }
    }

    /**
     * An inner class whose last reading is cached in signalStrengthValue and read by
     * getSignalStrength.
     */
    public class AndroidPhoneStateListener extends PhoneStateListener{

        private int signalStrengthValue = 0;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "on signal strength changed, signal = " + signalStrength.getGsmSignalStrength());
            super.onSignalStrengthsChanged(signalStrength);
            // For GSM the value is in ASU, where 99 means unknown; for other networks it is the
            // CDMA reading in dBm, which is negative.
            if (signalStrength.isGsm()) {
                signalStrengthValue = signalStrength.getGsmSignalStrength();
            } else {
                signalStrengthValue = signalStrength.getCdmaDbm();
            }
        }
    }


}
