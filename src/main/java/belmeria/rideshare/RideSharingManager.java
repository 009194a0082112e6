/*
 * Tracks a shared taxi ride: the passengers booked on one ride-share order, how the running fare
 * is split among them, and the receipt built at the end. Fare readings come in from the hardware
 * taximeter through the rsi callbacks, or from the soft taximeter through requestFareUpdate. Each
 * reading sets totalPrice and spreads the unpaid part over the unpaid passengers' slots. Each
 * payment marks a passenger paid and moves their slots and price out of the split, saves the
 * passenger list to disk, and tells the ClickTaxi server. All of it is static state, so initialize
 * must run before fare updates or payments, and reset or endOfTrip close the trip.
 */
package belmeria.rideshare;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import lorbetro.cache.PaycheckContainer;
import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.RideShareInterface;
import lorbetro.clicktaxi.RideShareSoftTaxInterface;
import lorbetro.clicktaxi.cmds.EndOfTripRequest;
import lorbetro.clicktaxi.cmds.RideSharedPassengerKickRequest;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.ClickTaxiPaymentType;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.interfaces.TaxCountersInterface;
import lorbetro.dev.taximeter.structures.AlfaBankPaymentInfo;
import lorbetro.dev.taximeter.structures.ClientCardPaymentInfo;
import lorbetro.dev.taximeter.structures.FareTariffDetails;
import lorbetro.dev.taximeter.structures.LpbPaymentInfo;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.integration.XBT_Integration;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.structures.Waypoint;
import lorbetro.utils.Serializer;
import lorbetro.utils.TripRuntimeSettings;
import lorbetro.utils.Utils;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import belmeria.utils.TaximeterInfo;
import belmeria.utils.XLogger;

/**
 * Has no instance members, so the process holds only one ride-share trip at a time, and any caller
 * of these static methods sees and changes that same trip.
 */
public class RideSharingManager
{
    private static final String TAG = RideSharingManager.class.getSimpleName();
    private static final XLogger Log = XLogger.getInstance();
    /**
     * Holds only one listener; setInterface replaces it and every broadcast method does nothing
     * while it is null.
     */
    private static RideSharingManagerInterface listener;

    /**
     * Passengers keyed by SessionId; null until initialize runs and again after reset. Other code
     * locks on this map when it reads or changes it.
     */
    private static Hashtable<Long, RSPassenger> sharedPassengers;
    /**
     * Set by initialize and cleared by reset; backupPassengers writes it to its own file.
     */
    public static RSOrder sharedOrder;

    /**
     * Set only through setActiveTrip. requestFareUpdate sets it again from isActiveOrder, so fare
     * requests stop once the order is no longer active.
     */
    private static boolean isActiveTrip = false;
    /**
     * Total fare from the latest reading (fare plus extras plus tips), rounded to the configured
     * number of decimal places.
     */
    private static double totalPrice = 0.0;
    /**
     * Sum of the prices of passengers already marked paid; it is subtracted from the fare before
     * the rest is split.
     */
    private static double payed = 0.0;
    /**
     * One-shot flag. requestFareUpdate sets it just before asking for a reading, and the handler
     * that takes the answer clears it, so trip info that arrives without a request is dropped.
     */
    private static boolean isRequestingFareUpdate = false;
    /**
     * The receipt for the trip. Each trip-info reading and each full receipt replace it, and
     * payment methods put the passenger map into it before caching it.
     */
    private static Paycheck currentPaycheck = null;
    /**
     * Slots of passengers not yet paid. initialize adds unpaid slots, each payment subtracts the
     * payer's slots, and fare splits divide by it.
     */
    private static int totalSlots = 0;


    /**
     * Overrides nothing here; initialize registers it with SoftTaximeter when TAX_TYPE is SOFT,
     * and shutdown or reset detach it.
     */
    private static RideShareSoftTaxInterface rsi_soft = new RideShareSoftTaxInterface()
    {
    };

