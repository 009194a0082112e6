/*
 * Compares the distance measured by GPS with the taximeter's own mileage over a stretch of steady
 * driving and reports both to the server. Each fix from locationUpdate is checked against
 * CalibratorConfig thresholds. The first passing fix asks the taximeter for mileage parameter 1,
 * and later passing fixes add up GPS distance until MIN_VER_DISTANCE is reached, which asks again.
 * The second answer, delivered through calibratorInterface, triggers verify, which sends a
 * CalibratorLogRequest over TCP and then resets. Any failing fix resets the run. All state is
 * static, and nothing happens until initialize supplies a config.
 */
package lorbetro.calibrator;

import android.location.Location;

import java.util.Locale;

import lorbetro.calibrator.interfaces.CalibratorInterface;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CalibratorLogRequest;

public class Calibrator {

    public static final String TAG = Calibrator.class.getSimpleName();
    /**
     * Last accepted fix; null means no run is in progress, so the next passing fix starts one.
     */
    private static Location prevLocation = null;
    private static double totalDistanceGPS = 0.0;
    /**
     * Holds the taximeter start reading; zero is taken to mean no start reading has arrived yet.
     */
    private static double totalDistanceTAX = 0.0;

    /**
     * Snapshot of the GPS distance and the taximeter difference at the moment the threshold is
     * reached; these are the values passed to verify.
     */
    private static double checkedDistanceGPS = 0.0;
    private static double checkedDistanceTAX = 0.0;

    private static Location startLocation = null;
    private static Location stopLocation = null;

    private static double taxStartKm = 0.0;
    private static double taxStopKm = 0.0;

    /**
     * Gates the callback so only answers to this class's own requests are handled; reset does not
     * clear it.
     */
    private static boolean isRequestingTAX = false;

    private static CalibratorConfig calConfig;

    public static void initialize(CalibratorConfig config){
        Log.d(TAG, "initialize()");
        calConfig = config;
        if (calConfig != null)  Log.d(TAG, calConfig.toString());
        // Registers the callback before reset so that taximeter answers reach this class.
        TaximeterParser.setCalibratorInterface(calibratorInterface);
        reset();
    }

    public static void shutdown(){
        Log.d(TAG, "shutdown()");
        calConfig = null;
        // Unregistering stops further answers; with calConfig null, locationUpdate also returns at
        // once.
        TaximeterParser.removeCalibratorInterface();
    }

    public static void locationUpdate(Location location){
        if (calConfig == null) return;

        boolean isMeet = satisfyCriteria(location);

        String log = String.format(Locale.getDefault(), "%s %f,%f speed=%f, bear=%f, acc=%f, sat=%d, time=%d %b",
                location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                (float) (location.hasSpeed() ? location.getSpeed() : -0.0),
                (float) (location.hasBearing() ? location.getBearing() : -0.0),
                (float) (location.hasAccuracy() ? location.getAccuracy() : -0.0),
                location.getExtras() != null ? location.getExtras().getInt("satellites", -1) : -1,
                location.getTime(),
                isMeet);
        Log.d(TAG, log);

        // First passing fix of a run: it becomes both the start point and the reference for
        // distance, and the start mileage is requested.
        if (prevLocation == null && isMeet) {

            prevLocation = location;
            startLocation = location;
            isRequestingTAX = true;
            // parameter 1: total taximeter mileage
            TaximeterController.readTaximeterParameter((short) 1);

        } else if ( isMeet ) {

            // distanceTo gives metres, so totalDistanceGPS is in metres and is compared with
            // MIN_VER_DISTANCE in the same unit.
            float distance = prevLocation.distanceTo(location);
            prevLocation = location;
            totalDistanceGPS += distance;
            Log.d(TAG, String.format(Locale.getDefault(), "%f m passed (gps)", totalDistanceGPS));
            // Once over the threshold, every further passing fix moves stopLocation and requests
            // again, until the taximeter answer resets the run.
            if (calConfig != null && totalDistanceGPS >= calConfig.MIN_VER_DISTANCE) {

                stopLocation = location;
                checkedDistanceGPS = totalDistanceGPS;
                isRequestingTAX = true;
                TaximeterController.readTaximeterParameter((short) 1);
            }

        } else { //criteria not meets
            reset();
        }
    }

