/*
 * A single static soft taximeter that keeps one trip's money, distance, time and receipt data in
 * static fields and reports changes to registered listeners. Callers load tariffs with
 * initializeTariffs, start a trip with startTrip, feed fixes through putGpsFix, and end the trip
 * with switchToCheckout and finishTrip. A null fix charges elapsed time only, while a moving fix
 * also charges distance under the current tariff. getPaycheck turns the accumulated values into a
 * receipt in hundredths, and prepareForBackup and restoreSTAX copy the fields out and back in.
 * Fixed-price and discount modes are bits in FLAG1 and FLAG2, set while the meter is free and read
 * when a trip starts.
 */
package lorbetro.dev.softtaximeter;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lorbetro.clicktaxi.RideShareSoftTaxInterface;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.interfaces.SoftReceiptInterface;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.softtaximeter.structures.STAXBackupStructure;
import lorbetro.dev.softtaximeter.structures.TripData;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

/**
 * Every member is static, so all callers share one meter and one trip at a time; nothing here is
 * synchronized.
 */
@SuppressWarnings("All")
public class SoftTaximeter {

    // soft-taximeter states
    public static final byte STATE_FREE = (byte) 0x01;
    public static final byte STATE_TARIFF = (byte) 0x02;
    public static final byte STATE_CHECKOUT = (byte) 0x03;
    /**
     * stepStatus leaves this state unchanged; only startTrip, when the fixed-price bit is set, or
     * restoreSTAX enters it.
     */
    public static final byte STATE_FIXED_PRICE = (byte) 0x04;

    // constants
    private static final String TAG = SoftTaximeter.class.getSimpleName();

    // variables
    private static SoftTaximeterInterface listener = null;
    /**
     * i_receipt receives extras, tips and discount changes, while listener receives status,
     * tariff, fare, error and checkout-switch events.
     */
    private static SoftReceiptInterface i_receipt = null;
    /**
     * Only whether this is non-null is used here, by isRsoFare; clearTaximeter drops it,
     * clearTaximeterCounters keeps it.
     */
    private static RideShareSoftTaxInterface rs_interface = null;
    private static byte state = STATE_FREE; // set to free by default
    private static TariffDataJson currentTariff = null;
    /**
     * Replaced with a new TripData by each startTrip and emptied, not replaced, by both clear
     * methods; it is null until the first trip or restore.
     */
    private static TripData currentTripData;
    private static ArrayList<TariffDataJson> availableTariffs;
    /**
     * Updated on every non-null fix in any state and never reset, so a trip's first segment runs
     * from the last fix seen before it started.
     */
    private static Location prevLocation;
    /**
     * Both dates are null while no trip is running; lastRegTime marks the moment up to which time
     * has already been charged.
     */
    private static Date tripStart = null;
    private static Date lastRegTime = null;
    /**
     * Money values are in currency units and kept unrounded; getPaycheck converts them to integer
     * hundredths.
     */
    private static double boarding = 0d;
    private static double fare = 0d;
    /**
     * The fare rounded to mStaxPriceStep, recomputed from fare on each calculateFare; when the
     * step is not positive it equals fare.
     */
    private static double fareStepped = 0d;
    private static double extra = 0d;
    private static double tips = 0d;
    /**
     * Metres, summed from Location.distanceTo between consecutive fixes at or above
     * velocityThreshold.
     */
    private static double distance = 0d;
    /**
     * Set from the clock at startTrip and zero after a clear; manualReceiptNumber is a separate
     * value set only by correctReceiptNumber.
     */
    private static int receiptNumber = 0;
    private static int manualReceiptNumber = 0;
    /**
     * Multiplier applied to fare and extra in getPaycheck to form the FARE_WD and EXTRA_WD parts.
     */
    private static double CLIENT_DISCOUNT = 0;
    private static String DISCOUNT_CARD = "";
    private static long DISCOUNT_ID = 0;
    /**
     * FLAG1 bit 6 marks a fixed-price fare and FLAG2 bit 2 a discount fare; both bytes are copied
     * unchanged into the paycheck.
     */
    private static byte FLAG1;
    private static byte FLAG2;
    private static boolean manualTariffSwitchDisabled = false;
    private static boolean isDistanceCheckRequired;  // Нужно ли проверять координаты
    /**
     * Stored in metres per second by setVelocityThreshold; slower fixes add no distance.
     */
    private static float velocityThreshold; // m/s
    private static boolean allowReceiptNumberCorrection = false;
    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private static double priceCorrectionEpsilon;
    private static double mStaxPriceStep; // если не положительное, то не используется

    /**
     * Устанавливает разницу цены, при которой возможна автоматическая коррекция цены
     */
    public static void setPriceCorrectionEpsilon(double eps) {
        priceCorrectionEpsilon = eps;
    }