    /**
     * Callbacks from the hardware taximeter parser, registered by initialize when TAX_TYPE is
     * TAX85; tripInfo gives a fare split while the trip runs, fullReceipt gives the final receipt.
     */
    private static RideShareInterface rsi = new RideShareInterface() {
        @Override
        public void tripInfo(ReadTripInfoResponse response)
        {
            Log.i(TAG, "trip info");

            // Clearing the flag here means one request accepts exactly one answer; a second answer
            // to the same request is dropped.
            if (!isRequestingFareUpdate) {
                Log.w(TAG, "Not requested fare update. Filtering out");
                return;
            } else {
                isRequestingFareUpdate = false;
            }

            // Fares are split only while the trip is in state 7 or 9; in other states the flag has
            // still been used up.
            if (XConfiguration.getInstance().getState().getCurrentState() != 7 && XConfiguration.getInstance().getState().getCurrentState() != 9) {
                Log.w(TAG, "Not processing trip info, wrong state (not 'client in' and not 'client delivered'");
                return;
            }

            // A reading whose taximeter status is 3 is not used; the split and the current receipt
            // stay as they were.
            if (response.getTaximeterStatus() == 3) {
                Log.w(TAG, "Taximeter state switched to FREI. Do not process this receipt.");
                return;
            }

            // Fare, extras and tips come in raw units; each is divided by decimalCorrection before
            // they are added and rounded.
            double price = Utils.round(response.getFare() / XBTConfig.decimalCorrection + response.getExtras() / XBTConfig.decimalCorrection + response.getTips() / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);
            double correction = 0;

            // totalPrice is set even when no unpaid slots remain, so getCurrentPrice still shows
            // the meter total.
            totalPrice = price;

            // With no unpaid slots there is nothing to divide, and this guard also avoids dividing
            // by zero.
            if (totalSlots > 0) {
                // Only the unpaid part is split. Example with two decimal places: price 30.00,
                // payed 10.00, totalSlots 3 gives priceSlot = round(20.00 / 3) = 6.67.
                double priceSlot = Utils.round((price - payed) / totalSlots, XBTConfig.decimalPlaces);
                Log.d(TAG, "price per slot = " + priceSlot);
                // Rounding the slot price can make the parts not add up to the total. With the
                // numbers above, 3 × 6.67 + 10.00 = 30.01, so correction = 0.01.
                if ((totalSlots * priceSlot + payed) != price) {
                    correction = Utils.round((totalSlots * priceSlot + payed) - price, XBTConfig.decimalPlaces);
                    Log.d(TAG, "correction = " + correction);
                }

                // Lock the map so a payment cannot change a passenger's paid flag while prices are
                // being set.
                synchronized (sharedPassengers) {
                    for (Object key : sharedPassengers.keySet()) {
                        RSPassenger passenger = sharedPassengers.get(key);
                        // Paid passengers keep the price they paid; only unpaid ones are priced
                        // again from priceSlot times their Slots.
                        if (!passenger.isPayed) {
                            passenger.price = priceSlot * passenger.Slots;
                            // The correction is taken from the first unpaid passenger the loop
                            // reaches and then set to zero. With the example, a passenger with 2
                            // slots gets 13.34 − 0.01 = 13.33, and the others pay the full slot
                            // price.
                            if (correction != 0) {
                                passenger.price = passenger.price - correction;
                                correction = 0;
                            }
                            passenger.price = Utils.round(passenger.price, XBTConfig.decimalPlaces);
                            passenger.isStorhofahrt = response.isStornofahrt();
                        }
                    }
                }
            } else {
                Log.w(TAG, "not updating slots, totalSlots = " + totalSlots);
            }

            Log.w(TAG, "Overwriting current receipt (trip info)...");
            // The receipt inside the trip-info reading replaces the cached one, and the listener
            // is asked to redraw the passenger list.
            currentPaycheck = response.getPaycheck();
            broadcastRefresh();
        }

        @Override
        public void fullReceipt(Paycheck p)
        {
            Log.i(TAG, "full receipt received!");
            // For TAX85 the counter-11 tariff breakdown is requested; the answer comes back
            // through tci.taximeterParameter, which works on currentPaycheck as set at the end of
            // this method.
            if (XBTConfig.TAX_TYPE.equals("TAX85")) {
                TaximeterParser.setTaxCountersInterface(tci);
                TaximeterController.readTaximeterParameter((short) 11);
            }

            Log.w(TAG, "Setting shared passengers, multi payment flag and updating receipt cache...");
            if (sharedPassengers != null && !sharedPassengers.isEmpty()) {
                Log.w(TAG, "shared passengers structure is not empty");
            } else {
                Log.e(TAG, "shared passengers structure is empty or null!");
            }
            // The receipt gets a reference to the live passenger map, not a copy, so later
            // payments show up in it.
            p.sharedPassengers = sharedPassengers;
            p.PAYMENT = 111;
            // TOTAL_PRICE is computed the same way as the trip-info price: each raw amount divided
            // by decimalCorrection, then added and rounded.
            p.TOTAL_PRICE = Utils.round(p.FARE / XBTConfig.decimalCorrection + p.EXTRA / XBTConfig.decimalCorrection + p.TIPS / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);

            SimpleOrder o = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
            p.DRIVER_NAME = XBTConfig.driverShiftInfo.driverName;
            p.CAR_NUM = XBTConfig.driverShiftInfo.car;
            p.CAR_REG_PREFIX = XConfiguration.getInstance().getState().getCarNumberPrefix() != null ? XConfiguration.getInstance().getState().getCarNumberPrefix() : "";
            p.ADDR_FROM = o != null && o.from != null ? o.from : "";
            p.ADDR_TO = o != null && o.to != null ? o.to : "";
            p.ORDER_ID = o != null ? o.orderId : 0;
            p.SHARED_ORDER_ID = o != null ? o.sharedOrderId : 0;

            TaximeterInfo tinfo = ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo;
            p.LAT_GET_ORDER = tinfo != null ? tinfo.latGetOrder : 0.0;
            p.LON_GET_ORDER = tinfo != null ? tinfo.lonGetOrder : 0.0;
            p.LAT_TAX_ON = tinfo != null ? tinfo.latTaxOn : 0.0;
            p.LON_TAX_ON = tinfo != null ? tinfo.lonTaxOn : 0.0;

            Location location = NavigationService.getCurrentLocation();
            p.LAT_END_OF_ORDER = location != null ? location.getLatitude() : 0.0;
            p.LON_END_OF_ORDER = location != null ? location.getLongitude() : 0.0;
            p.RUNTIME = true;

            // With waypoint permission, an order with no destination takes its last checked
            // waypoint as ADDR_TO, and the waypoints are copied into the receipt.
            if (CompanyInfo.getCompany().hasPermissionWaypoints()) {
                if (o != null && TextUtils.isEmpty(o.to))
                {
                    Waypoint w = o.extractLastCheckedWaypoint();
                    p.ADDR_TO = w != null ? w.toString() : "";
                }
                
                p.listWaypoints = o != null ? o.waypoints : null;
            }

            p.CLIENT_NAME = o != null ? o.clientName : "";

            Log.w(TAG, "Overwriting current receipt (full receipt)...");
            // The cached receipt becomes the full one before listeners get it, so
            // getCurrentReceipt returns it from inside the receipt callback.
            currentPaycheck = p;
            broadcastReceipt(p);
        }

        @Override
        public void commandError(TaxCmdAnswer cmdCode)
        {
            Log.e(TAG, "command error");
        }
    };

