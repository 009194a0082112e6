package belmeria.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Locale;

import dalrotro.xtaxi.R;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.network.structures.Waypoint;
import lorbetro.ui.TariffVerificationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt.XbtService;

import belmeria.cityguide.CityGuideIntegrator;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.ui.MapDownloaderActivity;
import belmeria.utils.OrderDataCheck;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.TaximeterInfo;
import belmeria.utils.Utils;
import belmeria.utils.XLogger;

/**
 * Main activity class of xTaxi+
 */
public class XXXTaxiActivity extends XbtBaseActivity
        implements View.OnClickListener, XBT_Interface, SoftTaximeterInterface,
        NavigationView.OnNavigationItemSelectedListener {

    // activity request codes
    private static final int REQUEST_SHUTDOWN_CODE = 666;
    private static final int REQUEST_CLOSE_CODE = 51;
    private static final int CODE_KICK_PASSENGER = 8;
    private static final int CODE_RS_PASSENGERS = 7;
    private static final int CODE_RS_CT_PAYMENT = 9; // clicktaxi rideshare
    private static final int CODE_CONFIGURATION_CHANGED = 777; // preferences screen layout|theme changed
    private static final int GEOCODER_CCS = 802;
    private static final int CITYGUIDE = 803;
    private static final int REQUEST_ENABLE_BT = 30;
    private static final int REQUEST_ADDITIONAL_INFO = 5;
    private static final int AUTO_CARD_PROCESS = 6;
    private static final int REQUEST_COMPANY_LIST = 10; // district list code


    private CountDownTimer arrivalCountdownTimer;

    /**
     * Cancel and clear the timer so a later start does not find a stale one. The label is hidden
     * even when no timer ran.
     */
    private void stopArrivalCountDown() {
        if(arrivalCountdownTimer != null) {
            arrivalCountdownTimer.cancel();
            arrivalCountdownTimer = null;
        }
        findViewById(R.id.txt_arrival_countdown).setVisibility(View.GONE);
    }

    private OrderDataCheck orderDataCheck;

    /**
     * Returns true when the driver may proceed with the current order. Only a missing GPS fix or
     * being more than 1000 m from the pickup returns false.
     */
    private boolean checkOrderDistance() {
        // skip if not permitted by server side
        if(!CompanyInfo.getCompany().hasPermissionCheckOrderDistance()) {
            return true;
        }

        // no order no problems
        SimpleOrder currentOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
        if(currentOrder == null) {
            return true;
        }

        Location locNow = NavigationService.getCurrentLocation();
        // With no GPS fix the driver is blocked (false), while the other missing-data cases allow
        // proceeding.
        if(locNow == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.message_text_gps_is_down), Toast.LENGTH_SHORT).show();
            XLogger.getInstance().e("XTAXI", "current location is null", true);
            return false;
        }

        // if order do not have "from" coordinates, skip last location checking
        if(currentOrder.fromLat == 0 && currentOrder.fromLon == 0) {
            return true;
        }

        // all conditions passed
        // perform last location checking
        long distance = Utils.calculateDistance(locNow.getLatitude(), locNow.getLongitude(),
                currentOrder.fromLat, currentOrder.fromLon);

        XLogger.getInstance().d("XTAXI",
                String.format(java.util.Locale.getDefault(), "Checked order distance = %d m", distance), true);

        // one kilometer is max allowed (1000m)
        // user tries proceed while driving is away from client
        if(distance > 1000) {

            Toast.makeText(getApplicationContext(),
                    getString(R.string.message_text_not_reached_destination, distance, 1000L),
                    Toast.LENGTH_LONG).show();
            XLogger.getInstance().e("XTAXI", "not reached destination", true);
            return false;
        }

        return true;
    }

    private Handler btServiceHandler;
    private boolean isRequestingBluetooth;

    private RideSharingOrderLayout tabRso;
    private TextView tabSelectorRso;

    private int mCurrentScreenOrientation;
    private int mCurrentTheme;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    isRequestingBluetooth = false;

                    XLogger.getInstance().i("XTAXI", "REQUEST_ENABLE_BT result = OK");

                    // The interface is registered before the service starts so its first callbacks
                    // reach this activity. The handler is attached after the service starts.
                    XBT_Integration.setInterface(this);
                    startXBTService();
                    XbtService.setHandler(btServiceHandler);
                }
                else {
                    XLogger.getInstance().w("XTAXI", "REQUEST_ENABLE_BT result = NOK");

                    Log.d("XTAXI", "BlueTooth is turned off!");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msg_txt_bluetooth_off), Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the app cannot work, so a refusal exits.
                    shutDownCleanExit();
                }
                break;

            case REQUEST_SHUTDOWN_CODE:

                if (resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "SHUTDOWN CONFIRMED. EXIT.", true);
                    shutDownCleanExit();
                }
                break;

            case REQUEST_CLOSE_CODE:

                if (resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "DRIVER FINISHED SHIFT. EXIT.", true);
                    shutDownCleanExit();
                }
                break;

            case CODE_KICK_PASSENGER:
                XLogger.getInstance().d("XTAXI", "KICK PASSENGER - activity result, request passengers refresh", true);
                // Passengers are refreshed whatever the result code is.
                requestRideSharedPassengers();
                break;

            case CODE_RS_PASSENGERS:
                if(resultCode == Activity.RESULT_OK) {

                    XLogger.getInstance().d("XTAXI", "CT RS-ORDER PASSENGERS RECEIVED - activity result", true);

                    RSOrder rsOrder = (RSOrder) data.getSerializableExtra("$rsorder");
                    ArrayList passengers = (ArrayList) data.getSerializableExtra("$passengers");

                    // initialize ride sharing managers
                    RideSharingManager.initialize(passengers, rsOrder);

                    // assign from manager to ui
                    tabRso.refresh();
                    // The tab is refreshed from the manager before its interface is set up and
                    // made visible.
                    tabRso.initializeRSInterface();

                    tabSelectorRso.setVisibility(View.VISIBLE);
                    tabRso.setVisibility(View.VISIBLE);
                }
                else {
                    XLogger.getInstance().w("XTAXI", "CT RS-ORDER PASSENGERS RECEIVED - activity result, not ok", true);
                    tabSelectorRso.setVisibility(View.GONE);
                    // Without passengers the ride-share tab is hidden and the status panel is
                    // shown instead.
                    rightPanelSetActive(R.id.layout_status);
                }
                break;

            case CODE_RS_CT_PAYMENT:
                XLogger.getInstance().w("XTAXI", "CODE_RS_CT_PAYMENT RESULT", true);
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "result ok, notifying rs-adapter", true);

                    Bundle extras = data.getExtras();

                    int paytype = extras.getInt("$paytype", 0);
                    LpbPayment lpb = (LpbPayment) extras.getSerializable("$paylpb");
                    AlfaBankPayment alfa = (AlfaBankPayment) extras.getSerializable("$payalfabank");
                    String clientCard = extras.getString("$clientcard", "");
                    // "$sessionid" is read with getLong, which gives 0 when the key is absent.
                    Long sessionId = extras.getLong("$sessionid");

                    tabRso.processPaymentResult(paytype, sessionId, clientCard, lpb, alfa);
                }
                else {
                    XLogger.getInstance().e("XTAXI", "result not ok", true);
                }
                break;

            case REQUEST_COMPANY_LIST:
                if(resultCode == Activity.RESULT_OK) {
                    String districtName = data.getStringExtra("district");
                    // Keeps only the text after the first space, so "12 Center" becomes "Center".
                    // With no space, indexOf gives -1, the offset becomes 0 and the whole name is
                    // kept.
                    districtName = districtName.substring(districtName.indexOf(" ") + 1);// delete district id prefix
                    int districtId = CompanyInfo.getCompany().getDistrictIdByName(districtName);
                    // -1 means the name did not match any district of the company.
                    if(districtId != -1) {
                        TaxiManagerService.reuqestReadyForDistrict(districtId);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_err_unknown_district),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case CODE_CONFIGURATION_CHANGED:
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "CONFIGURATION CHANGED CONFIRMED. EXIT.", true);
                    shutDownCleanExit();
                }
                else {
                    // On cancel the theme and orientation saved in these fields are put back,
                    // undoing changes made in preferences. On OK the app exits so the new layout
                    // or theme takes effect on the next start.
                    PrefsActivity.restoreTheme(getApplicationContext(), mCurrentTheme);
                    PrefsActivity.restoreScreenOrientation(getApplicationContext(), String.valueOf(mCurrentScreenOrientation));
                }
                break;

            case GEOCODER_CCS:

                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().w("XTAXI", "GEOCODER CCS RESULT", true);

                    Waypoint waypoint = (Waypoint) data.getExtras().getSerializable("$waypoint");
                    // Marked selected before being added so the order shows it as the chosen
                    // point.
                    waypoint.isSelected = true;

                    SimpleOrder simpleOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
                    if(simpleOrder != null) {
                        simpleOrder.addWaypoint(waypoint);
                    }
                    else {
                        XLogger.getInstance().e("XTAXI", "order = null, now way to add waypoint", true);
                    }

                    // Refreshes even when no order exists to add to.
                    refreshActiveOrder();
                }
                break;

            case CITYGUIDE:
                if(resultCode == Activity.RESULT_OK) {
                    // City guide routing is refused on API 26 and higher. The return only leaves
                    // this method, as nothing follows the switch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        XLogger.getInstance().e("XTAXI",
                                "CG is not supported by OS, API = " + Build.VERSION.SDK_INT, true);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.msg_err_feature_not_supported_by_os),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    CityGuideIntegrator.prepareRoutePoints(getBaseContext());
                }
                else {
                    XLogger.getInstance().w("XTAXI", "user canceled route creation", true);
                }
                break;

            case REQUEST_ADDITIONAL_INFO: //received additional info
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "ADD ORDER INFO RECEIVED", true);

                    if(!((StateTaxi)XConfiguration.getInstance().getState()).isActiveOrder()) {
                        XLogger.getInstance().w("XTAXI", "Do not process aoi, not active order");
                        return;
                    }

                    AdditionalOrderInfo additionalOrderInfo = (AdditionalOrderInfo) data.getSerializableExtra("$oderinfo");
                    Double fixedPriceFromAoi = data.getDoubleExtra("$fixprice", -1);

                    if (null != additionalOrderInfo)
                    {
                        // Server-provided waypoints replace the local ones only with waypoint
                        // permission. Clearing needWaypointRefresh keeps them from being reloaded
                        // over.
                        if(CompanyInfo.getCompany().hasPermissionWaypoints()){
                            ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.waypoints = additionalOrderInfo.WayPoints;
                            ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.needWaypointRefresh = false;
                        }
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.companyName = additionalOrderInfo.COMPANY_NAME;
                        ((StateTaxi) XConfiguration.getInstance().getState()).sOrder.clientName = additionalOrderInfo.CLIENT_NAME;
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.driverNotes = additionalOrderInfo.DRIVER_NOTES;

                        // Persisted so the enriched order survives a restart.
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");
                        refreshActiveOrder();
                    }
                    else {
                        XLogger.getInstance().e("XTAXI", "AdditionalOrderInfo == null");
                    }

                    // -1 is the default when "$fixprice" is absent, so it means no fixed price was
                    // sent. Only a real value reaches the taximeter.
                    if(fixedPriceFromAoi != null && fixedPriceFromAoi != -1) {
                        // setting auto fixed price
                        XLogger.getInstance().d("XTAXI",
                                String.format(java.util.Locale.getDefault(), "Set AOI fix price = %f", fixedPriceFromAoi), true);

                        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
                            // The hardware taximeter takes an integer price scaled by
                            // decimalCorrection, and the cast drops any remaining fraction. If
                            // decimalCorrection were 100, 12.5 would be written as 1250.
                            TaximeterController.writeFixedPrice((byte) 0, (int) (fixedPriceFromAoi * XBTConfig.decimalCorrection));
                        }
                        else if(XBTConfig.TAX_TYPE.equals("SOFT")) {
                            boolean stax_result = SoftTaximeter.setFixedPrice(fixedPriceFromAoi);
                            XLogger.getInstance().d("XTAXI", "S-TAX: " + stax_result, true);
                        }
                    }
                    else {
                        XLogger.getInstance().e("XTAXI", "No auto fix price defined");
                    }
                }
                else {
                    XLogger.getInstance().w("XTAXI", "ADD ORDER INFO CANCELLED", true);
                    // reload waypoints from backup
                    if(CompanyInfo.getCompany().hasPermissionWaypoints()){
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.needWaypointRefresh = true;
                    }

                    Serializer.save(((StateTaxi)XConfiguration.getInstance().getState()).sOrder, "ord.xmain");
                    refreshActiveOrder();
                }

                // Both this result and AUTO_CARD_PROCESS mark their part in orderDataCheck. Waze
                // opens only once every required part is marked, whichever result arrives last.
                orderDataCheck.setAddOrderInfoRequested();

                if(orderDataCheck.isEverythingRequested()) {
                    XLogger.getInstance().w("XTAXI", "add order info: order data check is set, launching waze...");
                    openWazeForDestination();
                }
                else {
                    XLogger.getInstance().w("XTAXI", "add order info: order data check is not yet set = " + orderDataCheck.getValue());
                }
                break;

            case AUTO_CARD_PROCESS:

                XLogger.getInstance().d("XTAXI", "AUTO CARD RESULT RECEIVED", true);

                orderDataCheck.setAutoCardProcessRequested();

                if(orderDataCheck.isEverythingRequested()) {
                    XLogger.getInstance().w("XTAXI", "auto card: order data check is set, launching waze...");
                    openWazeForDestination();
                }
                else {
                    XLogger.getInstance().w("XTAXI", "auto card: order data check is not yet set = " + orderDataCheck.getValue());
                }
                break;

            default:
                break;
        }
    }

    private void prepareMapDownload() {
        Log.d("XTAXI", "Starting map donwload...");
        // An empty map link aborts before any dialog, since there is nothing to download.
        if (CompanyInfo.getCompany().getMapLink().equals("")) {
            Log.w("XTAXI", "No link to map-file is defined! Nothing to download!");
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_txt_map_download_no_link),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(XXXTaxiActivity.this).create();
        alertDialog.setMessage(getString(R.string.msg_txt_prepare_map_download));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog,int which) {
                        startActivity(new Intent(XXXTaxiActivity.this ,
                                MapDownloaderActivity.class));
                        // The app exits after starting the downloader so the map file can be
                        // replaced while nothing else uses it.
                        shutDownCleanExit();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(lorbetro.xbt2.R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog,int which) {
                        // do nothing
                    }
                });
        alertDialog.show();
    }

    private void TEST() {
        showErrorDialog("WAITING FOR CRASH...");
        final String threadMsg = "FUCKYOURSELFTHREAD";

        Thread t = new Thread(threadMsg) {

            @Override
            public void run() {
                showErrorDialog("WAITING FOR CRASH...");
                TEST();
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    @Override
    public void paycheckAvailable(Paycheck paycheck) {
        // Card check status is reset to 0 for every paycheck, before the order is ended or made.
        Log.i("XTAXI", "PAYCHECK from XBT");
        XLogger.getInstance().d("XTAXI", "Paycheck received!. mkord()", true);

        ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus = 0;

        // states 7 and 9 end the order, any other state makes it
        if(XConfiguration.getInstance().getState().getCurrentState() == 7 ||
                XConfiguration.getInstance().getState().getCurrentState() == 9) {
            TaxiManagerService.endOrderWithPaycheck(paycheck);
        }
        else {
            TaxiManagerService.makeOrderWithPaycheck(paycheck);
        }

        if(CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file after end of trip");
            // The soft taximeter backup is removed only after a paycheck arrives, so an
            // interrupted trip can still be restored from it.
            Serializer.deleteFile("stax.xmain");
        }

        // paycheck received, end of trip has occured - verify tariff
        Log.w("XTAXI", "verify tariff");

        // Runs on a background thread so the 5000 ms wait does not block the UI. Tariff
        // verification opens only for the TAX85 taximeter when PRM_VERIFY_TARIFF is on.
        new Thread() {
            @Override
            public void run() {
                Log.d("XTAXI", "verify tariff thread started");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("XTAXI", "verify tariff thread execution");

                if(XBTConfig.PRM_VERIFY_TARIFF && XBTConfig.TAX_TYPE.equals("TAX85")) {
                    startActivity(new Intent(getApplicationContext(), TariffVerificationActivity.class));
                }
            }
        }.start();
    }

    @Override
    public void sendBatchToCQ() {
        Log.i("XTAXI", "SEND BATCH TO CQ from XBT");
        TaxiManagerService.processPaycheckBatch();
    }

    /**
     * Answers the XBT request with a broadcast carrying car, driver, addresses, order id and the
     * GPS points of the trip stages. A missing order or taximeter info is sent as empty strings
     * and zeros.
     */
    @Override
    public void requestOrderData() {
        Log.d("XTAXI", "XBT requesting order data...");

        TaximeterInfo taximeterInfo = ((StateTaxi)XConfiguration.getInstance().getState()).taxInfo;
        if(taximeterInfo == null) {
            taximeterInfo = new TaximeterInfo();
        }
        Location locEndTrip = NavigationService.getCurrentLocation();
        // A missing fix is stored as 0,0, the same "no coordinates" value checkOrderDistance
        // skips.
        taximeterInfo.latEndOfOrder = (locEndTrip != null) ? locEndTrip.getLatitude() : 0;
        taximeterInfo.lonEndOfOrder = (locEndTrip != null) ? locEndTrip.getLongitude() : 0;
        // Saved to file before being put into state, so the end-of-trip point survives a restart.
        Serializer.save(taximeterInfo, "taxinfo.xmain");
        ((StateTaxi)XConfiguration.getInstance().getState()).taxInfo = taximeterInfo;

        Intent intent = new Intent();
        intent.setAction("lorbetro.integration.ACTION_RECEIVE_DATA");
        Bundle b = new Bundle();

        String carNumber = "";
        String driverNumber = "";

        // The stored car number can carry the driver number in brackets. "AB123 (45)" splits into
        // car "AB123" and driver "45". Without "(" the whole value is the car and the driver stays
        // "".
        if(XConfiguration.getInstance().getState().getCurrentCarNumber().contains("(")) {
            carNumber = XConfiguration.getInstance().getState().getCurrentCarNumber()
                    .substring(0, XConfiguration.getInstance().getState().getCurrentCarNumber().indexOf("(")).trim();
        }
        else {
            carNumber = XConfiguration.getInstance().getState().getCurrentCarNumber();
        }

        // The same "(" test is repeated here. The text between the first "(" and the first ")" is
        // taken as the driver number.
        if(XConfiguration.getInstance().getState().getCurrentCarNumber().contains("(")) {
            driverNumber = XConfiguration.getInstance().getState().getCurrentCarNumber()
                    .substring(XConfiguration.getInstance().getState().getCurrentCarNumber().indexOf("(") + 1,
                            XConfiguration.getInstance().getState().getCurrentCarNumber().indexOf(")")).trim();
        }

        b.putString("car", carNumber);
        b.putString("driver", driverNumber);
        b.putString("car_prefix", XConfiguration.getInstance().getState().getCarNumberPrefix());
        SimpleOrder currentOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
        b.putString("addrFrom", currentOrder != null ? currentOrder.from : "");
        b.putString("addrTo", currentOrder != null ? currentOrder.to : "");
        b.putLong("id", currentOrder != null ? currentOrder.orderId : 0L);

        TaximeterInfo taxInfo = ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo;
        b.putDouble("latGetOrder", taxInfo != null ? taxInfo.latGetOrder : 0);
        b.putDouble("lonGetOrder", taxInfo != null ? taxInfo.lonGetOrder : 0);
        b.putDouble("latTaxOn", taxInfo != null ? taxInfo.latTaxOn : 0);
        b.putDouble("lonTaxOn", taxInfo != null ? taxInfo.lonTaxOn : 0);
        b.putDouble("latEndOfOrder", taxInfo != null ? taxInfo.latEndOfOrder : 0);
        b.putDouble("lonEndOfOrder", taxInfo != null ? taxInfo.lonEndOfOrder : 0);
        // auto number offer and product
        b.putString("autoOfferNr", currentOrder != null ? currentOrder.autoOfferNr : "");
        b.putString("autoProductNr", currentOrder != null ? currentOrder.autoProductNr : "");

        if(CompanyInfo.getCompany().hasPermissionWaypoints()){
            // take last checked waypoint as target address in auto mode
            if(currentOrder != null && TextUtils.isEmpty(currentOrder.to)) {
                // In waypoint mode an order without a destination reports the last checked
                // waypoint as "addrTo", replacing the empty value put earlier.
                Waypoint waypoint = currentOrder.extractLastCheckedWaypoint();
                b.putString("addrTo", waypoint != null ? waypoint.toString() : "");
            }

            // Waypoints are sent only when the company has waypoint permission, so XBT gets no
            // "waypoints" key otherwise.
            b.putSerializable("waypoints" ,currentOrder != null ? currentOrder.waypoints : null); //send waypoints

        }
        // send clientname and company name to XBT
        b.putSerializable("clientName", currentOrder != null? currentOrder.clientName : "");
        b.putSerializable("companyName", currentOrder != null? currentOrder.companyName : "");

        b.putLong("clickTaxiBrandId", currentOrder != null ? currentOrder.clickTaxiBrandId : 0);

        // clicktaxi payment info
        b.putInt("clickTaxiPaymentMethod", currentOrder != null ? currentOrder.clickTaxiPaymentMethod : 0);
        b.putLong("sharedOrderId", currentOrder != null ? currentOrder.sharedOrderId : 0);

        intent.putExtras(b);
        // Limits the broadcast to this app's own package.
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Lighter reply for XBT with only the order id and auto offer number. 0 and "" are sent when
     * there is no order.
     */
    @Override
    public void requestOrderId() {
        Log.d("XTAXI", "XBT requesting order id...");

        Intent intent = new Intent();
        intent.setAction("lorbetro.integration.ACTION_RECEIVE_DATA");
        Bundle b = new Bundle();

        SimpleOrder currentOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
        b.putLong("orderid", currentOrder != null ? currentOrder.orderId : 0);
        b.putString("autoOfferNr", currentOrder != null? currentOrder.autoOfferNr : "");
        intent.putExtras(b);
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Records where the taximeter was switched on, 0,0 without a fix. It is saved to state and to
     * "taxinfo.xmain" alongside the get-order and end-of-order points.
     */
    private void taximeterOn() {
        TaximeterInfo taxInfo = ((StateTaxi)XConfiguration.getInstance().getState()).taxInfo;
        if(taxInfo == null) {
            taxInfo = new TaximeterInfo();
        }
        Location locTaxOn = NavigationService.getCurrentLocation();
        taxInfo.latTaxOn = (locTaxOn != null) ? locTaxOn.getLatitude() : 0;
        taxInfo.lonTaxOn = (locTaxOn != null) ? locTaxOn.getLongitude() : 0;
        ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo = taxInfo;
        Serializer.save(taxInfo, "taxinfo.xmain");
    }
}