    private static boolean satisfyCriteria(Location location){
        if (calConfig == null) return false;

        boolean result = true;
        // &= evaluates every check without short-circuiting, so one failure makes the result false
        // whatever follows.
        result &= (location.hasSpeed() && location.getSpeed() >= calConfig.MIN_SPEED);
        // MIN_ACCURACY acts as an upper limit on the accuracy radius: a fix reporting 8 passes a
        // limit of 10, and one reporting 12 fails.
        result &= (location.hasAccuracy() && location.getAccuracy() <= calConfig.MIN_ACCURACY);
        // A missing satellites extra reads as -1, which fails any MIN_SATELLITES of 0 or more.
        result &= (location.getExtras() != null && location.getExtras().getInt("satellites", -1) >= calConfig.MIN_SATELLITES);
        if (prevLocation != null) {
            // Bearing and time are compared only against the previous fix; for example, bearings
            // 90 and 95 differ by 5, and that difference must not exceed BEARING_RANGE.
            result &= (location.hasBearing() && Math.abs(location.getBearing() - prevLocation.getBearing()) <= calConfig.BEARING_RANGE);
            // getTime is in milliseconds, so TIME_RANGE is in milliseconds too.
            result &= (Math.abs(location.getTime() - prevLocation.getTime()) <= calConfig.TIME_RANGE);
        }
        return result;
    }

    /**
     * Because isRequestingTAX survives reset, an answer still pending after a reset arrives with
     * totalDistanceTAX at zero and is stored as a new start reading.
     */
    public static void reset(){
        Log.d(TAG, "reset()");
        prevLocation = null;
        totalDistanceGPS = 0.0;
        totalDistanceTAX = 0.0;
        checkedDistanceGPS = 0.0;
        checkedDistanceTAX = 0.0;
        startLocation = null;
        stopLocation = null;
        taxStartKm = 0.0;
        taxStopKm = 0.0;
    }

    private static void verify(double gps, double tax){
        if (calConfig == null) return;

        Log.d(TAG, String.format(Locale.getDefault(), "verify(%f, %f)", gps, tax));

        CalibratorLogRequest cmd = new CalibratorLogRequest();

        cmd.IMEI = XBTConfig.IMEI;
        cmd.UID = XBTConfig.UID;


        // A report needs both endpoints; without either one, nothing is sent.
        if (startLocation != null) {
            cmd.START_LAT = startLocation.getLatitude();
            cmd.START_LON = startLocation.getLongitude();
        } else {
            Log.e(TAG, "startLocation = null, no verification");
            return;
        }
        if (stopLocation != null) {
            cmd.FINAL_LAT = stopLocation.getLatitude();
            cmd.FINAL_LON = stopLocation.getLongitude();
        } else {
            Log.e(TAG, "stopLocation = null, no verification");
            return;
        }

        // GPS metres become kilometres: 1523.0 m is sent as 1.523.
        cmd.KM_GPS = gps / 1000.;
        // Taximeter values are scaled by 1/10: a difference of 15 is sent as 1.5, and a raw
        // reading of 12345 as 1234.5.
        cmd.KM_TAX = tax / 10.;

        cmd.TAX_START_KM = taxStartKm / 10.;
        cmd.TAX_FINAL_KM = taxStopKm / 10.;

        TcpCommandHandler.CALIBRATOR_LOG(cmd);

    }

    /**
     * Receives taximeter answers routed by TaximeterParser; a single pending request is matched to
     * a single answer through isRequestingTAX.
     */
    private static CalibratorInterface calibratorInterface = new CalibratorInterface() {
        @Override
        public void taximeterParameter(ReadTaximeterParameterResponse parameter) {
            if ( !isRequestingTAX ) return;
            isRequestingTAX = false;
            Log.i(TAG, "Taximeter parameter response!");

            if ( isErrorResponse(parameter) ) return;

            // Only parameter 1, the mileage, is used; other pin codes are ignored after the flag
            // is cleared.
            if ( parameter.getPinCode() == 1){
                int km = parameter.getValue();
                Log.d(TAG, "Total tax km = " + km);
                // The first answer of a run is the start reading; the next one closes the run. For
                // example, 1000 then 1015 gives a checkedDistanceTAX of 15.
                if ( totalDistanceTAX == 0 ) {
                    totalDistanceTAX = km;
                    taxStartKm = km;
                } else {
                    taxStopKm = km;
                    checkedDistanceTAX = km - totalDistanceTAX;

                    verify(checkedDistanceGPS, checkedDistanceTAX);

                    Log.d("TAG", "resetting from tax");
                    reset();
                }
            }
        }

        @Override
        public void commandError(TaxCmdAnswer errorCode) {
            if ( !isRequestingTAX ) return;
            isRequestingTAX = false;
            Log.e(TAG, "Taximeter command error");
            Log.e(TAG, String.format(Locale.getDefault(), "%d - %s", errorCode.result, errorCode.getMessageByCode() ));
        }
    };

    /**
     * Logs the error text before returning, so callers can just return on true.
     */
    private static boolean isErrorResponse(HaleResponse response){
        if ( response.isErrorResponse() ) {
            Log.e(TAG, response.getErrorMessage());
            return true;
        }
        return false;
    }


}