    public static double getPriceCorrectionEpsilon() {
        return priceCorrectionEpsilon;
    }

    /**
     * Устанавлавает минимальную скорость, при которой GPS-координаты идут в расчет стоимости поездки
     * Если скорость меньше этого значения, она не учитывется
     */
    public static void setVelocityThreshold(float val) {
        // переводим в м/с
        velocityThreshold = val / 3.6f;
    }

    /**
     * Returns metres per second, so a threshold set as 36 km/h reads back as 10.
     */
    public static double getVelocityThreshold() {
        return velocityThreshold;
    }

    public static void setAllowReceiptNumberCorrection(boolean allowReceiptNumberCorrection) {
        SoftTaximeter.allowReceiptNumberCorrection = allowReceiptNumberCorrection;
    }

    public static boolean hasAllowReceiptNumberCorrection() {
        return allowReceiptNumberCorrection;
    }

    /**
     * Any positive step makes getFare and getPaycheck use fareStepped; fareStepped itself is
     * refreshed only on the next calculateFare.
     */
    public static void setStaxPriceStep(double val) {
        mStaxPriceStep = val;
    }

    /******************************* LISTENERS **********************************/

    public static void setSoftTaximeterListener(SoftTaximeterInterface inter) {
        // Only one listener is held; setting a new one replaces the previous one.
        listener = inter;
    }

    public static void removeSoftTaximeterListener() {
        listener = null;
    }

    public static void setSoftReceiptInterface(SoftReceiptInterface inter) {
        i_receipt = inter;
    }

    public static void removeSoftReceiptInterface() {
        i_receipt = null;
    }

    public static void setRideShareInterface(RideShareSoftTaxInterface inter) {
        rs_interface = inter;
    }

    public static void removeRideShareInterface() {
        rs_interface = null;
    }

    /******************************* START **********************************/

    public static void disableManualTariffSwitch(boolean disabled) {
        manualTariffSwitchDisabled = disabled;
    }

    public static boolean isManualTariffSwitchDisabled() {
        return manualTariffSwitchDisabled;
    }

    public static void distanceCheckRequired(boolean required) {
        isDistanceCheckRequired = required;
    }

    public static boolean isDistanceCheckRequired()
    {
        return isDistanceCheckRequired;
    }

    /**
     * True in the checkout and fixed-price states as well as while tariffing.
     */
    public static boolean isActiveTrip() {
        return state != STATE_FREE;
    }
    public static boolean isRsoFare () { return rs_interface != null; }
    /******************************* STATES **********************************/

    // 1 - free -> 2
    // 2 - tariff -> 3
    // 3 - checkout -> 1
    // 4 - fixed price
    public static void stepStatus() {
        Log.d(TAG, "Step status");
        // STATE_FIXED_PRICE matches no case, so it stays as is, yet a status broadcast is still
        // sent.
        switch (state) {
            case STATE_FREE:
                state = STATE_TARIFF;
                break;
            case STATE_TARIFF:
                state = STATE_CHECKOUT;
                break;
            case STATE_CHECKOUT:
                state = STATE_FREE;
                break;
        }
        broadcastStatusChange();
    }