    /**
     * Taximeter counter callbacks, registered by fullReceipt for TAX85 and removed by reset.
     */
    private static TaxCountersInterface tci = new TaxCountersInterface()
    {
        @Override
        public void taximeterStatus(byte taxMode, byte extMode)
        {
            Log.i(TAG, "Taximeter status response!");
            // Only mode 4 is handled; other modes are logged and ignored. Without a cached receipt
            // there is nothing to update.
            if (taxMode == 4) {
                Log.d(TAG, "Switching to [Tariff on]");
                if (currentPaycheck == null) return;

                // A receipt with no payment set that is not a storno trip gets payment code 777
                // before it is cached; a receipt that already has a payment code keeps it.
                if (currentPaycheck.PAYMENT == 0 && !currentPaycheck.isStornofahrt()){
                    currentPaycheck.PAYMENT = 777;
                }

                Log.w(TAG, "Updating receipt cache from taximeterStatus!");
                PaycheckContainer.update(currentPaycheck);

            }
        }

        @Override
        public void commandError(TaxCmdAnswer cmd)
        {

        }

        @Override
        public void taximeterParameter(ReadTaximeterParameterResponse ptr)
        {
            Log.i(TAG, "Taximeter parameter response!");
            if (isErrorResponse(ptr)) return;
            // 0x000b is 11, so only the answer for the counter requested in fullReceipt is used.
            if (ptr.getPinCode() != 0x000b) return;
            int value611 = ptr.getValue();
            Log.d(TAG, "counter 11 = " + value611);

            // A zero reading stores −1 as the last counter value, creating the settings object if
            // needed, and computes no breakdown.
            if (value611 == 0) {
                Log.e(TAG, "Counter #11 value is 0. Probably old firmware. Exitting...");
                if (XBTConfig.tripRuntimeSettings == null)
                    XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
                XBTConfig.tripRuntimeSettings.lastValue_Counter_11 = -1;
                return;
            } else {
                // −1 stored before means there is no earlier counter reading to take a difference
                // from, so the breakdown is skipped.
                if (XBTConfig.tripRuntimeSettings != null
                        && XBTConfig.tripRuntimeSettings.lastValue_Counter_11 == -1) {
                    Log.e(TAG, "No counter #11 record found!");
                    return;
                }
            }

            // Stays −1 when there are no runtime settings, and the difference below then uses −1
            // as the base.
            int lastRecord611 = -1;
            if (XBTConfig.tripRuntimeSettings != null)
                lastRecord611 = XBTConfig.tripRuntimeSettings.lastValue_Counter_11;
            else
                Log.e(TAG, "tripRuntimeSettings = null");

            Log.d(TAG, "Last recorded counter #11 = " + lastRecord611);

            TariffDataJson tdp = null;
            // A tariff is looked up only when TARIFF_LIST is exactly one character long and equals
            // a shift tariff's BUSINES_NAME; otherwise tdp stays null and the rates are left
            // unset.
            if (currentPaycheck.TARIFF_LIST != null && currentPaycheck.TARIFF_LIST.length() == 1) {
                for (int i = 0; i < XBTConfig.driverShiftInfo.tariffs.size(); i++) {
                    if (XBTConfig.driverShiftInfo.tariffs.get(i).BUSINES_NAME.equals(currentPaycheck.TARIFF_LIST)) {
                        tdp = XBTConfig.driverShiftInfo.tariffs.get(i);
                        break;
                    }
                }
            }

            if (tdp == null) {
                Log.w(TAG, "No tariff data");
            }

            // The time part of the fare is how much counter 11 went up during the trip. Example:
            // reading 1500, last recorded 1200 gives timeFare 300.
            int timeFare = value611 - lastRecord611;
            Log.d(TAG, "counter 11 increment = " + timeFare);

            FareTariffDetails tariffDetails = new FareTariffDetails();
            if (tdp != null) {
                tariffDetails.ID = tdp.BUSINES_NAME;
                tariffDetails.HAS_TARIFF_DETAILS = true;
            }
            else  {
                tariffDetails.HAS_TARIFF_DETAILS = false;
            }
            tariffDetails.TIME_FARE.PRICE = Utils.round(timeFare / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);
            Log.d(TAG, "calculated time price = " + tariffDetails.TIME_FARE.PRICE);

            // Minutes come from the time price divided by the per-minute rate; this is skipped
            // when the rate is 0 so there is no division by zero.
            if (tdp != null && tdp.MIN_PRICE != 0) {
                tariffDetails.TIME_FARE.MIN = (tariffDetails.TIME_FARE.PRICE / tdp.MIN_PRICE);
                Log.d(TAG, "calculated minutes = " + tariffDetails.TIME_FARE.MIN);
                tariffDetails.TIME_FARE.RATE = tdp.MIN_PRICE;
            } else  {
                Log.w(TAG, "TariffData null or min_rate 0");
            }

            // The distance part is what is left after boarding and time. Example: FARE 2500,
            // BOARDING 400, timeFare 300 gives kmFare 1800 raw units.
            int kmFare = currentPaycheck.FARE - currentPaycheck.BOARDING - timeFare;
            Log.d(TAG, "price per km = " + kmFare);
            tariffDetails.DIST_FARE.PRICE = Utils.round(kmFare / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);
            Log.d(TAG, "calculated km price = " + tariffDetails.DIST_FARE.PRICE);

            if (tdp != null && tdp.KM_PRICE != 0) {
                // Kilometres are rounded to three decimal places, not to the currency precision
                // used for prices.
                tariffDetails.DIST_FARE.KM = Utils.round(tariffDetails.DIST_FARE.PRICE / tdp.KM_PRICE, 3);
                Log.d(TAG, "calculated km = " + tariffDetails.DIST_FARE.KM);
                tariffDetails.DIST_FARE.RATE = tdp.KM_PRICE;
            } else {
                Log.w(TAG, "TariffData null or km_rate 0");
            }

            currentPaycheck.tariffDetails = tariffDetails;
            Log.i(TAG, "TARIFF DETAILS CALCULATION RESULT = " + currentPaycheck.tariffDetails.toString());

            // The counter base is set back to −1 and saved, so this trip's reading is not used as
            // the base for the next one.
            if (XBTConfig.tripRuntimeSettings != null) {
                XBTConfig.tripRuntimeSettings.lastValue_Counter_11 = -1;
                Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
            }
        }
    };


