package belmeria.ui.main;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;
import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.integration.XBT_Interface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.TripRuntimeSettings;
import belmeria.map.XMap;
import belmeria.media.AudioPlayer;
import belmeria.navigation.FakeGpsChecker;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.ui.MessageBoxActivity;
import belmeria.ui.ProhibitedAppAlertActivity;
import belmeria.ui.TextProgressBar;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

public class XXXTaxiActivity extends XbtBaseActivity implements View.OnClickListener, XBT_Interface,
        SoftTaximeterInterface,
        NavigationView.OnNavigationItemSelectedListener {
    private ConstraintLayout layoutNotReady, layoutReady;

    private LinearLayout layoutAcceptedOrder, layoutArrivalTime, layoutWaitClient, layoutCallback;
    private LinearLayout layoutWithClient, layoutClientDelivered;


    private XMap xmapView;
    private TextView txtOrderTime;

    private TextProgressBar progressQueue;


    private boolean isOnShift;

    private Button btnMin1, btnMin2, btnMin3, btnMin4;

    private TextView tabSelectorRso;
    private RideSharingOrderLayout tabRso;

    private Button btnStaxStartTrip1, btnStaxStartTrip2, btnStaxStartTrip3;
    private Button btnStaxEndTrip, btnStaxCheckout;

    private CountDownTimer arrivalSelectionCountdownTimer;

    private boolean wasCleanExit;

    private void restoreConfiguration() {
        XLogger.getInstance().d("RESTORE", "Restoring configuration.", true);

        // This is stored as a boxed int. A missing file resets the receipt number to -1 rather
        // than keeping the previous value.
        Object receiptNumber = Serializer.load("tripinfo.xmain");
        XLogger.getInstance().i("RESTORE", "restoring receipt number");
        if (receiptNumber != null) {
            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = (int) receiptNumber;
            XLogger.getInstance().d("RESTORE", "restored receipt number = "
                    + ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber);
        } else {
            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = -1;
            XLogger.getInstance().w("RESTORE", "no receipt number to restore");
        }


        // A missing order file leaves the current order in the state untouched; it is not cleared.
        SimpleOrder restoreOrder = (SimpleOrder) Serializer.load("ord.xmain");
        if (restoreOrder != null) {
            XLogger.getInstance().i("RESTORE", "restoring order");
            ((StateTaxi) XConfiguration.getInstance().getState()).sOrder = restoreOrder;

            // Show the pickup point and route to it, unless the state is 3 or 2
            byte currentState = ((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState();
            // While in state 3 or 2, the pickup point and route are not drawn. Every other
            // restored state redraws them from the saved order.
            boolean isNotOnClient = currentState != 3 &&
                    currentState != 2;
            if (isNotOnClient) {
                // A point with both coordinates at zero counts as absent. A single zero coordinate
                // still passes this check.
                if (restoreOrder.fromLat != 0 || restoreOrder.fromLon != 0) {
                    if (xmapView != null) {
                        SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                        // The alternate pickup point is preferred, but only when both of its
                        // coordinates are non-zero. Otherwise the plain pickup coordinates are
                        // used.
                        if (order.altFromLat != 0 && order.altFromLon != 0) {
                            xmapView.destinationShow(order.altFromLat, order.altFromLon);
                            Location currentLocation = NavigationService.getCurrentLocation();
                            // If there is no location fix yet, only the destination marker is
                            // shown and no route is built. No error dialog appears in that case.
                            if (currentLocation != null) {
                                if (order.altFromLat != 0 && order.altFromLon != 0) {
                                    xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                            order.altFromLat, order.altFromLon);
                                } else {
                                    showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                }
                            }
                        } else {
                            xmapView.destinationShow(order.fromLat, order.fromLon);
                            Location currentLocation = NavigationService.getCurrentLocation();
                            if (currentLocation != null) {
                                // Building the route needs both coordinates to be non-zero, which
                                // is stricter than the either-non-zero check above. An order with
                                // a pickup point like (0, 24.1) gets a marker but no route, and
                                // the error dialog is shown instead.
                                if (order.fromLat != 0 && order.fromLon != 0) {
                                    xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                            order.fromLat, order.fromLon);
                                } else {
                                    showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                }
                            }
                        }
                    }
                }
            }

            if (restoreOrder != null) {
                // A non-zero shared id marks a ride-sharing order. The passengers and the shared
                // order are stored in separate files and are used only when both load; if one is
                // missing, the ride-sharing tab stays hidden.
                if (restoreOrder.sharedOrderId != 0) {
                    XLogger.getInstance().d("RESTORE", "restoring RS-order");

                    // This is a raw list, cast without checking its element types. Whatever the
                    // file holds is passed on as is.
                    ArrayList passengers = (ArrayList) Serializer.load("rspassengers.xmain");
                    RSOrder rso = (RSOrder) Serializer.load("rsorder.xmain");

                    XLogger.getInstance().d("RESTORE", "restored passengers = " + (passengers != null ? passengers.size() : "null"));
                    if (passengers != null && rso != null) {
                        RideSharingManager.initialize(passengers, rso);
                        tabRso.refresh();
                        tabRso.initializeRSInterface();
                        tabSelectorRso.setVisibility(View.VISIBLE);
                        tabRso.setVisibility(View.VISIBLE);

                    }
                }
            }
        }


        // When nothing is restored, the existing trip settings stay in place and only a warning is
        // logged.
        TripRuntimeSettings restoredSettings = (TripRuntimeSettings) Serializer.load("trip.xmain");
        if (restoredSettings != null) {
            XBTConfig.tripRuntimeSettings = restoredSettings;
            XLogger.getInstance().d("RESTORE", "    TRIP: " + XBTConfig.tripRuntimeSettings.list(), true);
        } else {
            XLogger.getInstance().w("RESTORE", "    TRIP: NULL", true);
        }

        SharedPreferences restored = getSharedPreferences("XSETTINGS", 0);


        // If no balance was saved, the localized no-balance text is shown instead.
        String ballance = restored.getString("XSETTINGS_BALLANCE", getString(R.string.text_no_balance));
        TaxiManagerService.UI_UPDATE_LISTENER.setBalance(ballance);
        XLogger.getInstance().d("RESTORE", "    Ballance: " + ballance, true);

        // When nothing was saved, the state falls back to 3, the same state whose layout clears
        // any active order, so a first launch opens on the not-ready screen. The cast keeps only
        // the low byte of the stored int.
        byte stateRestored = (byte) restored.getInt("XSETTINGS_STATE", 3);
        XLogger.getInstance().d("RESTORE", "    State: " + stateRestored, true);
        // The listener is told about the restored state before the configuration's state is set.
        // Keep this order when changing either call, because the listener may read the
        // configuration.
        TaxiManagerService.UI_UPDATE_LISTENER.setState(stateRestored, true, true, true);
        XConfiguration.getInstance().getState().setState(stateRestored);

        // The sequence and iteration are stored as ints and narrowed to short. A value over 32767
        // would wrap to a negative number.
        short sequenceRestored = (short) restored.getInt("XSETTINGS_SEQUENCE", 0);
        XLogger.getInstance().d("RESTORE", "    Sequence: " + sequenceRestored, true);
        XConfiguration.getInstance().getState().setCurrentSeq(sequenceRestored);

        short iterationRestored = (short) restored.getInt("XSETTINGS_ITERATION", 0);
        XLogger.getInstance().d("RESTORE", "    Iteration: " + iterationRestored, true);
        // The iteration goes through correctIteration rather than a plain setter, so that method
        // may adjust or reject the value.
        XConfiguration.getInstance().getState().correctIteration(iterationRestored);

        // This defaults to true, so a missing key (for example, a first launch) never counts as an
        // unclean exit. The flag is only read here; acting on it is left to the caller.
        wasCleanExit = restored.getBoolean("XSETTINGS_CLEAN_EXIT", true);
    }


    /**
     * Dialog for a launch after a previous run did not exit cleanly. The alarm sound plays until
     * OK is pressed.
     */
    private void showEmergencyLaunchMessage() {
        XLogger.getInstance().i("XTAXI", "XSETTINGS_CLEAN_EXIT is not true", true);
        AudioPlayer.getInstance(XXXTaxiActivity.this).playEmergencyStart();
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(XXXTaxiActivity.this);
        builderDialog.setTitle(getString(R.string.message_text_title_emergency_launch));
        builderDialog.setMessage(getString(R.string.message_text_emergency_launch_msg));
        builderDialog.setNeutralButton(getString(lorbetro.xbt2.R.string.button_ok),
                (di, i) -> {
                    AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                    di.cancel();
                });
        // Cancelable is switched off on the dialog that show() returns. Back or an outside tap
        // therefore cannot dismiss it, and OK is the only way to stop the sound.
        builderDialog.show().setCancelable(false);
    }


    /**
     * The message travels in the "$info" extra. MessageBoxActivity reads it by that key.
     */
    public void showMessageBox(String message) {
        XLogger.getInstance().i("XTAXI", "message box = " + message);
        Intent messageIntent = new Intent(this, MessageBoxActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$info", message);
        messageIntent.putExtras(bundle);
        startActivity(messageIntent);
    }


    private void configureCompanyInfoPanel() {
        String xxxTaxiTitle = "XMain " + CompanyInfo.SOFT_VERSION;
        // Taxi companies see the package name with the version. All others see the fixed "XMain"
        // prefix.
        setTitle(CompanyInfo.getCompany().isTaxiCompany() ? String.format("%s %s", getPackageName(), CompanyInfo.SOFT_VERSION) : xxxTaxiTitle);
    }

    private void configureAcceptOrderButtons() {
        XLogger.getInstance().d("XTAXI", "configureAcceptOrderButtons()", true);
        btnMin1 = findViewById(R.id.btn_min_1);
        btnMin2 = findViewById(R.id.btn_min_2);
        btnMin3 = findViewById(R.id.btn_min_3);
        btnMin4 = findViewById(R.id.btn_min_4);

        // The arrival list must hold at least four entries, or get() throws. Each value is stored
        // as the button's tag so the click handler can read the chosen minutes.
        ArrayList<Integer> times = CompanyInfo.getCompany().getArrival();

        btnMin1.setText(String.valueOf(times.get(0)));
        btnMin1.setTag(times.get(0));
        btnMin2.setText(String.valueOf(times.get(1)));
        btnMin2.setTag(times.get(1));
        btnMin3.setText(String.valueOf(times.get(2)));
        btnMin3.setTag(times.get(2));
        btnMin4.setText(String.valueOf(times.get(3)));
        btnMin4.setTag(times.get(3));

        btnMin1.setOnClickListener(this);
        btnMin2.setOnClickListener(this);
        btnMin3.setOnClickListener(this);
        btnMin4.setOnClickListener(this);
    }

    /**
     * This runs three independent checks, so more than one non-cancelable dialog can be shown at
     * once.
     */
    private void checkGpsAvailability() {
        XLogger.getInstance().d("XTAXI", "checkGpsAvailability()");
        FakeGpsChecker fgc = new FakeGpsChecker(this);

        if (!fgc.isGpsAvailable()) {
            XLogger.getInstance().w("XTAXI", "GPS IS TURNED OFF! SWITCHING TO NOT READY!", true);
            // When GPS is off in state 2, command 2 is sent before the dialog is shown, so the
            // state changes even if the user never answers.
            if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
                TaxiManagerService.handleUICmd(2);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.message_text_gps_disabled));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(R.string.button_yes), (di, i) -> {
                XLogger.getInstance().w("XTAXI", "GPS is not available! Exitting...", true);
                // NEW_TASK is added because the settings screen is opened right before this app
                // shuts down.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                shutDownCleanExit();
                if (di != null) {
                    di.dismiss();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }

        if (fgc.isMockTurnedOn()) {
            Log.e("XTAXI", "mock location turned on");
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.message_text_mock_allowed));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(R.string.button_yes), (di, i) -> {
                XLogger.getInstance().w("XTAXI", "SHIT!!! Mock locations turned on! Exitting...", true);
                shutDownCleanExit();
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }

        // Checking for installed fake-GPS apps is done only during a shift.
        if (isOnShift) {
            String fakeGpsAppFound = fgc.checkFakeGpsApps("", "");
            if (fakeGpsAppFound != null) {
                prohibitedAppAlert(fakeGpsAppFound);
            }
        }
    }

    /**
     * The app is shut down before the alert is started, so the alert activity must not rely on
     * this one still being alive.
     */
    private void prohibitedAppAlert(String prohibitedApp) {
        XLogger.getInstance().w("XTAXI", "prohibitedAppAlert for: " + prohibitedApp);
        shutDownCleanExit();
        Intent messageIntent = new Intent(this, ProhibitedAppAlertActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$title", prohibitedApp);
        bundle.putString("$info", prohibitedApp + "\n" + getString(R.string.message_text_fake_gps_installed));
        messageIntent.putExtras(bundle);
        startActivity(messageIntent);
    }


    /**
     * Every panel is null-checked because this can run before all views have been looked up.
     */
    private void resetLayouts() {
        if (layoutNotReady != null) layoutNotReady.setVisibility(View.GONE);
        if (layoutReady != null) layoutReady.setVisibility(View.GONE);
        if (layoutAcceptedOrder != null) layoutAcceptedOrder.setVisibility(View.GONE);
        if (layoutArrivalTime != null) layoutArrivalTime.setVisibility(View.GONE);
        if (layoutWaitClient != null) layoutWaitClient.setVisibility(View.GONE);
        if (layoutCallback != null) layoutCallback.setVisibility(View.GONE);
        if (layoutWithClient != null) layoutWithClient.setVisibility(View.GONE);
        if (layoutClientDelivered != null) layoutClientDelivered.setVisibility(View.GONE);
    }

    /**
     * Turning the active order off also resets all ride-sharing data and switches the right panel
     * back to status. This runs every time state 3 is entered.
     */
    private void setActiveOrderLayout(boolean isActive) {
        Log.d("XTAXI", "set setActiveOrderLayout = " + isActive);
        if (isActive) {
            StateTaxi st = (StateTaxi) XConfiguration.getInstance().getState();
            if (st.sOrder != null) {
                // When there is no order, the previous time text is kept, because only the
                // inactive branch clears it.
                txtOrderTime.setText(st.sOrder.time);
            }
            progressQueue.setProgress(0);
            progressQueue.setText(getString(R.string.text_no_queue));
            if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                XLogger.getInstance().i("XTAXI", "set active rs-order layout, tabRSO - refresh");
                tabRso.refresh();
                tabSelectorRso.setVisibility(View.VISIBLE);
                tabRso.setVisibility(View.VISIBLE);
            }
        } else {
            progressQueue.setProgress(0);
            progressQueue.setText(getString(R.string.text_no_queue));
            txtOrderTime.setText("");
            RideSharingManager.setActiveTrip(false);
            XLogger.getInstance().d("XTAXI", "reset from setActiveOrderLayout(false)", true);
            RideSharingManager.reset();
            tabRso.refresh();
            tabRso.setVisibility(View.GONE);
            tabSelectorRso.setVisibility(View.GONE);
            rightPanelSetActive(R.id.layout_status);
        }
        Log.d("XTAXI", "end setActiveOrderLayout");
    }

    /**
     * Each call hides all panels first and then shows only the panel for the given state. A state
     * without a case leaves everything hidden.
     */
    private void setLayoutForState(byte state) {
        Log.d("XTAXI", "start setLayoutForState, state = " + state);
        resetLayouts();
        Log.w("UI", "Finishing activity NEW_ORDER");
        switch (state) {
            case 2:
                if (layoutReady != null) layoutReady.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (layoutNotReady != null) layoutNotReady.setVisibility(View.VISIBLE);
                setActiveOrderLayout(false);
                break;
            case 4:
                setActiveOrderLayout(true);
                requestArrivalTime();
                break;
            case 5:
                // The arrival-time countdown is cancelled and dropped once state 5 is reached, so
                // it cannot fire after the choice has been made.
                if (arrivalSelectionCountdownTimer != null) {
                    arrivalSelectionCountdownTimer.cancel();
                    arrivalSelectionCountdownTimer = null;
                }

                if (layoutAcceptedOrder != null) layoutAcceptedOrder.setVisibility(View.VISIBLE);
                // The soft taximeter buttons are only ever made visible here; they are never
                // hidden here. The comparison is exact and case-sensitive.
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    btnStaxStartTrip1.setVisibility(View.VISIBLE);
                }
                setActiveOrderLayout(true);
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    XLogger.getInstance().d("XTAXI", "Requesting RS-passengers from setLayoutForState(going to place)");
                    RideSharingManager.setActiveTrip(true);
                    requestRideSharedPassengers();
                }
                break;
            case 6:
                if (layoutWaitClient != null) layoutWaitClient.setVisibility(View.VISIBLE);
                if (!CompanyInfo.getCompany().hasTelephonyConfig()) {
                    findViewById(R.id.button_call_operator).setVisibility(View.GONE);
                    findViewById(R.id.button_call_client).setVisibility(View.GONE);
                }
                // The card-processing button is shown only when the company restriction allows it
                // and no ride-share order is active. Its listener is attached each time it is
                // shown.
                if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWaitClient() &&
                        !((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    findViewById(R.id.btn_card_unified_process_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_card_unified_process_3).setOnClickListener(this);
                } else {
                    findViewById(R.id.btn_card_unified_process_3).setVisibility(View.GONE);
                }
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    btnStaxStartTrip2.setVisibility(View.VISIBLE);
                }
                setActiveOrderLayout(true);
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    XLogger.getInstance().d("XTAXI", "Requesting RS-passengers from setLayoutForState(wait client)");
                    RideSharingManager.setActiveTrip(true);
                    requestRideSharedPassengers();
                }
                break;
            case 7:
                if (layoutWithClient != null) layoutWithClient.setVisibility(View.VISIBLE);
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    btnStaxEndTrip.setVisibility(View.VISIBLE);
                }
                if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWithClient() &&
                        !((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    findViewById(R.id.btn_card_unified_process_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_card_unified_process_5).setOnClickListener(this);
                } else {
                    findViewById(R.id.btn_card_unified_process_5).setVisibility(View.GONE);
                }
                SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                // The Waze button needs the permission, an order, and a destination that is not at
                // zero on both coordinates.
                if (CompanyInfo.getCompany().hasPermissionWaze() && order != null &&
                        (order.toLat != 0 || order.toLon != 0)) {
                    findViewById(R.id.btn_open_dest_waze).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.btn_open_dest_waze).setVisibility(View.GONE);
                }
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    // In states 7 and 9 the passengers are backed up, while in states 5, 6 and 10
                    // they are requested again.
                    RideSharingManager.backupPassengers();
                }
                setActiveOrderLayout(true);
                break;
            case 9:
                if (layoutClientDelivered != null) layoutClientDelivered.setVisibility(View.VISIBLE);
                if (CompanyInfo.getCompany().hasPermissionMtis()) {
                    findViewById(R.id.btn_mtis_payment).setVisibility(View.VISIBLE);
                }
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    btnStaxCheckout.setVisibility(View.VISIBLE);
                }
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    XLogger.getInstance().d("XTAXI", "backup rs-passengers on CHECKOUT");
                    RideSharingManager.backupPassengers();
                }
                setActiveOrderLayout(true);
                break;
            case 10:
                if (layoutCallback != null) layoutCallback.setVisibility(View.VISIBLE);
                if (!CompanyInfo.getCompany().hasTelephonyConfig()) {
                    findViewById(R.id.button_call_operator2).setVisibility(View.GONE);
                    findViewById(R.id.button_call_client2).setVisibility(View.GONE);
                }
                if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionCallback() &&
                        !((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    findViewById(R.id.btn_card_unified_process_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_card_unified_process_4).setOnClickListener(this);
                } else {
                    findViewById(R.id.btn_card_unified_process_4).setVisibility(View.GONE);
                }
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    btnStaxStartTrip3.setVisibility(View.VISIBLE);
                }
                setActiveOrderLayout(true);
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    XLogger.getInstance().d("XTAXI", "Requesting RS-passengers from setLayoutForState(callback)");
                    RideSharingManager.setActiveTrip(true);
                    requestRideSharedPassengers();
                }
                break;
        }
        Log.d("XTAXI", "end setLayoutForState");
    }
}