    private static void broadcastStatusChange() {
        // Each broadcast helper does nothing when its target interface is unset, so events raised
        // with no listener are not queued or replayed.
        if (listener != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "Broadcast state change: [%d]", state));
            listener.statusChanged(state);
        }
    }

    private static void broadcastTariffChange() {
        if (listener != null) {
            Log.d(TAG, String.format("Broadcast tariff change: [%s]", currentTariff != null ? currentTariff.BUSINES_NAME : "0"));
            listener.tariffChanged(currentTariff);
        }
    }

    private static void broadcastFareChange() {
        if (listener != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "Broadcast fare change: n[%f] - s[%f]", getNormalFare(), getSteppedFare()));
            // The listener gets the stepped or normal fare, whichever getFare picks; the log shows
            // both.
            listener.fareChanged(getFare());
        }
    }

    private static void broadcastErrorMessage(int errorCode) {
        if (listener != null) {
            Log.d(TAG, "Broadcasting error message...");
            listener.error(errorCode);
        }
    }

    private static void broadcastExtrasChange() {
        if (i_receipt != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "Broadcast fare change: [%f]", extra));
            i_receipt.extrasChanged(extra);
        }
    }

    private static void broadcastTipsChange() {
        if (i_receipt != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "Broadcast tips change: [%f]", tips));
            i_receipt.tipsChanged(tips);
        }
    }

    private static void broadcastDiscountchange() {
        if (i_receipt != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "Broadcast discount change: [%f]", CLIENT_DISCOUNT));
            i_receipt.discountChanged(CLIENT_DISCOUNT);
        }
    }

    private static void broadcastCheckoutSwitch() {
        if (listener != null) {
            Log.d(TAG, "Broadcast price correction");
            // Only notifies the listener; the state stays unchanged until switchToCheckout is
            // called.
            listener.checkoutSwitch();
        }
    }

    /**
     * Tariff section
     */
    public static void initializeTariffs(ArrayList<TariffDataJson> tariffs) {
        Log.d(TAG, "Initializing tariffs...");
        // The list is kept by reference and must be non-null, since its size is read right away.
        availableTariffs = tariffs;
        Log.d(TAG, String.format(Locale.getDefault(), "%d tariffs in cache", availableTariffs.size()));
        // With an empty list, currentTariff keeps whatever value it had and only an error is
        // broadcast.
        if (availableTariffs.size() != 0) {
            // by default set first tariff in list
            currentTariff = availableTariffs.get(0);
            Log.d(TAG, String.format("set default tariff to %s", currentTariff.BUSINES_NAME));
            // calculateFare handles exactly types 1 and 2, so any other type is refused here.
            if (currentTariff.TARIFF_TYPE != 1 && currentTariff.TARIFF_TYPE != 2) {
                // set to zero if tariff type is wrong
                currentTariff = null;
                Log.e(TAG, "No soft-tax tariff type set!");
                broadcastErrorMessage(R.string.msg_no_soft_tax_tariff_type);
            }
        } else {
            Log.e(TAG, "No soft-tax tariffs!");
            broadcastErrorMessage(R.string.msg_no_soft_tax_tariffs);
        }
    }

    public static void restoreTariff() {
        // Resets to the first tariff without the type check done in initializeTariffs and
        // startTrip.
        if (availableTariffs != null && !availableTariffs.isEmpty()) {
            currentTariff = availableTariffs.get(0);
            Log.d(TAG, String.format("restore tariff to [%s]", currentTariff.BUSINES_NAME));
            broadcastTariffChange();
        }
    }

    public static ArrayList<TariffDataJson> getAvailableTariffs() {
        return availableTariffs;
    }

    /**
     * Public getters
     */
    public static byte getStatus() {
        return state;
    }

    public static TariffDataJson getCurrentTariff() {
        return currentTariff;
    }

    public static int getReceiptNumber() {
        return receiptNumber;
    }

    public static double getFare() {
        // A positive step selects the stepped fare; with no step the plain fare is returned.
        if (mStaxPriceStep > 0.0) {
            // если шаг не определен, то возвращаем обычную цену
            return getSteppedFare();
        }
        return getNormalFare();
    }

    private static double getNormalFare() {
        // Rounding is applied to the returned copy only, and the stored fare keeps full precision
        // for further accumulation.
        return Utils.round(fare, XBTConfig.decimalPlaces);
    }

    private static double getSteppedFare() {
        return Utils.round(fareStepped, XBTConfig.decimalPlaces);
    }

    public static double getExtras() {
        return Utils.round(extra, XBTConfig.decimalPlaces);
    }

    public static double getTips() {
        return Utils.round(tips, XBTConfig.decimalPlaces);
    }

    public static double getTripDistance() {
        // Metres to kilometres at one decimal, e.g. 2345 m gives 2.3.
        return Utils.round(distance / 1000.0, 1);
    }

    public static String getTripTime() {
        // Measures up to the last charged moment, not the current time, e.g. 125 s gives "02:05";
        // minutes do not wrap, so 3725 s gives "62:05".
        if (lastRegTime == null || tripStart == null) return "00:00";
        long millis = lastRegTime.getTime() - tripStart.getTime();
        long totalSeconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    public static void putGpsFix(Location newLocation) {

        // A null fix acts as a clock tick: time is charged in the tariff state, and in fixed-price
        // mode lastRegTime moves on.
        if (newLocation == null) {
            if (state == STATE_TARIFF) {
                Log.d(TAG, "updating time only");
                calculateFare(0.0f, 0.0f);
            } else if (state == STATE_FIXED_PRICE) {
                updateFixedPriceTrip(0.0f, 0.0f);
            }
        } else {
            Log.d(TAG, String.format("Putting new GPS fix %s", newLocation.toString()));

            // The first fix only seeds prevLocation, because a distance needs two points.
            if (prevLocation == null) {
                prevLocation = newLocation;
                Log.d(TAG, String.format(Locale.getDefault(), "Speed: %f", newLocation.getSpeed()));
            } else {
                float speed = newLocation.getSpeed();
                float currentDistance = prevLocation.distanceTo(newLocation);

                Log.d(TAG, String.format(Locale.getDefault(), "Speed: %f", speed));
                Log.d(TAG, String.format(Locale.getDefault(), "Distance: %f", currentDistance));

                prevLocation = newLocation;

                // A zero-speed fix charges nothing, and its segment is lost because prevLocation
                // has already moved on; in the tariff state the skipped time is still charged at
                // the next call, since lastRegTime did not advance.
                if (state == STATE_TARIFF && speed != 0.0f) {
                    calculateFare(speed, currentDistance);
                } else if (state == STATE_FIXED_PRICE && speed != 0.0f) {
                    updateFixedPriceTrip(speed, currentDistance);
                }
            }

        }
    }

    /**
     * In fixed-price mode the fare stays as set; only distance accumulates. lastRegTime must be
     * non-null, which startTrip ensures, and the elapsed seconds are only logged.
     */
    private static void updateFixedPriceTrip(float speed, float distance) {
        Date timeReg = new Date();
        long deltaSeconds = (timeReg.getTime() - lastRegTime.getTime())/1000;

        // Unlike calculateFare, this jumps lastRegTime to the current instant, so no sub-second
        // remainder carries over.
        lastRegTime = timeReg;

        Log.d(TAG, String.format(Locale.getDefault(), "Fare calculation: speed = %f, dist = %f, sec = %d", speed, distance, deltaSeconds));

        if (speed >= velocityThreshold) {
            SoftTaximeter.distance += distance;
            Log.d(TAG, String.format(Locale.getDefault(), "total distance = %f", SoftTaximeter.distance));
        } else {
            Log.w(TAG, String.format(Locale.getDefault(), "filter out speed = %f, threshold = %f", speed, velocityThreshold));
        }

        broadcastFareChange();
    }

    /**
     * Charges the whole seconds since lastRegTime and then moves lastRegTime on by them, so every
     * interval is billed exactly once. The accumulated fare is never rounded here; rounding happens only in
     * the getters and in the stepped copy. currentTariff must be non-null, which startTrip ensures
     * before entering STATE_TARIFF.
     */
    private static void calculateFare(float speed, float distance) {

        Date timeReg = new Date();
        long deltaSeconds = 0;

        if (lastRegTime != null) {
            // Whole seconds only; the sub-second remainder carries over to the next interval. If
            // lastRegTime is null, nothing is charged for time.
            deltaSeconds = (timeReg.getTime() - lastRegTime.getTime()) / 1000;
        } else {
            Log.e(TAG, "lastRegTime is NULL, something happened!");
        }

        // Example: lastRegTime 10:00:00.000 and now 10:00:02.700 charge 2 s and move lastRegTime
        // to 10:00:02.000, so 0.7 s carries forward.
        lastRegTime = lastRegTime != null ? new Date(lastRegTime.getTime() + deltaSeconds * 1000L) : timeReg;

        Log.d(TAG, String.format(Locale.getDefault(), "Fare calculation: speed = %f, dist = %f, sec = %d", speed, distance, deltaSeconds));

        if (speed >= velocityThreshold) {
            SoftTaximeter.distance += distance;
            Log.d(TAG, String.format(Locale.getDefault(), "total distance = %f", SoftTaximeter.distance));
        } else {
            Log.w(TAG, String.format(Locale.getDefault(), "filter out speed = %f, threshold = %f", speed, velocityThreshold));
        }

        // Type 2 always charges time and adds distance only at or above the speed threshold, so
        // both can be charged in one interval.
        if (currentTariff.TARIFF_TYPE == 2) // multi_min
        {
            // E.g. 30 s at MIN_PRICE 12 adds 6.0, and 500 m at KM_PRICE 20 adds 10.0.
            double timeFare = ((double) deltaSeconds / 60) * currentTariff.MIN_PRICE;
            double distanceFare = (distance / 1000.0) * currentTariff.KM_PRICE;
            fare += timeFare;

            if (speed >= velocityThreshold) {
                fare += distanceFare;
            } else {
                Log.w(TAG, "filter kmFare");
            }

            if (currentTripData != null) {
                if (speed >= velocityThreshold) {
                    currentTripData.updateDistanceTariffData(currentTariff.BUSINES_NAME, distance);
                }
                currentTripData.updateTimeTariffData(currentTariff.BUSINES_NAME, deltaSeconds);
            }
        } else if (currentTariff.TARIFF_TYPE == 1) {
            // если скорость (км/мин) менее МИН_ТАРИФ/КМ_ТАРИФ, то считаем поминутно, иначе по км
            if ((speed * 60 / 1000.0) < (currentTariff.MIN_PRICE / currentTariff.KM_PRICE)) {
                Log.d(TAG, "single min tariff");
                double timeFare = ((double) deltaSeconds / 60) * currentTariff.MIN_PRICE;
                fare += timeFare;

                if (currentTripData != null) {
                    currentTripData.updateTimeTariffData(currentTariff.BUSINES_NAME, deltaSeconds);
                }
            }else{
                Log.d(TAG, "single km tariff");
                // This branch does not check velocityThreshold, though the total distance above
                // still excludes slow fixes.
                double distanceFare = (distance / 1000.0) * currentTariff.KM_PRICE;
                fare += distanceFare;

                if (currentTripData != null) {
                    currentTripData.updateDistanceTariffData(currentTariff.BUSINES_NAME, distance);
                }
            }
        }

        // Recomputed from the full fare each time, so step rounding never compounds across
        // intervals.
        fareStepped = calculateSteppedFare(fare, mStaxPriceStep);

        broadcastFareChange();
    }

    /**
     * Rounds to the nearest step, with an exact half rounding down: with step 5, 123.4 leaves 3.4
     * > 2.5 and gives 125, while 122.5 leaves 2.5 and gives 120. A non-positive step returns the
     * price unchanged.
     */
    private static double calculateSteppedFare(double price, double priceStep) {
        double priceStepped = price;

        if (priceStep > 0.0) {
            double reminder = price % priceStep;

            if (reminder > priceStep * 0.5) {
                priceStepped = price - reminder + priceStep;
            } else {
                priceStepped = price - reminder;
            }
        }

        return priceStepped;
    }

    /**
     * clear taximeter
     */
    public static void clearTaximeter() {
        // Full reset: unlike clearTaximeterCounters it also drops the ride-share interface and
        // returns to the first tariff. state and prevLocation are left as they are.
        Log.d(TAG, "clear taximeter");
        boarding = 0d;
        fare = 0d;
        fareStepped = 0d;
        extra = 0d;
        tips = 0d;
        distance = 0d;
        receiptNumber = 0;
        manualReceiptNumber = 0;
        CLIENT_DISCOUNT = 0;
        DISCOUNT_ID = 0;
        DISCOUNT_CARD = "";
        FLAG1 = 0;
        FLAG2 = 0;
        rs_interface = null;
        // restoreTariff broadcasts the tariff itself, so with tariffs loaded listeners receive the
        // tariff change twice.
        restoreTariff();
        if (currentTripData != null) {
            currentTripData.clear();
        }

        tripStart = null;
        lastRegTime = null;

        broadcastFareChange();
        broadcastTariffChange();
    }

    /**
     * clear taximeter except tariff and ride-share data
     */
    public static void clearTaximeterCounters() {
        // Leaves state, currentTariff and rs_interface untouched; startTrip and setDiscount use it
        // to zero the counters.
        Log.d(TAG, "clear taximeter counters");
        boarding = 0d;
        fare = 0d;
        fareStepped = 0d;
        extra = 0d;
        tips = 0d;
        distance = 0d;
        receiptNumber = 0;
        manualReceiptNumber = 0;
        CLIENT_DISCOUNT = 0;
        DISCOUNT_ID = 0;
        DISCOUNT_CARD = "";
        FLAG1 = 0;
        FLAG2 = 0;
        if (currentTripData != null) {
            currentTripData.clear();
        }

        tripStart = null;
        lastRegTime = null;

        broadcastFareChange();
    }

    /******************************* TRIP **********************************/

    /**
     * start trip
     */
    public static void startTrip() {
        Log.d(TAG, "start trip");

        // The fixed-price path needs no tariff, does not clear counters, and adds no boarding, so
        // the fare set by setFixedPrice is kept.
        if (isFixedPriceFare()) {
            Log.d(TAG, "fixed price detected");
            Date time = new Date();
            // Epoch milliseconds modulo Integer.MAX_VALUE always fit a non-negative int.
            receiptNumber = (int) (time.getTime() % Integer.MAX_VALUE);
            Log.d(TAG, String.format(Locale.getDefault(), "Ticks = %d, num = %d", time.getTime(), receiptNumber));
            Log.w(TAG, "currentTripData changed in startTrip(fixed price)");
            currentTripData = new TripData();

            tripStart = new Date();
            lastRegTime = tripStart;

            state = STATE_FIXED_PRICE;

            broadcastFareChange();
            broadcastStatusChange();
        } else {
            // availableTariffs must already be set by initializeTariffs.
            if (availableTariffs.size() == 0) {
                Log.e(TAG, "No tariffs - no trip!");
                broadcastErrorMessage(R.string.msg_no_soft_tax_tariffs);
            } else {
                // set tariff if it's not set
                if (currentTariff == null) {
                    Log.w(TAG, "Current tariff not set. Choosing first tariff...");
                    currentTariff = availableTariffs.get(0); // set first by default
                    broadcastTariffChange();
                }

                // With an invalid type the trip does not start and the state stays as it was.
                if (currentTariff.TARIFF_TYPE != 1 && currentTariff.TARIFF_TYPE != 2) {
                    // set to zero if tariff type is wrong
                    currentTariff = null;
                    Log.e(TAG, "No soft-tax tariff type set!");
                    broadcastErrorMessage(R.string.msg_no_soft_tax_tariff_type);
                } else {
                    // A discount trip skips clearing because setDiscount already zeroed the
                    // counters before storing the discount, which a clear here would erase.
                    if (!(isDiscountFare() || isFixedPriceFare())) {
                        Log.d(TAG, "clear s-tax before starting trip");
                        clearTaximeterCounters();

                    }

                    Log.d(TAG, String.format("Starting a trip with tariff = %s", currentTariff.BUSINES_NAME));

                    boarding = currentTariff.BOARD_PRICE;
                    // Boarding starts both fares, e.g. BOARD_PRICE 50 gives 50 on a cleared meter;
                    // the first calculateFare then recomputes fareStepped from fare.
                    fare += boarding;
                    fareStepped += boarding;
                    broadcastFareChange();
                    Date time = new Date();
                    receiptNumber = (int) (time.getTime() % Integer.MAX_VALUE);
                    Log.d(TAG, String.format(Locale.getDefault(), "Ticks = %d, num = %d", time.getTime(), receiptNumber));
                    Log.w(TAG, "currentTripData changed in startTrip(tariff)");
                    currentTripData = new TripData();
                    tripStart = new Date();
                    // Starting the charge clock at tripStart makes the first calculateFare bill
                    // time from the trip start.
                    lastRegTime = tripStart;
                    state = STATE_TARIFF;
                    broadcastStatusChange();
                }
            }
        }


    }

    public static void switchToCheckout() {
        Log.d(TAG, "switching to checkout...");

        // Moves to checkout from any state without a final calculateFare, so time since the last
        // fix is not charged.
        if (currentTripData != null) {
            Log.i(TAG, String.format("Trip data: %s", currentTripData.toString()));
        }

        state = STATE_CHECKOUT;
        broadcastStatusChange();
    }

    public static void finishTrip() {
        Log.d(TAG, "switching to free...");
        state = STATE_FREE;
        broadcastStatusChange();
    }

    public static void changeTariff(String businesName) {
        // Picks the first tariff whose name matches; with no match nothing changes and no event is
        // sent.
        for (TariffDataJson tariff : availableTariffs) {
            if (tariff.BUSINES_NAME.equals(businesName)) {
                changeTariff(tariff);
                break;
            }
        }
    }

    /**
     * change current tariff using TARIFF_JSON object
     */
    public static void changeTariff(TariffDataJson tariff) {
        Log.d(TAG, String.format("Changing tariff to %s", tariff.BUSINES_NAME));
        // Bills the time elapsed so far at the old tariff's prices before switching, so each
        // interval is charged under the tariff in force during it.
        if (state == STATE_TARIFF) {
            calculateFare(0.0f, 0.0f);
        }
        currentTariff = tariff;
        broadcastTariffChange();
    }

    public static void setTips(double tips) {
        Log.d(TAG, "set tips");
        // Adds to the running total rather than replacing it: two calls with 50 give 100.
        // setExtras works the same way.
        SoftTaximeter.tips += tips;
        broadcastTipsChange();
    }

    public static void setDiscount(double discount, String card, long id) {
        Log.d(TAG, "clear S-TAX before setting discount");
        // Clears counters first, so a discount has to be set before the trip starts; startTrip
        // then keeps it.
        clearTaximeterCounters();
        Log.d(TAG, "set discount");
        SoftTaximeter.CLIENT_DISCOUNT = discount;
        SoftTaximeter.DISCOUNT_CARD = card;
        SoftTaximeter.DISCOUNT_ID = id;
        SoftTaximeter.FLAG2 |= 1 << 2; // setting flag
        broadcastDiscountchange();
    }

    public static void revertDiscount() {
        Log.d(TAG, "revert discount");
        // Only allowed while free; it zeroes both fares and sends no broadcast.
        if (state != STATE_FREE) {
            Log.e(TAG, "No revert, state = " + state);
            return;
        }
        FLAG2 &= ~(1 << 2); // clear flag
        fare = 0d;
        fareStepped = 0d;
        CLIENT_DISCOUNT = 0;
        DISCOUNT_CARD = "";
        DISCOUNT_ID = 0;
    }

    public static void setExtras(double extras) {
        Log.d(TAG, "set extras");
        extra += extras;
        broadcastExtrasChange();
    }

    public static boolean setFixedPrice(double price) {
        Log.d(TAG, "set fixed price = " + price);
        // Only accepted while free; the following startTrip sees the bit and enters
        // STATE_FIXED_PRICE with this price.
        if (state == STATE_FREE) {
            FLAG1 |= 1 << 6; // set fixed price
            fare = price;
            fareStepped = price;
        } else {
            Log.e(TAG, "No fixed price set, state = " + state);
            return false;
        }

        return true;
    }

    public static void revertFixedPrice() {
        Log.w(TAG, "revert fixed price");
        // Accepted while free or in fixed-price mode; it clears the bit and the fares but does not
        // change the state.
        if (state != STATE_FREE && state != STATE_FIXED_PRICE) {
            Log.e(TAG, "No revert, state = " + state);
            return;
        }
        FLAG1 &= ~(1 << 6); // clear flag
        fare = 0d;
        fareStepped = 0d;
    }

    public static boolean correctPrice(double price) {
        Log.d(TAG, String.format(Locale.getDefault(), "correct price with %f", price));
        // Overwrites both fares in any state without consulting priceCorrectionEpsilon or
        // broadcasting the new fare.
        fare = price;
        fareStepped = price;
        return true;
    }

    public static boolean correctReceiptNumber(int number) {
        Log.d(TAG, String.format(Locale.getDefault(), "correct receipt number with %d", number));
        // Stored alongside the automatic receiptNumber; both appear in the paycheck.
        // allowReceiptNumberCorrection is not checked here.
        manualReceiptNumber = number;
        return true;
    }

    public static void switchToCheckoutRequired() {
        Log.d(TAG, "switchToCheckoutRequired()");
        broadcastCheckoutSwitch();
    }

    public static void getTripData() {

    }

    /********************************************* SHIFT **********************************/

    public static void startShift(short driverNum) {
        Log.d(TAG, String.format(Locale.getDefault(), "Starting shift for driver %d", driverNum));
    }

    public static void finishShift() {
        Log.d(TAG, "Finishing shift...");
    }

    /********************************************* RECEIPT **********************************/

    public static Paycheck getPaycheck() {
        // Amounts go into the paycheck as integers in hundredths of the currency unit, taken from
        // the stepped fare when a positive step is set.
        Log.d(TAG, "forming receipt...");
        Paycheck paycheck = new Paycheck();

        // stepped fare or not
        if (mStaxPriceStep > 0.0) {
            // FARE_WD is the fare times CLIENT_DISCOUNT truncated to int, and FARE is the fare in
            // hundredths, rounded, minus FARE_WD; extras follow the same pattern.
            paycheck.FARE_WD = (int) (fareStepped * CLIENT_DISCOUNT);
            paycheck.FARE = (int) Math.round(fareStepped * 100) - paycheck.FARE_WD;
        } else {
            paycheck.FARE_WD = (int) (fare * CLIENT_DISCOUNT);
            paycheck.FARE = (int) Math.round(fare * 100) - paycheck.FARE_WD;
        }
        Log.d(TAG, "FARE_WD = " + paycheck.FARE_WD);
        Log.d(TAG, "FARE = " + paycheck.FARE);

        paycheck.EXTRA_WD = (int) (extra * CLIENT_DISCOUNT);
        Log.d(TAG, "EXTRA_WD = " + paycheck.EXTRA_WD);
        paycheck.EXTRA = (int) Math.round(extra * 100) - paycheck.EXTRA_WD;
        Log.d(TAG, "EXTRA = " + paycheck.EXTRA);
        // Kilometres at one decimal, as in getTripDistance.
        paycheck.DISTANCE = Utils.round(distance / 1000, 1);
        paycheck.START_TIME = String.format("%tR", tripStart);
        Log.d(TAG, "START_TIME = " + paycheck.START_TIME);
        Date time = new Date();
        paycheck.END_TIME = String.format("%tR", time);
        Log.d(TAG, "END_TIME = " + paycheck.END_TIME);
        // Day, month and four-digit year separated by dots, taken from the moment the receipt is
        // built.
        paycheck.DATE = String.format(Locale.getDefault(), "%td.%tm.%tY", time, time, time);
        Log.d(TAG, "DATE = " + paycheck.DATE);
        paycheck.TIPS = (int) Math.round(tips * 100);
        Log.d(TAG, "TIPS = " + paycheck.TIPS);
        paycheck.RECEIPT_NUM = receiptNumber;
        Log.d(TAG, "RECEIPT_NUM = " + paycheck.RECEIPT_NUM);
        paycheck.MAN_RECEIPT_NUM = manualReceiptNumber;
        Log.d(TAG, "MAN_RECEIPT_NUM = " + paycheck.MAN_RECEIPT_NUM);

        try {
            // A driver number or shift id that is not numeric falls back to 0 instead of failing
            // the receipt.
            paycheck.DRIVER_NUM = Integer.parseInt(XBTConfig.driverShiftInfo.driverNum);
        } catch (NumberFormatException e) {
            paycheck.DRIVER_NUM = 0;
        }
        Log.d(TAG, "DRIVER_NUM = " + paycheck.DRIVER_NUM);

        paycheck.DRIVER_NAME = XBTConfig.driverShiftInfo.driverName;
        Log.d(TAG, "DRIVER_NAME = " + paycheck.DRIVER_NAME);

        paycheck.CAR_NUM = XBTConfig.driverShiftInfo.car;
        Log.d(TAG, "CAR_NUM = " + paycheck.CAR_NUM);

        paycheck.BOARDING = (int) Math.round(boarding * 100);
        Log.d(TAG, "BOARDING = " + paycheck.BOARDING);

        try {
            paycheck.SHIFT_ID = Long.parseLong(XBTConfig.driverShiftInfo.shiftId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot parse shift id", e);
            paycheck.SHIFT_ID = 0L;
        }
        Log.d(TAG, "SHIFT_ID = " + paycheck.SHIFT_ID);

        // Trip details are attached only when a TripData exists, that is after a trip start or a
        // restore.
        if (currentTripData != null) {
            Log.w(TAG, "trip data changed from getPaycheck()");
            paycheck.tripData = currentTripData.getTripData();
        }

        paycheck.RUNTIME = true;

        // set flags
        paycheck.FLAGS1 = FLAG1;
        Log.d(TAG, "FLAGS1 = " + paycheck.FLAGS1);

        paycheck.FLAGS2 = FLAG2;
        Log.d(TAG, "FLAGS2 = " + paycheck.FLAGS2);

        // discount
        paycheck.CLIENT_DISCOUNT = CLIENT_DISCOUNT;
        Log.d(TAG, "CLIENT_DISCOUNT = " + paycheck.CLIENT_DISCOUNT);
        paycheck.DISCOUNT_CARD = DISCOUNT_CARD;
        Log.d(TAG, "DISCOUNT_CARD = " + paycheck.DISCOUNT_CARD);
        paycheck.DISCOUNT_ID = DISCOUNT_ID;
        Log.d(TAG, "DISCOUNT_ID = " + paycheck.DISCOUNT_ID);

        return paycheck;
    }

    public static boolean isFixedPriceFare() {
        // Tests bit 6 of FLAG1, the bit set by setFixedPrice.
        return ((FLAG1 >> 6) & 1) == 1;
    }

    public static boolean isDiscountFare() {
        return ((FLAG2 >> 2) & 1) == 1;
    }

    /********************************************* BACKUP **********************************/

    public static STAXBackupStructure prepareForBackup() {
        // Object fields such as the tariff, trip data and dates are copied as references.
        // Listeners, prevLocation, tariff list and thresholds are not part of the backup.
        Log.d(TAG, "prepare backup");
        STAXBackupStructure backup = new STAXBackupStructure();
        backup.state = state;
        backup.currentTariff = currentTariff;
        backup.currentTripData = currentTripData;
        backup.boarding = boarding;
        backup.fare = fare;
        backup.fareStepped = fareStepped;
        backup.extra = extra;
        backup.tips = tips;
        backup.CLIENT_DISCOUNT = CLIENT_DISCOUNT;
        backup.DISCOUNT_CARD = DISCOUNT_CARD;
        backup.DISCOUNT_ID = DISCOUNT_ID;
        backup.FLAG1 = FLAG1;
        backup.FLAG2 = FLAG2;
        backup.distance = distance;
        backup.tripStart = tripStart;
        backup.lastRegTime = lastRegTime;
        backup.receiptNumber = receiptNumber;
        backup.manualReceiptNumber = manualReceiptNumber;
        backup.manualTariffSwitchDisabled = manualTariffSwitchDisabled;
        backup.isDistanceCheckRequired = isDistanceCheckRequired;
        Log.d(TAG, "finish prepare backup");
        return backup;
    }

    /**
     * backup must be non-null. No broadcasts are sent, so listeners are not told about the
     * restored state, tariff or fare.
     */
    public static void restoreSTAX(STAXBackupStructure backup) {
        Log.d(TAG, "restore S-TAX");

        state = backup.state;
        currentTariff = backup.currentTariff;
        Log.w(TAG, "currentTripData changed in restoreSTAX()");
        currentTripData = backup.currentTripData;
        boarding = backup.boarding;
        fare = backup.fare;
        fareStepped = backup.fareStepped;
        extra = backup.extra;
        tips = backup.tips;
        CLIENT_DISCOUNT = backup.CLIENT_DISCOUNT;
        DISCOUNT_CARD = backup.DISCOUNT_CARD;
        DISCOUNT_ID = backup.DISCOUNT_ID;
        FLAG1 = backup.FLAG1;
        FLAG2 = backup.FLAG2;
        distance = backup.distance;
        tripStart = backup.tripStart;
        lastRegTime = backup.lastRegTime;
        receiptNumber = backup.receiptNumber;
        manualReceiptNumber = backup.manualReceiptNumber;
        manualTariffSwitchDisabled = backup.manualTariffSwitchDisabled;
        isDistanceCheckRequired = backup.isDistanceCheckRequired;
    }
}