    /**
     * Returns a new list of the passengers, so a caller can iterate it without holding the map
     * lock; returns null before initialize or after reset.
     */
    public synchronized static ArrayList<RSPassenger> getPassengers()
    {
        if (sharedPassengers != null)
            synchronized (sharedPassengers) {
                return (sharedPassengers != null ? new ArrayList<>(sharedPassengers.values()) : null);
            }
        else
            return null;
    }

    /**
     * Counts passengers not yet marked paid; returns 0 when the map is null.
     */
    public synchronized static int getActivePassengerCount()
    {
        Log.d(TAG, "getActivePassengerCount()");

        if (sharedPassengers == null) {
            Log.w(TAG, "shared passengers = null");
            return 0;
        }

        int result = 0;
        synchronized (sharedPassengers) {
            for (Object key : sharedPassengers.keySet()) {
                RSPassenger passenger = sharedPassengers.get(key);
                if (!passenger.isPayed) result++;
            }
        }

        Log.w(TAG, "shared passengers = " + result);

        return result;
    }

    /**
     * May be null before the first reading and after reset.
     */
    public static Paycheck getCurrentReceipt() {
        return currentPaycheck;
    }

    /**
     * Last total from a fare reading; reset sets it to 0.0.
     */
    public static double getCurrentPrice()
    {
        return totalPrice;
    }

