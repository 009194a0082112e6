package belmeria.ui.main;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import dalrotro.xtaxi.R;
import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.RideSharedPassengersResponse;
import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.SetExtrasActivity;
import lorbetro.integration.XBT_Interface;
import lorbetro.tariffswitcher.TariffSwitcher;
import lorbetro.ui.CardUnifiedAutoRequestActivity;
import lorbetro.ui.RequestAdditionalOrderInfoActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.TripRuntimeSettings;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.utils.OrderDataCheck;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;
import belmeria.waze.WazeIntegrator;

/**
 * Main taxi screen. It reacts to soft-taximeter state changes, starts the follow-up order steps
 * (auto card, extra order info, Waze) and tears the app down when a check fails. Many callbacks
 * come from other components, so UI work from those paths goes through taxiUI_handler or
 * runOnUiThread.
 */
public class XXXTaxiActivity extends XbtBaseActivity implements View.OnClickListener, XBT_Interface, SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener {
    // handler
    private final Handler taxiUI_handler;
    // other
    private boolean checkForTaxStateToGetReady;

    // controls
    private View imgStatusIndicator;

    private WazeIntegrator wazeIntegrator;

    /**
     * Records which pre-trip requests (auto card, additional order info) have been dealt with.
     * Waze for the pickup opens only once isEverythingRequested() reports all of them done, so
     * each skip path has to mark its own step.
     */
    private OrderDataCheck orderDataCheck;

    // Tabs for the right pane
    private TextView tabSelectorRso;
    private RideSharingOrderLayout tabRso;

    // order details
    private OrderDetailsLayout orderDetails;

    /**
     * Navigates to the pickup point (fromLat/fromLon). A missing order or zero coordinates shows
     * an error dialog, unlike openWazeForOrderDestination, which only logs.
     */
    private void openWazeForDestination() {
        if (!CompanyInfo.getCompany().hasPermissionWaze()) {
            Log.w("XTAXI", "No Waze. Permission = false");
            return;
        }

        Log.d("XTAXI", "Open Waze");

        StateTaxi currentState = (StateTaxi) XConfiguration.getInstance().getState();
        SimpleOrder order = currentState.sOrder;

        if (order == null) {
            Log.e("XTAXI", "No order - no Waze");
            showErrorDialog(getString(R.string.msg_err_no_coordinates));
        } else {
            // A 0/0 pair is treated as "no coordinates". Only both being zero counts, so a real
            // point on the equator or prime meridian still navigates.
            if (order.fromLat == 0 && order.fromLon == 0) {
                Log.w("XTAXI", "Zero coords - no Waze");
                showErrorDialog(getString(R.string.msg_err_no_coordinates));
            } else {
                if (wazeIntegrator == null) {
                    wazeIntegrator = new WazeIntegrator(this);
                }

                wazeIntegrator.navigateTo(order.fromLat, order.fromLon);
            }
        }

    }

    /**
     * Navigates to the drop-off point (toLat/toLon). It fails silently in the log, with no dialog
     * for the driver.
     */
    private void openWazeForOrderDestination() {
        if (!CompanyInfo.getCompany().hasPermissionWaze()) {
            Log.w("XTAXI", "No Waze. Permission = false");
            return;
        }

        Log.d("XTAXI", "Open Waze for order destination");

        StateTaxi currentState = (StateTaxi) XConfiguration.getInstance().getState();
        SimpleOrder order = currentState.sOrder;

        if (order == null) {
            Log.e("XTAXI", "No order - no Waze");
        } else {
            if (order.toLat == 0 && order.toLon == 0) {
                Log.w("XTAXI", "Zero coords - no Waze");
            } else {
                if (wazeIntegrator == null) {
                    wazeIntegrator = new WazeIntegrator(this);
                }

                wazeIntegrator.navigateTo(order.toLat, order.toLon);
            }
        }

    }

