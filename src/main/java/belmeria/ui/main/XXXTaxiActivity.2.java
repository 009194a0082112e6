package belmeria.ui.main;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import dalrotro.xtaxi.R;

import lorbetro.cache.PaycheckContainer;
import lorbetro.calibrator.Calibrator;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.softtaximeter.structures.STAXBackupStructure;
import lorbetro.dev.softtaximeter.ui.SoftTaximeterLayout;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.tariffswitcher.TariffSwitcher;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.zones.ZoneCalculator;
import belmeria.map.XMap;
import belmeria.media.AudioPlayer;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.ui.ChatLayout;
import belmeria.ui.ChooseDistrictActivity;
import belmeria.ui.MessageBoxActivity;
import belmeria.ui.MessageGenerator;
import belmeria.ui.TextProgressBar;
import belmeria.ui.driverreg.DriverForcedTermination;
import belmeria.ui.shift.ShiftDetailsTabLayout;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.OrderDataCheck;
import belmeria.utils.QueuePosition;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;
import belmeria.waze.WazeIntegrator;

public class XXXTaxiActivity extends XbtBaseActivity implements View.OnClickListener, XBT_Interface,
        SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener {
    // TAG
    private final String TAG = "XTAXI";

    // Views
    private TextView txtAvlIndicator;

    private TextView tabSelectorFpo;

    private ShiftDetailsTabLayout tabShift;
    private ChatLayout tabChat;

    private TextProgressBar progressQueue;

    private TextView txtOrderTime;

    // Views END

    // UI Members and Variables
    SoftTaximeterLayout layoutSoftTax;

    private XMap xmapView;

    private final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 10001;
    // UI Members END

    // Constants
    private final int BUTTON_VISIBILITY_TIMEOUT = 3000;
    private final int MSG_BUTTON_TRIGGER = 100;
    // Constants END

    // variables
    private boolean wasCleanExit = true;
    private boolean isOnShift = false;
    private boolean firstStatusSync = false;

    private OrderDataCheck orderDataCheck = new OrderDataCheck();
    // variables END

    // GPS SETTINGS
    private boolean gpsNotificatorStarted = false;
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GPS absence notificator execution");
            if (navigationHandler != null) {
                // Message 3 to the navigation handler carries the no-GPS text.
                navigationHandler.obtainMessage(3,
                        getString(R.string.msg_no_gps_available)).sendToTarget();
            }
        }
    };
    // GPS SETTINGS END

    // Driver registration receiver
    private BroadcastReceiver drvRegReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared against a fixed string, and an intent with no action throws
            // here.
            if (intent.getAction().equals("ACTION_DRV_REG")) {
                XLogger.getInstance().d(TAG, "Driver registration received", true);

                // The emergency launch notice comes before the paycheck load and service start, so
                // the driver sees it before any restored data is used.
                if (!wasCleanExit) {
                    showEmergencyLaunchMessage();
                }

                PaycheckContainer.loadFromFile();

                XXXTaxiActivity.this.isOnShift = true;

                XXXTaxiActivity.this.startTaxiManagerService();

                Bundle extras = intent.getExtras();
                // The shift info is stored globally before the steps below that read di, such as
                // chat, tariffs and car name.
                DriverShiftInfo di = (DriverShiftInfo) extras.getSerializable("$shiftinfo");
                XBTConfig.driverShiftInfo = di;

                if (CompanyInfo.getCompany().getChatType() == 2) {
                    XXXTaxiActivity.this.startMegaChat(di.car);
                }

                if (CompanyInfo.getCompany().hasCalibratorConfig()) {
                    Calibrator.initialize(CompanyInfo.getCompany().getCalibratorConfig());
                }

                // A soft taximeter switches the global money format to two decimal places: a value
                // of 1234 is shown as 12.34 with the factor 100.
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    XBTConfig.decimalPlaces = 2;
                    XBTConfig.decimalCorrection = 100.0f;
                    XBTConfig.decformat = "%.2f";

                    // STAX initialization
                    SoftTaximeter.initializeTariffs(di.tariffs);
                    SoftTaximeter.setSoftTaximeterListener(XXXTaxiActivity.this);
                    SoftTaximeter.setPriceCorrectionEpsilon(CompanyInfo.getCompany().getStaxEpsilon());
                    SoftTaximeter.setStaxPriceStep(CompanyInfo.getCompany().getStaxStep());
                    SoftTaximeter.setVelocityThreshold((float) CompanyInfo.getCompany().getStaxVelocityThreshold());
                    SoftTaximeter.disableManualTariffSwitch(CompanyInfo.getCompany().hasPermissionTariffSwitcher());
                    SoftTaximeter.distanceCheckRequired(CompanyInfo.getCompany().hasPermissionCheckOrderDistance());
                    SoftTaximeter.setAllowReceiptNumberCorrection(CompanyInfo.getCompany().hasPermissionStaxNumCorrection());

                    // renew layout
                    layoutSoftTax = (SoftTaximeterLayout) findViewById(R.id.layout_stax);
                    layoutSoftTax.setVisibility(View.VISIBLE);
                    layoutSoftTax.setCompanyLogo(CompanyInfo.getCompany().getLogo());

                    // restore S-TAX backup
                    if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                        XLogger.getInstance().d(TAG, "restore S-TAX");
                        STAXBackupStructure stax = (STAXBackupStructure) Serializer.load("stax.xmain");
                        if (stax != null) {
                            SoftTaximeter.restoreSTAX(stax);
                        } else {
                            XLogger.getInstance().w(TAG, "no backup");
                        }
                        XLogger.getInstance().d(TAG, "finish restore S-TAX");
                    }
                    XXXTaxiActivity.this.refreshSoftTaximeter();
                }

                // tariffs initialization
                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
                    // Tariff switching needs the switch table from the shift info; without it,
                    // switches and zones keep their previous state.
                    if (di.tariffSwitches != null) {
                        TariffSwitcher.initializeTariffs(di.tariffSwitches.SWITCHES);
                        ZoneCalculator.initializeZones(di.tariffSwitches.ZONES);
                    }
                }

                // Set current car name from shiftinfo
                XConfiguration.getInstance().getState().setCurrentCarNumber(
                        di.car + " (" + di.driverName + ")");

                // Send shift information to the shift tab
                taxiUI_handler.obtainMessage(11, di).sendToTarget();
                // Waze is reopened only when registration finds an accepted order (state 5)
                // already in progress.
                if (((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState() == 5) {
                    openWazeForDestination();
                }


                XLogger.getInstance().d(TAG, "Set RJCTT_ORDER flag to FALSE", true);
                XBTConfig.isProlongingShift = false;

                if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
                    XLogger.getInstance().d(TAG, "READ TRIP INFO [from driver registration broadcast]");
                    // firstStatusSync marks the next trip info from the TAX85 meter as the first
                    // sync after registration.
                    firstStatusSync = true;
                    TaximeterController.readTripInfo();
                }

                // postponed auto get ready
                if (CompanyInfo.getCompany().hasPermissionDisableNotReady() &&
                        XConfiguration.getInstance().getState().getCurrentState() == 3) {
                    scheduleAutoGetReady();
                }
            } else if (intent.getAction().equals("ACTION_DRV_REG_EXIT")) {
                XLogger.getInstance().w(TAG, "REGISTRATION EXIT received", true);
                // A registration exit shuts down cleanly, while a stop-comms broadcast only stops
                // the manager service.
                XXXTaxiActivity.this.shutDownCleanExit();
            } else if (intent.getAction().equals("ACTION_STOP_COMMS")) {
                XLogger.getInstance().w(TAG, "STOP ALL COMMS received", true);
                XXXTaxiActivity.this.stopTaxiManagerService();
            }
        }
    };
    // Driver registration receiver END

    // Timers Members
    // Arrival countdown timer
    private CountDownTimer arrivalCountdownTimer = null;
    private CountDownTimer arrivalSelectionCountdownTimer = null;

    private WazeIntegrator wazeIntegrator = null;
    // Timers Members END

    // SERVICES and Handlers
    private Intent taxiManagerServiceIntent = null;
    private Intent navigationServiceIntent = null;
    private Handler navigationHandler = new NavigationHandler();
    private boolean checkForTaxStateToGetReady = false;

    private Intent btServiceIntent = null;
    private Handler btServiceHandler = new BluetoothHandler();
    private boolean isRequestingBluetooth = false;

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int st = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            XLogger.getInstance().w(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED received! state = " + st);
            switch (st) {
                // Turning-off is handled as well as off, so checkBluetoothState runs as early as
                // possible.
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    XLogger.getInstance().w(TAG, "SHIT!!! ATTEMPT TO TURN OFF BLUETOOTH!!! ", true);
                    checkBluetoothState();
                    break;

                case BluetoothAdapter.STATE_ON:
                    XLogger.getInstance().i(TAG, "BLUETOOTH TURNED ON!!! ", true);
                    break;
            }
        }
    };
    // SERVICES and Handlers END

    private BroadcastReceiver dateTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                XLogger.getInstance().w(TAG, "DATE CHANGED!", true);
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                XLogger.getInstance().w(TAG, "TIME CHANGED!", true);
            }
        }
    };

    private BroadcastReceiver xtaximeterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lorbetro.xbt.ACTION_XTAXIMETER_STATE".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("$state")) {
                    processXtaximeterState(extras.getInt("$state"));
                }
            }
        }
    };

    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        // This matches LocationManager.PROVIDERS_CHANGED_ACTION, which fires when any location
        // provider is switched on or off.
        public static final String GPS_ENABLED_CHANGE_ACTION = "android.location.PROVIDERS_CHANGED";
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "GPS Status onReceive()");
            if (intent.getAction().equals(GPS_ENABLED_CHANGE_ACTION)) {
                XLogger.getInstance().w(TAG, "SHIT!!! Possible GPS status change! Checking GPS...", true);
                checkGpsAvailability();
            }
        }
    };

    /**
     * Every UI change from receivers and services goes through this main-thread handler, keyed by
     * msg.what. State 10 carries a byte state and optional restore and changeUI flags in its data
     * bundle.
     */
    private final Handler taxiUI_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    String infoMessage = (String) msg.obj;
                    MessageGenerator.showNotificationMessage(
                            XXXTaxiActivity.this.getApplicationContext(),
                            infoMessage,
                            Toast.LENGTH_SHORT);
                    break;

                case 5: {
                    XLogger.getInstance().i(TAG, "message box = " + (msg.obj).toString());
                    Intent intent = new Intent(XXXTaxiActivity.this, MessageBoxActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("$info", (msg.obj).toString());
                    bundle.putBoolean("$soundon", (msg.arg1 == 1 ? true : false));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }

                case 10: {
                    Log.d(TAG, "Handler received STATECHANGE message");
                    byte state = msg.getData().getByte("state");
                    boolean restore = msg.getData().getBoolean("restore", false);
                    boolean changeUI = msg.getData().getBoolean("changeUI", true);
                    Log.w("UI_UPDATE", "Updating State with " + (int) state);

                    // Any state other than not ready (3) cancels a pending auto get-ready. Only
                    // state 3 reschedules it, further down.
                    if (state != 3) {
                        stopAutoGetReady();
                    }
                    XXXTaxiActivity.this.updateDrawerMenu();

                    switch (state) {
                        case 3:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_not_ready);
                            // The restore flag marks a state reapplied without a fresh event, so
                            // playing or stopping sounds is skipped on a restore.
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                            }

                            XXXTaxiActivity.this.stopArrivalCountDown();

                            XXXTaxiActivity.this.setLayoutForState((byte) 3);

                            if (xmapView != null && xmapView.getVisibility() == View.VISIBLE)
                                rightPanelSetActive(R.id.layout_status);

                            if (xmapView != null) {
                                xmapView.destinationDisable();
                                xmapView.finalDestinationDisable();
                                xmapView.clearRoute();
                            }

                            XXXTaxiActivity.this.shutDownWaze();

                            // postponed auto get ready
                            if (CompanyInfo.getCompany().hasPermissionDisableNotReady() && isOnShift) {
                                scheduleAutoGetReady();
                            }
                            break;

                        case 2:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_ready);
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                            }

                            XXXTaxiActivity.this.stopArrivalCountDown();
                            XXXTaxiActivity.this.setLayoutForState((byte) 2);

                            if (xmapView != null && xmapView.getVisibility() == View.VISIBLE)
                                rightPanelSetActive(R.id.layout_status);

                            XXXTaxiActivity.this.shutDownWaze();

                            break;

                        case 10:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            // changeUI is false only when the sender asks to keep the current
                            // layout. The default from the bundle is true.
                            if (changeUI) {
                                XXXTaxiActivity.this.setLayoutForState((byte) 10);
                            }
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).playIncomingQueue();
                            }

                            XXXTaxiActivity.this.shutDownWaze();


                            break;

                        case 4:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            XXXTaxiActivity.this.rightPanelSetActive(R.id.layout_status);
                            XXXTaxiActivity.this.setLayoutForState((byte) 4);
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).playNewOrder();
                            }

                            SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                            if (sOrder != null) {
                                if (xmapView != null) {
                                    // The alternative pickup point is used only when both
                                    // coordinates are non-zero; otherwise the main pickup is
                                    // shown. The inner zero check repeats the outer one, so the
                                    // error dialog in that branch is never reached.
                                    if (sOrder.altFromLat != 0 && sOrder.altFromLon != 0) {
                                        xmapView.destinationShow(sOrder.altFromLat,sOrder.altFromLon);
                                        Location currentLocation = NavigationService.getCurrentLocation();
                                        if (currentLocation != null) {
                                            if (sOrder.altFromLat != 0 && sOrder.altFromLon != 0) {
                                                xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(), sOrder.altFromLat, sOrder.altFromLon);
                                            } else {
                                                showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                            }
                                        }
                                    } else {
                                        xmapView.destinationShow(sOrder.fromLat, sOrder.fromLon);
                                        Location currentLocation = NavigationService.getCurrentLocation();
                                        if (currentLocation != null) {
                                            // A zero latitude or longitude counts as having no
                                            // coordinates: no route is built and an error is
                                            // shown. The marker above is still placed.
                                            if (sOrder.fromLat != 0 && sOrder.fromLon != 0) {
                                                xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(), sOrder.fromLat, sOrder.fromLon);
                                            } else {
                                                showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                XLogger.getInstance().e(TAG, "new order, SO = null");
                            }

                            XXXTaxiActivity.this.shutDownWaze();

                            XXXTaxiActivity.this.refreshActiveOrder();
                            break;

                        case 5:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            XXXTaxiActivity.this.setLayoutForState((byte) 5);
                            break;

                        case 6:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            XXXTaxiActivity.this.setLayoutForState((byte) 6);

                            XXXTaxiActivity.this.shutDownWaze();

                            break;

                        case 9:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                            XXXTaxiActivity.this.setLayoutForState(state);

                            XXXTaxiActivity.this.shutDownWaze();

                            break;

                        case 7:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                            if (xmapView != null) {
                                xmapView.destinationDisable();
                            }
                            XXXTaxiActivity.this.setLayoutForState(state);
                            break;
                    }
                    break;
                }

                case 11: {
                    DriverShiftInfo info = (DriverShiftInfo) msg.obj;
                    tabShift.updateDriverShiftInfo(info);
                    break;
                }

                case 12: {
                    QueuePosition qPos = (QueuePosition) msg.obj;
                    if (qPos != null) {
                        AudioPlayer.getInstance(XXXTaxiActivity.this).playIncomingQueue();
                        // Queue fill is the share of drivers at or behind this place: place 1 of 4
                        // gives (1 - 0/4) * 100 = 100, place 4 of 4 gives (1 - 3/4) * 100 = 25. A
                        // qCount of zero divides a double by zero, and the cast then yields
                        // Integer.MAX_VALUE or 0.
                        int progress = (int) ((1.0 - (qPos.qPlace - 1.0) / qPos.qCount) * 100.0);
                        Log.d(TAG, "Set queue progress = " + progress);
                        progressQueue.setVisibility(View.VISIBLE);
                        progressQueue.setProgress(progress);
                        progressQueue.setText(qPos.toString());
                    } else {
                        progressQueue.setVisibility(View.INVISIBLE);
                        progressQueue.setProgress(0);
                        progressQueue.setText(getString(R.string.text_no_queue));
                    }
                    break;
                }

                case 13:
                    tabShift.updateDriverBalance((String) msg.obj);
                    break;

                case 7:
                    // A missing AVL flag defaults to -1, and that value matches no case and
                    // changes nothing.
                    int aflag = msg.getData().getInt("AVL", -1);
                    switch (aflag) {
                        case 0:
                            XLogger.getInstance().w("UI", "SHIT! AVL CONNECTION UNAVAILABLE!!!", true);
                            txtAvlIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));

                            // The warning is posted back to this handler as message 5, so it opens
                            // as a message box on a later loop pass.
                            if (taxiUI_handler != null) {
                                taxiUI_handler.obtainMessage(5,
                                        getString(R.string.msg_err_no_avl)).sendToTarget();
                            }

                            AudioPlayer.getInstance(XXXTaxiActivity.this).playNoAVL();

                            break;

                        case 1:
                            XLogger.getInstance().w("UI", "AVL CONNECTION AVAILABLE!!!", true);
                            txtAvlIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            break;
                    }
                    break;

                case 20: {
                    Bundle _bundle = new Bundle();
                    _bundle.putString("districts", (String) (msg.obj));
                    Intent _intent = new Intent(XXXTaxiActivity.this, ChooseDistrictActivity.class);
                    _intent.putExtras(_bundle);
                    startActivityForResult(_intent, 10);
                    break;
                }

                case 31: {
                    boolean notify = (boolean) msg.obj;

                    if (notify) {
                        AudioPlayer.getInstance(XXXTaxiActivity.this).playFPOAvailable();
                    }

                    // The free-order tab selector follows the container contents, whether or not a
                    // sound was played.
                    if (!FPOrdersContainer.isEmpty()) {
                        tabSelectorFpo.setVisibility(View.VISIBLE);
                    } else {
                        tabSelectorFpo.setVisibility(View.GONE);
                    }
                }
                break;

                case 14: {
                    Log.i(TAG, "updating driver finance info...");
                    DriverFinanceInfoResponse res = (DriverFinanceInfoResponse) msg.obj;
                    tabShift.updateDriverFinanceInfo(res);

                    // A non-zero ANSWER is shown to the driver as a toast. The finance tab is
                    // updated in either case.
                    if (res.ANSWER != 0) {
                        Toast.makeText(getApplicationContext(), res.getStatus(XXXTaxiActivity.this), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case 30:
                    AudioPlayer.getInstance(XXXTaxiActivity.this).playNewOrder();
                    setActiveOrderLayout(true);

                    requestArrivalTime();

                    if (xmapView != null) {
                        SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;

                        // Unlike state 4, this path does not check sOrder for null before reading
                        // its coordinates.
                        if (sOrder.altFromLat != 0 && sOrder.altFromLon != 0) {
                            xmapView.destinationShow(sOrder.altFromLat,sOrder.altFromLon);
                            Location currentLocation = NavigationService.getCurrentLocation();
                            if (currentLocation != null) {
                                if (sOrder.altFromLat != 0 && sOrder.altFromLon != 0) {
                                    xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(), sOrder.altFromLat, sOrder.altFromLon);
                                } else {
                                    showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                }
                            }
                        } else {
                            xmapView.destinationShow(sOrder.fromLat, sOrder.fromLon);
                            Location currentLocation = NavigationService.getCurrentLocation();
                            if (currentLocation != null) {
                                if (sOrder.fromLat != 0 && sOrder.fromLon != 0) {
                                    xmapView.createRoute(currentLocation.getLatitude(), currentLocation.getLongitude(), sOrder.fromLat, sOrder.fromLon);
                                } else {
                                    showErrorDialog(getString(R.string.msg_zero_dest_coords));
                                }
                            }
                        }
                    }
                    break;

                case 41:
                    // coordinates arrive as microdegrees
                    if (xmapView != null) {
                        // Example: arg1 = 54687157 becomes 54.687157 degrees. Message ints limit
                        // values to about ±2147 degrees, which covers every valid latitude and
                        // longitude.
                        xmapView.destinationShow(msg.arg1 / 1E06, msg.arg2 / 1E06);
                    }
                    refreshActiveOrder();
                    break;

                case 42:
                    if (tabChat != null) {
                        tabChat.onReceivedMessage(msg.obj.toString());
                    }
                    break;

                case 45: {
                    XLogger.getInstance().w(TAG, "forced order refresh...");

                    StateTaxi state = (StateTaxi) XConfiguration.getInstance().getState();
                    if (state.sOrder != null) {
                        txtOrderTime.setText(state.sOrder.time);
                    }
                    refreshActiveOrder();
                    break;
                }

                case 44:
                    Log.w(TAG, "reject order on broken connection...");
                    XLogger.getInstance().d(TAG, "ORDER REJECTED ON BROKEN CONNECTION", true);
                    // A reject after a broken connection only applies to a new (4) or accepted (5)
                    // order. In any other state the message is ignored.
                    if (XConfiguration.getInstance().getState().getCurrentState() != 4 &&
                            XConfiguration.getInstance().getState().getCurrentState() != 5) {
                        XLogger.getInstance().w(TAG, "No reject in this irder state", true);
                        break;
                    }

                    resetLayouts();
                    // Layouts are reset before the service command, so the UI is already cleared
                    // when the state change arrives from the service.
                    TaxiManagerService.handleUICmd(2);

                    showMessageBox(getString(R.string.msg_broken_conn_reject));
                    break;

                case 48:
                    XLogger.getInstance().w(TAG, "handler - rso verify passengers...");
                    requestRideSharedPassengers();
                    break;

                case 43:
                    Log.i(TAG, "order cancelled received...");
                    revertRSOrder();
                    revertTaximeter();
                    break;

                case 16: {
                    Log.i(TAG, "updating driver transaction history...");
                    GetShiftTransactionHistoryResponse res = (GetShiftTransactionHistoryResponse) msg.obj;
                    break;
                }

                case MSG_BUTTON_TRIGGER:
                    Log.i(TAG, "button trigger");
                    ((Button) msg.obj).setEnabled(true);
                    break;
            }
        }
    };

    private int mFailedGetReadyCounter = 0;

    /**
     * Repeated auto get-ready attempt, run while the company forbids staying not ready. Three
     * counted attempts lead to forced shift termination.
     */
    private Runnable mAutoGetReadyRunnable = new Runnable() {
        @Override
        public void run() {
            XLogger.getInstance().w(TAG, "auto get ready try = " + mFailedGetReadyCounter);

            // The counter is checked before the state test below, so termination fires on the run
            // after the third attempt. The code after this block still runs in that same call and
            // may count a fourth attempt.
            if (mFailedGetReadyCounter == 3) {
                stopAutoGetReady();

                XLogger.getInstance().e(TAG, "Forced shift termination!", true);
                // Stop comms is broadcast first, so drvRegReceiver stops the taxi manager service
                // before the termination screen opens.
                Intent intent = new Intent("ACTION_STOP_COMMS");
                sendBroadcast(intent);
                // Request code 51 matches the termination screen started below, so a copy that is
                // already open is closed before a new one is launched.
                finishActivity(51);

                Bundle bundle = new Bundle();
                bundle.putString("$reason", getString(R.string.msg_terminate_shift_notready));

                intent = new Intent(XXXTaxiActivity.this, DriverForcedTermination.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, 51);
            }

            byte state = XConfiguration.getInstance().getState().getCurrentState();
            Log.d(TAG, "current state = " + state);

            // An auto attempt is made only while not ready (state 3) and with no shift
            // prolongation pending. Otherwise the try is logged and not counted.
            if (!XBTConfig.isProlongingShift && state == 3) {
                // The reminder box shows once, on the third attempt, when two tries have already
                // passed without leaving state 3.
                if (mFailedGetReadyCounter == 2) {
                    showMessageBox(getString(R.string.msg_get_ready));
                }

                // The counter is only ever incremented here, so it keeps counting across repeated
                // scheduling until stopAutoGetReady clears the chain.
                mFailedGetReadyCounter += 1;
                handleGetReadyPressed(true);
            } else {
                Log.e(TAG, "try failed, current state isn't not ready or prolong shift is present");
            }
        }
    };
}