    /**
     * Sum of paid passengers' prices, kept up to date by initialize and each payment method.
     */
    public static double getPayed()
    {
        return payed;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public static void setInterface(RideSharingManagerInterface x)
    {
        Log.d(TAG, "set interface");
        listener = x;
    }

    public static void removeInterface()
    {
        Log.d(TAG, "remove interface");
        listener = null;
    }

    /**
     * Each broadcast helper checks the listener for null and does nothing when none is set.
     */
    private static void broadcastRequestPassengers()
    {
        if (listener != null) {
            Log.d(TAG, "Broadcast request passengers");
            listener.requestPassengers();
        }
    }

    private static void broadcastRefresh()
    {
        if (listener != null) {
            Log.d(TAG, "Broadcast refresh passengers");
            listener.refreshPassengers();
        }
    }

    private static void broadcastReceipt(Paycheck p)
    {
        if (listener != null) {
            Log.d(TAG, "Broadcast receipt");
            listener.receipt(p);
        }
    }

    /**
     * reset runs first, so this always starts from an empty map with zero slots and payments, then
     * loads the given passengers and order and registers the taximeter callback.
     */
    public synchronized static void initialize(ArrayList<RSPassenger> rspassengers, RSOrder orderId)
    {
        Log.d(TAG, "reset before initialize [from initialize()]");
        // reset also clears and deletes the backup files, so a crash between here and the next
        // backup leaves no stale passenger file.
        reset();
        Log.d(TAG, "initialize()");

        if (sharedPassengers == null) sharedPassengers = new Hashtable<>();

        synchronized (sharedPassengers) {
            // A repeated SessionId keeps only the later passenger in the map, while the slot loop
            // below still counts every list entry.
            for (RSPassenger passenger : rspassengers)
                sharedPassengers.put(passenger.SessionId, passenger);

            sharedOrder = orderId;
            // Every passenger's slots are added and paid passengers' slots are taken away again.
            // Example: A unpaid with 2 slots and B paid 5.00 with 1 slot give totalSlots 2 and
            // payed 5.00.
            for (RSPassenger passenger : rspassengers) {
                totalSlots += passenger.Slots;
                if (passenger.isPayed) {
                    payed += passenger.price;
                    totalSlots -= passenger.Slots;
                }
            }
        }

        Log.d(TAG, "passengers count = " + sharedPassengers.size());
        Log.d(TAG, "total slots = " + totalSlots);

        // Only TAX85 and SOFT register a callback; any other TAX_TYPE gets no fare updates.
        if (XBTConfig.TAX_TYPE.equals("TAX85"))
            TaximeterParser.setRideShareInterface(rsi);
        else
        if (XBTConfig.TAX_TYPE.equals("SOFT"))
            SoftTaximeter.setRideShareInterface(rsi_soft);
    }

    /**
     * Keeps the files in step with memory: the passenger list and the order are each written when
     * present and their file is deleted when null.
     */
    public synchronized static void backupPassengers()
    {
        if (sharedPassengers != null) {
            Log.d(TAG, "backup passengers");
            synchronized (sharedPassengers) {
                belmeria.utils.Serializer.save(new ArrayList<>(sharedPassengers.values()), "rspassengers.xmain");
            }
        } else {
            Log.w(TAG, "sharedPassengers = null, clearing serialized file");
            belmeria.utils.Serializer.deleteFile("rspassengers.xmain");
        }

        if (sharedOrder != null) {
            Log.d(TAG, "backup order");
            belmeria.utils.Serializer.save(sharedOrder, "rsorder.xmain");
        } else {
            Log.w(TAG, "sharedOrder  = null, clearing serialized file");
            belmeria.utils.Serializer.deleteFile("rsorder.xmain");
        }
    }

    /**
     * Not synchronized as a whole; it relies on the map lock for the comparison and on
     * initialize's own lock for the first load.
     */
    public static void verifyPassengers(ArrayList<RSPassenger> rspassengers, RSOrder orderId)
    {
        Log.d(TAG, "verify passengers");

        // no passengers known yet, initialize from the given list
        if (sharedPassengers == null) {
            Log.w(TAG, "no passengers are present, make initialize");
            initialize(rspassengers, orderId);
            return;
        }

        // passengers are already known: kick the ones not in the current list
        synchronized (sharedPassengers) {
            // For each passenger in the given list whose SessionId is not already in the map, a
            // kick request is sent to ClickTaxi; passengers already known, and passengers known
            // but missing from the list, get no request.
            for (RSPassenger passenger : rspassengers) {
                if (!sharedPassengers.containsKey(passenger.SessionId)) {
                    Log.w(TAG, "filter passenger " + passenger.Telephone);
                    RideSharedPassengerKickRequest request = new RideSharedPassengerKickRequest();
                    // The shared order id is read from the current taxi state's order, so that
                    // order must be set here.
                    request.OrderSharedId = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder.sharedOrderId;
                    request.SessionId = passenger.SessionId;

                    ClickTaxiCommandHandler.sendCommand(request);
                }
            }
        }
    }

    /**
     * Only detaches the ride-share callback; passengers, totals and the receipt stay in memory.
     */
    public static void shutdown()
    {
        Log.d(TAG, "shutdown()");
        if (XBTConfig.TAX_TYPE.equals("TAX85"))
            TaximeterParser.removeRideShareInterface();
        else if (XBTConfig.TAX_TYPE.equals("SOFT"))
            SoftTaximeter.removeRideShareInterface();
    }

    /**
     * Turning the trip on only takes effect for an order whose sharedOrderId is nonzero; otherwise
     * the flag is forced to false.
     */
    public static void setActiveTrip(boolean x)
    {
        Log.d(TAG, String.format("setActiveTrip(%b)", x));
        SimpleOrder o = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
        if (o == null || o.sharedOrderId == 0) {
            Log.w(TAG, "SO is null or not RS-order!");
            isActiveTrip = false;
            return;
        }

        isActiveTrip = x;
    }

    /**
     * Called again and again from outside. It checks a chain of conditions, then asks for one fare
     * reading from the configured taximeter.
     */
    public static void requestFareUpdate()
    {
        if (!((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder())
            return;

        // In states 5, 6 and 10 the listener is asked to reload the passenger list, even when no
        // trip is active.
        if (XConfiguration.getInstance().getState().getCurrentState() == 5 || XConfiguration.getInstance().getState().getCurrentState() == 6 || XConfiguration.getInstance().getState().getCurrentState() == 10)
            broadcastRequestPassengers();

        // Stops here unless setActiveTrip turned the trip on.
        if (!isActiveTrip)
            return;

        // The flag follows the order state, so once the order is not active this call finishes and
        // later calls stop at the check above.
        isActiveTrip = ((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder();

        if (XConfiguration.getInstance().getState().getCurrentState() != 7 && XConfiguration.getInstance().getState().getCurrentState() != 9)
            return;

        // If the last receipt already has status 3, no more readings are requested.
        if (currentPaycheck != null && currentPaycheck.getTaximeterStatus() == 3) {
            return;
        }

        Log.d(TAG, "READ TRIP INFO [from requestFareUpdate()]");
        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            // The flag is set before the read so the asynchronous tripInfo callback accepts the
            // answer.
            isRequestingFareUpdate = true;
            TaximeterController.readTripInfo();
        } else
        if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            isRequestingFareUpdate = true;
            // The soft taximeter's receipt is handled at once in this same call, so the flag set
            // just above is cleared before this method returns.
            updateTripInfoFromSTAX(SoftTaximeter.getPaycheck());
        }
    }

    /**
     * Clears all trip state, detaches the taximeter callbacks, tells the listener to refresh, and
     * deletes the backup files.
     */
    public synchronized static void reset()
    {
        Log.d(TAG, "reset()");

        isActiveTrip = false;

        totalPrice = 0.0;
        payed = 0.0;
        totalSlots = 0;

        currentPaycheck = null;

        // The lock is taken on the old map object, and its reference is cleared inside that lock.
        if (sharedPassengers != null)
            synchronized (sharedPassengers) {
                sharedPassengers = null;
            }

        sharedOrder = null;

        // For TAX85 both the counter and the ride-share callbacks are removed; for SOFT only the
        // ride-share callback.
        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            TaximeterParser.removeTaxCountersInterface();
            TaximeterParser.removeRideShareInterface();
        } else
        if (XBTConfig.TAX_TYPE.equals("SOFT"))
            SoftTaximeter.removeRideShareInterface();

        broadcastRefresh();

        // With the map and order now null, this deletes both backup files and writes nothing.
        backupPassengers();
    }

    /**
     * Works like rsi.tripInfo but takes a Paycheck from the soft taximeter, reads its fields
     * directly and has no taximeter-status check.
     */
    private static void updateTripInfoFromSTAX(Paycheck response)
    {
        Log.i(TAG, "updateTripInfoFromSTAX()");

        if (!isRequestingFareUpdate) {
            Log.w(TAG, "Not requested fare update. Filtering out");
            return;
        } else {
            isRequestingFareUpdate = false;
        }

        if (XConfiguration.getInstance().getState().getCurrentState() != 7 && XConfiguration.getInstance().getState().getCurrentState() != 9) {
            Log.w(TAG, "Not processing trip info, wrong state (not 'client in' and not 'client delivered'");
            return;
        }

        // Example with two decimal places: raw FARE, EXTRA and TIPS each divided by
        // decimalCorrection, then added and rounded, give the price that is split among the unpaid
        // slots.
        double price = Utils.round(response.FARE / XBTConfig.decimalCorrection + response.EXTRA / XBTConfig.decimalCorrection + response.TIPS / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);
        double correction = 0;

        totalPrice = price;

        if (totalSlots > 0) {
            double priceSlot = Utils.round((price - payed) / totalSlots, XBTConfig.decimalPlaces);
            Log.d(TAG, "price per slot = " + priceSlot);
            if ((totalSlots * priceSlot + payed) != price) {
                correction = Utils.round((totalSlots * priceSlot + payed) - price, XBTConfig.decimalPlaces);
                Log.d(TAG, "correction = " + correction);
            }

            synchronized (sharedPassengers) {
                for (Object key : sharedPassengers.keySet()) {
                    RSPassenger passenger = sharedPassengers.get(key);
                    if (!passenger.isPayed) {
                        passenger.price = priceSlot * passenger.Slots;
                        if (correction != 0) {
                            passenger.price = passenger.price - correction;
                            correction = 0;
                        }
                        passenger.price = Utils.round(passenger.price, XBTConfig.decimalPlaces);
                        passenger.isStorhofahrt = response.isStornofahrt();
                    }
                }
            }
        } else {
            Log.w(TAG, "not updating slots, totalSlots = " + totalSlots);
        }

        Log.w(TAG, "Overwriting current receipt (trip info)...");
        // The soft taximeter's receipt object is cached as the current receipt.
        currentPaycheck = response;
        broadcastRefresh();
    }

    /**
     * Logs the error message of a failed taximeter answer and tells the caller to drop it.
     */
    private static boolean isErrorResponse(HaleResponse response)
    {
        if (response.isErrorResponse()) {
            Log.e(TAG, response.getErrorMessage());
            return true;
        }
        return false;
    }

    /**
     * Marks one passenger as paid by client card without going online, updates the totals and the
     * cached receipt, saves the list and tells ClickTaxi. The map entry is found by sessionId, and
     * the passenger argument gives the log text, the card number and the ClickTaxi message.
     */
    public synchronized static void makeOfflineClientCardPayment(long sessionId, RSPassenger passenger)
    {
        Log.i(TAG, String.format("make virtual payment for client = %s with product = %s", passenger.Telephone, passenger.ClientCard));
        Log.w(TAG, "MAKE OFFLINE AUTO CLIENT PAYMENT");
        ClientCardPaymentInfo ccpi = new ClientCardPaymentInfo();
        ccpi.NUMBER = passenger.ClientCard;
        ccpi.OWNER = "owner";

        // The paid flag, payment type, slot total and paid total change together under the map
        // lock, so a fare split running at the same time sees either all of them or none.
        synchronized (sharedPassengers) {
            sharedPassengers.get(sessionId).isPayed = true;
            sharedPassengers.get(sessionId).PaymentType = 4;
            sharedPassengers.get(sessionId).paymentInfo = ccpi;
            // Example: a passenger with 2 slots priced at 13.33, totalSlots 3 and payed 10.00
            // becomes totalSlots 1 and payed 23.33, so the next split divides only the rest of the
            // fare.
            totalSlots -= sharedPassengers.get(sessionId).Slots;
            payed += sharedPassengers.get(sessionId).price;

            Log.w(TAG, "Setting shared passengers and updating receipt cache...");
            currentPaycheck.sharedPassengers = sharedPassengers;
            PaycheckContainer.update(currentPaycheck);
        }
        backupPassengers();
        broadcastRefresh();
        // Sent after the backup and refresh, using the price the passenger had when paid.
        notifyEndOfTripClickTaxi(passenger);
    }

    /**
     * Records a payment for one passenger by type. Cases 1, 3, 2 and 4 (cash, client card, LPB,
     * Alfa-Bank, as their log messages say) all mark the passenger paid, move their slots and
     * price into the totals, update the cached receipt and notify ClickTaxi.
     */
    public synchronized static void makePostPayment(int paymentType, Long sessionId,
                                                    String clientCardNumber, LpbPayment lpbPayment, AlfaBankPayment alfaBankPayment)
    {
        Log.i(TAG, String.format("make post payment for client session = %s, payment = %s", sessionId, ClickTaxiPaymentType.getStringValue(paymentType)));
        // The stored PaymentType is not the same number as the case value: 1 stays 1, 3 becomes 4,
        // 2 becomes 7 and 4 becomes 8.
        switch(paymentType) {
            case 1:
                Log.d(TAG, "post payment - cash");
                synchronized (sharedPassengers) {
                    sharedPassengers.get(sessionId).isPayed = true;
                    sharedPassengers.get(sessionId).PaymentType = 1;
                    totalSlots -= sharedPassengers.get(sessionId).Slots;
                    payed += sharedPassengers.get(sessionId).price;

                    Log.w(TAG, "Setting shared passengers and updating receipt cache...");
                    currentPaycheck.sharedPassengers = sharedPassengers;
                    PaycheckContainer.update(currentPaycheck);
               }
                broadcastRefresh();
                // The passenger is read again from the map after the lock is released, to send its
                // final price and payment type.
                notifyEndOfTripClickTaxi(sharedPassengers.get(sessionId));
                break;

            case 3:
                Log.d(TAG, "post payment - client card");
                ClientCardPaymentInfo ccpi = new ClientCardPaymentInfo();
                ccpi.NUMBER = clientCardNumber;
                ccpi.OWNER = "owner";

                synchronized (sharedPassengers) {
                    sharedPassengers.get(sessionId).isPayed = true;
                    // A client-card post payment also stores the card number on the passenger,
                    // which the offline client-card method does not.
                    sharedPassengers.get(sessionId).PaymentType = 4;
                    sharedPassengers.get(sessionId).ClientCard = clientCardNumber;
                    sharedPassengers.get(sessionId).paymentInfo = ccpi;
                    totalSlots -= sharedPassengers.get(sessionId).Slots;
                    payed += sharedPassengers.get(sessionId).price;

                    Log.w(TAG, "Setting shared passengers and updating receipt cache...");
                    currentPaycheck.sharedPassengers = sharedPassengers;
                    PaycheckContainer.update(currentPaycheck);
                }
                broadcastRefresh();
                notifyEndOfTripClickTaxi(sharedPassengers.get(sessionId));
                break;

            case 2:
                Log.d(TAG, "post payment - lpb");
                LpbPaymentInfo lpbpi = new LpbPaymentInfo();
                lpbpi.CardName = lpbPayment.CardName;
                lpbpi.CardNumber = lpbPayment.CardNumber;

                synchronized (sharedPassengers) {
                    sharedPassengers.get(sessionId).isPayed = true;
                    // The LPB card name and number are copied into the payment info that is stored
                    // on the passenger.
                    sharedPassengers.get(sessionId).PaymentType = 7;
                    sharedPassengers.get(sessionId).paymentInfo = lpbpi;
                    totalSlots -= sharedPassengers.get(sessionId).Slots;
                    payed += sharedPassengers.get(sessionId).price;

                    Log.w(TAG, "Setting shared passengers and updating receipt cache...");
                    currentPaycheck.sharedPassengers = sharedPassengers;
                    PaycheckContainer.update(currentPaycheck);
                }
                broadcastRefresh();
                notifyEndOfTripClickTaxi(sharedPassengers.get(sessionId));
                break;

            case 4:
                Log.d(TAG, "post payment - alfabank");
                AlfaBankPaymentInfo alfapi = new AlfaBankPaymentInfo();
                alfapi.CardName = alfaBankPayment.cardholderName;
                alfapi.CardNumber = alfaBankPayment.Pan;

                synchronized (sharedPassengers) {
                    sharedPassengers.get(sessionId).isPayed = true;
                    // The Alfa-Bank cardholder name and PAN are copied into the payment info for
                    // the passenger.
                    sharedPassengers.get(sessionId).PaymentType = 8;
                    sharedPassengers.get(sessionId).paymentInfo = alfapi;
                    totalSlots -= sharedPassengers.get(sessionId).Slots;
                    payed += sharedPassengers.get(sessionId).price;

                    Log.w(TAG, "Setting shared passengers and updating receipt cache...");
                    currentPaycheck.sharedPassengers = sharedPassengers;
                    PaycheckContainer.update(currentPaycheck);
                }
                broadcastRefresh();
                notifyEndOfTripClickTaxi(sharedPassengers.get(sessionId));
                break;

            // An unknown type changes no passenger, but the backup and refresh below still run.
            default:
                Log.e(TAG, "Unknown payment type");
                break;
        }

        // Runs for every case: saves the passenger file and tells the listener to refresh.
        backupPassengers();
        broadcastRefresh();
    }

    /**
     * Closes the trip. For SOFT the full receipt is built here from the soft taximeter; for TAX85
     * it relies on the receipt fullReceipt already cached. Either way the receipt is cached and
     * sent, and the listener is removed.
     */
    public static void endOfTrip()
    {
        Log.i(TAG, "END OF TRIP");
        // Builds the same receipt fields as rsi.fullReceipt, from the soft taximeter's Paycheck,
        // apart from the counter-11 breakdown.
        if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            Paycheck p = SoftTaximeter.getPaycheck();

            Log.w(TAG, "Setting shared passengers, multi payment flag and updating receipt cache...");
            if (sharedPassengers != null && !sharedPassengers.isEmpty()) {
                Log.w(TAG, "shared passengers structure is not empty");
            } else {
                Log.e(TAG, "shared passengers structure is empty or null!");
            }
            p.sharedPassengers = sharedPassengers;
            p.PAYMENT = 111;
            p.TOTAL_PRICE = Utils.round(p.FARE / XBTConfig.decimalCorrection + p.EXTRA / XBTConfig.decimalCorrection + p.TIPS / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces);

            SimpleOrder o = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
            p.DRIVER_NAME = XBTConfig.driverShiftInfo.driverName;
            p.CAR_NUM = XBTConfig.driverShiftInfo.car;
            p.CAR_REG_PREFIX = XConfiguration.getInstance().getState().getCarNumberPrefix() != null ? XConfiguration.getInstance().getState().getCarNumberPrefix() : "";
            p.ADDR_FROM = o != null && o.from != null ? o.from : "";
            p.ADDR_TO = o != null && o.to != null ? o.to : "";
            p.ORDER_ID = o != null ? o.orderId : 0;
            p.SHARED_ORDER_ID = o != null ? o.sharedOrderId : 0;

            TaximeterInfo tinfo = ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo;
            p.LAT_GET_ORDER = tinfo != null ? tinfo.latGetOrder : 0.0;
            p.LON_GET_ORDER = tinfo != null ? tinfo.lonGetOrder : 0.0;
            p.LAT_TAX_ON = tinfo != null ? tinfo.latTaxOn : 0.0;
            p.LON_TAX_ON = tinfo != null ? tinfo.lonTaxOn : 0.0;

            Location location = NavigationService.getCurrentLocation();
            p.LAT_END_OF_ORDER = location != null ? location.getLatitude() : 0.0;
            p.LON_END_OF_ORDER = location != null ? location.getLongitude() : 0.0;
            p.RUNTIME = true;

            if (CompanyInfo.getCompany().hasPermissionWaypoints()) {
                if (o != null && TextUtils.isEmpty(o.to))
                {
                    Waypoint w = o.extractLastCheckedWaypoint();
                    p.ADDR_TO = w != null ? w.toString() : "";
                }
                
                p.listWaypoints = o != null ? o.waypoints : null;
            }

            p.CLIENT_NAME = o != null ? o.clientName : "";

            Log.w(TAG, "Overwriting current receipt (full receipt)...");
            currentPaycheck = p;
            broadcastReceipt(p);
            // The soft taximeter is finished and cleared only after its receipt has been copied
            // into currentPaycheck and broadcast.
            SoftTaximeter.finishTrip();
            SoftTaximeter.clearTaximeter();
        }

        // For TAX85 this caches the receipt from fullReceipt; nothing here sets currentPaycheck
        // for that type.
        PaycheckContainer.update(currentPaycheck);
        sendPaycheck();
        removeInterface();
        Log.i(TAG, "FINISH END OF TRIP");
    }

    /**
     * Sends one passenger's end-of-trip message to ClickTaxi, with their price and payment type,
     * under the current order's ids.
     */
    private static void notifyEndOfTripClickTaxi(RSPassenger passenger)
    {
        SimpleOrder so = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
        // Orders with no ClickTaxi brand id (0) get no message.
        if (so == null || so.clickTaxiBrandId == 0) {
            return;
        }

        Log.i(TAG, "End of trip ClickTaxi");
        // With an empty server IP or port 0 the message is not sent and only an error is logged.
        if (TextUtils.isEmpty(XBTConfig.CLICKTAXI_SERVER_IP) || XBTConfig.CLICKTAXI_SERVER_PORT == 0) {
            Log.e(TAG, "ClickTaxi connection not configured!");
            return;
        }

        EndOfTripRequest etr = new EndOfTripRequest();
        etr.OrderId = so.orderId;
        etr.BrandId = so.clickTaxiBrandId;
        // The price is the passenger's own share, not the trip total.
        etr.Price = passenger.price;
        etr.Currency = Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY);
        etr.From = so.from;
        etr.To = so.to;
        etr.PaymentType = passenger.PaymentType;
        etr.SessionId = passenger.SessionId;
        etr.SharedOrderId = so.sharedOrderId;

        ClickTaxiCommandHandler.sendCommand(etr);
    }