    /**
     * Called on every taximeter transition that puts a client in the car or checks out, so
     * navigation from the pickup phase does not stay open.
     */
    private void shutDownWaze() {
        Log.d("XTAXI", "Shutting down Waze...");

        if (wazeIntegrator != null) {
            wazeIntegrator = null;
        }

        // Ask a running Waze instance (if any) to close by sending a custom broadcast
        Log.d("XTAXI", "Broadcast close Waze action");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("Waze_Close_Intent");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Guards against double taps. The button stays disabled for 3000 ms. If the handler is null
     * the button is not disabled at all, because nothing would turn it back on.
     */
    private void disableButton(Button btn) {
        if (taxiUI_handler != null) {
            btn.setEnabled(false);
            // message 100 re-enables the button
            Message msg = taxiUI_handler.obtainMessage(100, btn);
            taxiUI_handler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * When there is no offer number (null order, null or empty autoOfferNr) the step counts as
     * done, and Waze may open if it was the last pending step. Otherwise the auto card screen
     * starts with request code 6, and the follow-up is expected from its result.
     */
    private void requestAutoCardProcess() {

        XLogger.getInstance().d("XTAXI", "Requesting auto card info (offer num)...", true);
        StateTaxi currentState = (StateTaxi) XConfiguration.getInstance().getState();
        SimpleOrder order = currentState.sOrder;

        if (order == null || order.autoOfferNr == null || order.autoOfferNr.equals("")) {
            XLogger.getInstance().w("XTAXI", "No auto card defined!", true);
            orderDataCheck.setAutoCardProcessRequested();

            if (orderDataCheck.isEverythingRequested()) {
                XLogger.getInstance().w("XTAXI", "auto card: order data check is set, launching waze...");
                openWazeForDestination();
            } else {
                XLogger.getInstance().w("XTAXI", "auto card: order data check is not yet set = " + orderDataCheck.getValue());
            }

            return;
        }

        Intent intent = new Intent(this, CardUnifiedAutoRequestActivity.class);
        Bundle orderBundle = new Bundle();
        // order cannot be null here because of the early return above, so the 0 and "" fallbacks
        // are never used.
        orderBundle.putLong("$oderid", order != null ? order.orderId : 0);
        orderBundle.putString("$offernr", order != null ? order.autoOfferNr : "");
        intent.putExtras(orderBundle);
        startActivityForResult(intent, 6);

    }

    /**
     * Only acts while a ride-share order is active. It detaches the manager interface before the
     * reset so that no callbacks reach the UI during teardown, then hides the RSO tab and shows
     * the status panel again.
     */
    private void revertRSOrder() {

        if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
            XLogger.getInstance().d("XTAXI", "revertRSOrder()", true);

            RideSharingManager.removeInterface();
            RideSharingManager.setActiveTrip(false);
            XLogger.getInstance().d("XTAXI", "reset from revertRSOrder()", true);
            RideSharingManager.reset();

            tabRso.refresh();
            tabRso.setVisibility(View.GONE);
            tabSelectorRso.setVisibility(View.GONE);
            rightPanelSetActive(R.id.layout_status);
        }
    }

    /**
     * The settings object is created on demand so clear() always has a target. The cleared state
     * is then saved to "trip.xmain", so an old trip's data is not restored after a restart.
     */
    private void revertAutoCards() {
        XLogger.getInstance().d("XTAXI", "Reverting auto cards...", true);
        XLogger.getInstance().d("XTAXI", "Reverting trip runtime...", true);

        if (XBTConfig.tripRuntimeSettings == null)
            XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

        XBTConfig.tripRuntimeSettings.clear();
        Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
    }

    /**
     * Resets the per-trip taximeter overrides: fixed price, discount and, on TAX85, the tariff
     * number. The auto card runtime is cleared first. The hardware branch depends on the company's
     * taximeter type, and the soft branch on XBTConfig.TAX_TYPE. If neither matches, only the auto
     * cards are reverted.
     */
    private void revertTaximeter() {

        revertAutoCards();
        XLogger.getInstance().d("XTAXI", "Reverting taximeter...", true);

        if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
            XLogger.getInstance().d("XTAXI", "Reverting fixed price...", true);
            TaximeterController.writeFixedPrice((byte) 0, 1048575);
            XLogger.getInstance().d("XTAXI", "Reverting discount...", true);
            TaximeterController.writeDiscount((short) 0);
            XLogger.getInstance().d("XTAXI", "Reverting Tariffstufe...", true);
            TaximeterController.writeTariffNumber((byte) 0xff);
        } else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            XLogger.getInstance().d("XTAXI", "Reverting fixed price...", true);
            SoftTaximeter.revertFixedPrice();
            XLogger.getInstance().d("XTAXI", "Reverting discount...", true);
            SoftTaximeter.revertDiscount();
        }
    }