    /**
     * Sends the cached receipt to the card server on its own thread, then hands it to the XTAXI
     * integration unless the CQ has already accepted it.
     */
    private static void sendPaycheck()
    {
        Log.i(TAG, "sendPaycheck()");

        if (sharedPassengers != null && !sharedPassengers.isEmpty()) {
            Log.w(TAG, "shared passengers structure is not empty");
        } else {
            Log.e(TAG, "shared passengers structure is empty or null!");
        }

        // The connection is fetched on the calling thread; the sender thread only calls sendData
        // on it.
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        // Runs the network send on a separate thread. That thread sends the receipt taken here,
        // so a later reset() does not change what gets sent.
        final Paycheck paycheckToSend = currentPaycheck;
        Thread t = new Thread("Sender")
        {
            @Override
            public void run()
            {
                lcardServerConnection.sendData(TcpCommandHandler.makePAYCHECK(paycheckToSend, false));
            }
        };
        t.start();

        // The acceptedByCQ check and the integration hand-off run on the calling thread and do not
        // wait for the sender thread.
        if (!currentPaycheck.acceptedByCQ) {
            Log.w(TAG, "Paycheck is not accepted by CQ. Sending to XTAXI...");
            XBT_Integration.paycheckAvailable(currentPaycheck);
        } else
            Log.w(TAG, "Paycheck is already accepted by CQ. No send is required.");
    }
}