    /**
     * When the company lacks the permission, the step is marked as done so that the Waze gate can
     * still open. With the permission but no order, the method returns without marking the step,
     * so Waze stays blocked until it is requested again.
     */
    private void requestAddOrderInfo() {
        if (!CompanyInfo.getCompany().hasPermissionAddOrderInfo()) {
            orderDataCheck.setAddOrderInfoRequested();

            if (orderDataCheck.isEverythingRequested()) {
                XLogger.getInstance().w("XTAXI", "add order info: order data check is set, launching waze...");
                openWazeForDestination();
            } else {
                XLogger.getInstance().w("XTAXI", "add order info: order data check is not yet set = " + orderDataCheck.getValue());
            }

            return;
        }

        XLogger.getInstance().d("XTAXI", "Requesting add order info...", true);
        StateTaxi currentState = (StateTaxi) XConfiguration.getInstance().getState();
        SimpleOrder order = currentState.sOrder;

        if (order == null)
            return;

        Intent intent = new Intent(this, RequestAdditionalOrderInfoActivity.class);
        Bundle orderBundle = new Bundle();
        orderBundle.putLong("$oderid", order != null ? order.orderId : 0);
        intent.putExtras(orderBundle);
        startActivityForResult(intent, 5);
    }

    /**
     * Replaces the global ClickTaxi handler with one that only handles message 105, so other
     * commands sent to that handler while it is installed are ignored. The handler has to be set
     * before the server request so the response is not missed.
     */
    private void requestRideSharedPassengers() {
        if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
            XLogger.getInstance().d("XTAXI", "Requesting RS-order passengers from main activity...", true);

            ClickTaxiCommandHandler.setHandler(new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // 105: ride-shared passengers response
                    if (msg.what == 105) {
                        XLogger.getInstance().d("XTAXI", "CT RS-ORDER PASSENGERS RECEIVED", true);
                        RideSharedPassengersResponse resp = (RideSharedPassengersResponse) msg.obj;
                        if (resp.isSuccess()) {
                            XLogger.getInstance().d("XTAXI", "err = success", true);
                            RSOrder order = ((RideSharedPassengersResponse) msg.obj).Order;
                            ArrayList<RSPassenger> passengers = ((RideSharedPassengersResponse) msg.obj).Clients;

                            // Verify passengers
                            if ((RideSharingManager.getPassengers() != null) &&
                                    (XConfiguration.getInstance().getState().getCurrentState() == 7
                                            || XConfiguration.getInstance().getState().getCurrentState() == 9))
                            {
                                XLogger.getInstance().d("XTAXI", "RS-passengers for verification");
                                RideSharingManager.verifyPassengers(passengers, order);
                            } else {
                                // Initialize passengers
                                RideSharingManager.initialize(passengers, order);

                                tabRso.refresh();
                                tabRso.initializeRSInterface();
                                tabSelectorRso.setVisibility(View.VISIBLE);
                                tabRso.setVisibility(View.VISIBLE);
                            }
                        } else {
                            XLogger.getInstance().e("XTAXI", "passenger response err = " + resp.ErrorCode);
                            tabSelectorRso.setVisibility(View.GONE);
                            rightPanelSetActive(R.id.layout_status);
                        }
                    }

                }
            });

            tabRso.requestPassengersFromServer();
        }
    }

    /**
     * Soft-taximeter callback. Status 1 means ready, 2 means tariff on (client in), 3 means
     * checkout (client delivered) and 4 means fixed price on (client in). Other values only
     * refresh the display.
     */
    public void statusChanged(byte status) {

        XLogger.getInstance().i("XTAXI", "SOFT-TAX state received: [" + status + "]", true);
        switch (status) {
            case 1:

                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
                    SoftTaximeter.restoreTariff();
                }

                // Ready. Need some action
                if (checkForTaxStateToGetReady) {
                    checkForTaxStateToGetReady = false;
                    XLogger.getInstance().w("XTAXI", "SOFT-TAX state - OK! Getting ready...", true);
                    getReady();
                }

                break;

            case 2:
                // Tariff 1
                XLogger.getInstance().w("XTAXI", "SOFT_TAX: Tariff on. Switching to [Client In]", true);
                taximeterOn();

                StateTaxi currentState = (StateTaxi) XConfiguration.getInstance().getState();
                // The trip iteration counts up only when the state is 3 at the moment of the
                // transition. The same check is repeated in cases 2, 3 and 4.
                if (currentState.getCurrentState() == 3) {
                    currentState.incrementIteration();
                }

                TaxiManagerService.handleUICmd(6);

                if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    RideSharingManager.setActiveTrip(true);

                    XLogger.getInstance().d("XTAXI", "Requesting RS-passengers for verification!");
                    // Message 48 is posted instead of making a direct call, so the passenger
                    // request runs on the handler's thread.
                    if (taxiUI_handler != null)
                        taxiUI_handler.obtainMessage(48).sendToTarget();

                }

                shutDownWaze();
                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
                    TariffSwitcher.setActiveTrip(true);
                }

                break;

            case 3:

                // Checkout
                XLogger.getInstance().w("XTAXI", "SOFT_TAX: Checkout. Switching to [Client Delivered]", true);

                // Tariff switching is turned off before checkout is reported to the service, which
                // mirrors the way it is turned on in case 2.
                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
                    TariffSwitcher.setActiveTrip(false);
                }

                currentState = (StateTaxi) XConfiguration.getInstance().getState();
                if (currentState.getCurrentState() == 3) {
                    currentState.incrementIteration();
                }

                TaxiManagerService.handleUICmd(7);
                shutDownWaze();

                break;

            case 4:
                // Fixed price

                XLogger.getInstance().w("XTAXI", "SOFT_TAX: fixed price on. Switching to [Client In]", true);
                taximeterOn();

                currentState = (StateTaxi) XConfiguration.getInstance().getState();
                if (currentState.getCurrentState() == 3) {
                    currentState.incrementIteration();
                }

                TaxiManagerService.handleUICmd(6);
                shutDownWaze();

                break;
        }

        refreshSoftTaximeter();
    }

    public void error(int errorId) {
        showErrorDialog(getString(errorId));
    }

    public void tariffChanged(TariffDataJson tariffData) {
        refreshSoftTaximeter();
    }

    public void fareChanged(double newValue) {
        refreshSoftTaximeter();
    }

    /**
     * For a ride-share fare the checkout screen is skipped and the RSO panel is shown instead.
     * FLAG_ACTIVITY_NEW_TASK lets this run from a callback context.
     */
    public void checkoutSwitch() {
        XLogger.getInstance().d("XTAXI", "checkoutSwitch()", true);

        // RS-order: do not launch checkout
        if (!SoftTaximeter.isRsoFare()) {
            Intent intent = new Intent(this, CheckoutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            XLogger.getInstance().w("XTAXI", "Not launching CHECKOUT due to RS-order");
            rightPanelSetActive(R.id.layout_rso);
        }
    }

    private void refreshActiveOrder() {
        XLogger.getInstance().i("XTAXI", "refreshActiveOrder()", true);

        if (orderDetails != null && orderDetails.getVisibility() == View.VISIBLE) {
            orderDetails.refresh();
        }

        rerenderWaypoints();
    }

    private void rerenderWaypoints() {
        XLogger.getInstance().i("XTAXI", "rerenderWaypoints()", true);
        if (orderDetails != null && orderDetails.getVisibility() == View.VISIBLE) {
            orderDetails.rerenderWaypoints();
        }
    }

    public void setStatusIndicatorBackground(int drawable) {
        imgStatusIndicator.setBackground(ContextCompat.getDrawable(getBaseContext(), drawable));
    }

    /**
     * Both services stop before the UI is hidden. The dialog runs on the UI thread because this
     * callback can arrive from another thread. Closing it leads to shutDownCleanExit.
     */
    @Override
    public void wrongPassword() {
        XLogger.getInstance().e("XTAXI", "Wrong Bluetooth password!", true);

        stopXBTService();
        stopTaxiManagerService();

        runOnUiThread(() -> {
            findViewById(R.id.layout_main_container).setVisibility(View.GONE);
            xshowErrorDialog(getString(R.string.msg_txt_bluetooth_wrong_password));
        });
    }

    @Override
    public void wrongXtaximeterHash() {
        Log.e("XTAXI", "WRONG XTAXIMETER HASH");
        XLogger.getInstance().e("XTAXI", "Wrong XTAXIMETER hash!", true);

        stopXBTService();
        stopTaxiManagerService();

        runOnUiThread(() -> {
            findViewById(R.id.layout_main_container).setVisibility(View.GONE);
            xshowErrorDialog(getString(R.string.msg_err_xtaximeter_wrong_hash));
        });
    }

    /**
     * The dialog cannot be cancelled or dismissed by touching outside it, so the only way out is
     * the close button, which exits the app.
     */
    private void xshowErrorDialog(String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.ErrorDialogTheme);
        builder1.setMessage(msg)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                .setMessage(msg)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() { // All the error dialogs will have a close button
                    public void onClick(DialogInterface dialog, int id) {
                        shutDownCleanExit();
                    }
                });

        Dialog alert11 = builder1.create();
        alert11.setCancelable(false);
        alert11.setCanceledOnTouchOutside(false);
        alert11.show();
    }

    /**
     * Background location is requested only on Android 10 (Q) and newer, because that permission
     * does not exist on older versions. If everything is already granted, the navigation service
     * starts right away.
     */
    private void requestAccessLocationPermissions() {
        Log.d("XTAXI", "checking location permissions");
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        List permissionsToRequest = new ArrayList();

        for (String currentPermission : permissions) {
            if (ContextCompat.checkSelfPermission(this, currentPermission) != PackageManager.PERMISSION_GRANTED) {
                Log.w("XTAXI", currentPermission + " is not granted!");
                permissionsToRequest.add(currentPermission);
            }
        }

        if (permissionsToRequest.size() > 0) {
            boolean showExplanation = false;
            // The explanation is shown if any missing permission needs a rationale. Once
            // showExplanation is true it stays true.
            for (Object permissionToRequest : permissionsToRequest) {
                String currentPermission = (String) permissionToRequest;
                if (showExplanation || ActivityCompat.shouldShowRequestPermissionRationale(this, currentPermission)) {
                    showExplanation = true;
                }
            }
            // Should we show an explanation?
            if (showExplanation) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response!

                Log.d("XTAXI", "explanation required...");

                Snackbar.make(findViewById(R.id.layout_main_container), getString(R.string.msg_grant_permission_location), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.title_enable_permission), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ActivityCompat.requestPermissions(
                                            XXXTaxiActivity.this,
                                            new String[]{
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                            },
                                            10001);
                                } else {
                                    ActivityCompat.requestPermissions(
                                            XXXTaxiActivity.this,
                                            new String[]{
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                            },
                                            10001);
                                }
                            }
                        }).show();
            }

            // The system request is made even when the snackbar is shown, so the snackbar's action
            // may issue a second request with the same code 10001.
            Log.d("XTAXI", "requesting...");

            ActivityCompat.requestPermissions(
                    this,
                    (String[]) permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    10001
            );
        } else {
            startNavigationService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked. Any denial, or an empty result after cancellation,
            // shuts the app down and asks the user to grant the permission.
            case 10001: {
                // If request is cancelled, the result arrays are empty.
                String permission = permissions.length > 0 ? permissions[0] : "";
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("XTAXI", String.format("Permission %s granted!", permission));
                    startNavigationService();
                } else {
                    Log.e("XTAXI", String.format("Permission %s NOT granted! Exit.", permission));

                    findViewById(R.id.layout_main_container).setVisibility(View.GONE);
                    saveCleanExit(true);
                    shutdownApplication();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(getString(R.string.msg_please_grant_permissions, permission))
                            .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    Dialog alert11 = builder.create();
                    alert11.setCancelable(false);
                    alert11.setCanceledOnTouchOutside(false);
                    alert11.show();
                }
                return;
            }
        }
    }

    /**
     * The app is saved as a clean exit and shut down before the dialog appears. The dialog only
     * finishes the activity.
     */
    private void shutDownWithError(String msg) {
        findViewById(R.id.layout_main_container).setVisibility(View.GONE);
        saveCleanExit(true);
        shutdownApplication();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(msg)
                .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        Dialog alert11 = builder.create();
        alert11.setCancelable(false);
        alert11.setCanceledOnTouchOutside(false);
        alert11.show();

    }

    public void click_setExtras(View v) {
        XLogger.getInstance().d("XTAXI", "[click] SET EXTRAS");
        Intent setExtrasIntent = new Intent(this, SetExtrasActivity.class);
        // The result comes back through onActivityResult with request code 901.
        startActivityForResult(setExtrasIntent, 901);
    }

}
