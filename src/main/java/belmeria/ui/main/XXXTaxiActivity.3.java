package belmeria.ui.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import java.util.Calendar;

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
import lorbetro.tariffswitcher.TariffSwitcher;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.BankType;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.xbt.XbtService;
import lorbetro.zones.ZoneCalculator;
import belmeria.megachat.MegaChatLayout;
import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.network.ChatParser;
import belmeria.megachat.network.ChatSynchronizator;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.Serializer;
import belmeria.utils.XLogger;

public class XXXTaxiActivity extends XbtBaseActivity
        implements View.OnClickListener, XBT_Interface, SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener {
    // application wide alarmManager
    private AlarmManager alarmManager;
    // application wide alarm intent
    private PendingIntent alarmPendingIntent;
    // Messenger
    private ChatSynchronizator chat;
    private Dialog dialogXtaximeterDisconnected;
    SoftTaximeterLayout layoutSoftTax;
    private NavigationView mNavigationView;
    private MegaChatLayout tabMegaChat;
    private TextView txtXtaximeterIndicator;
    private boolean wasCleanExit;
    private boolean isOnShift; // shift send flag
    private boolean firstStatusSync;
    private boolean gpsNotificatorStarted;
    private Intent taxiManagerServiceIntent;
    private Intent navigationServiceIntent;
    private Handler navigationHandler;
    private boolean isRequestingBluetooth;
    private BroadcastReceiver xtaximeterStateReceiver;
    private final Handler taxiUI_handler;

    /**
     * Arms a repeating RTC_WAKEUP alarm that fires alarmPendingIntent every 5 minutes (5 * 60 *
     * 1000 = 300000 ms), starting 300000 ms from now, so the first check comes one full interval
     * after start. The gpsNotificatorStarted flag makes repeated calls a no-op, so only one alarm
     * is ever registered through this method.
     */
    private void startGpsAbsenceNotificator() {
        if (gpsNotificatorStarted) return;
        gpsNotificatorStarted = true;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, 5 * 60 * 1000);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                5 * 60 * 1000, alarmPendingIntent);
        Log.d("XTAXI", "Gps notificator started");
    }

    /**
     * Cancels the repeating alarm only if this activity started it; calling it twice, or before
     * any start, does nothing. The flag is cleared before cancel so a following start can arm it
     * again.
     */
    private void stopGpsAbsenceNotificator() {
        if (!gpsNotificatorStarted) {
            return;
        }
        gpsNotificatorStarted = false;
        alarmManager.cancel(alarmPendingIntent);
        Log.d("XTAXI", "Gps notificator stopped");
    }


    /**
     * Sets up everything that depends on an open driver shift. Order matters:
     * XBTConfig.driverShiftInfo is assigned before the UI message and before
     * displayDriverInfoInDrawer, which reads it back, and the soft taximeter tariffs and listener
     * are set before its backup is restored and the layout refreshed.
     */
    private void processDriverShiftInfo(DriverShiftInfo driverShiftInfo) {
        XLogger.getInstance().d("XTAXI", "processDriverShiftInfo", true);

        // A false wasCleanExit means the previous run did not end through a clean exit, so the
        // driver is warned before the shift resumes.
        if (!wasCleanExit) {
            showEmergencyLaunchMessage();
        }

        PaycheckContainer.loadFromFile();
        isOnShift = true;

        startTaxiManagerService();

        XBTConfig.driverShiftInfo = driverShiftInfo;

        // start MegaChat if allowed
        if (CompanyInfo.getCompany().getChatType() == 2) {
            startMegaChat(driverShiftInfo.car);
        }

        if (CompanyInfo.getCompany().hasCalibratorConfig()) {
            Calibrator.initialize(CompanyInfo.getCompany().getCalibratorConfig());
        }

        // The SOFT taximeter works with two decimal places: a correction factor of 100 turns a
        // value such as 12.34 into 1234, and "%.2f" prints it back as "12.34".
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            XBTConfig.decimalPlaces = 2;
            XBTConfig.decimalCorrection = 100;
            XBTConfig.decformat = "%.2f";
            SoftTaximeter.initializeTariffs(driverShiftInfo.tariffs);
            SoftTaximeter.setSoftTaximeterListener(this);
            SoftTaximeter.setPriceCorrectionEpsilon(CompanyInfo.getCompany().getStaxEpsilon());
            SoftTaximeter.setStaxPriceStep(CompanyInfo.getCompany().getStaxStep());
            SoftTaximeter.setVelocityThreshold(CompanyInfo.getCompany().getStaxVelocityThreshold());
            // The tariff-switcher permission is passed as the argument that disables manual tariff
            // switching, so with that permission the switcher, not the driver, picks the tariff.
            SoftTaximeter.disableManualTariffSwitch(CompanyInfo.getCompany().hasPermissionTariffSwitcher());
            SoftTaximeter.distanceCheckRequired(CompanyInfo.getCompany().hasPermissionCheckOrderDistance());
            SoftTaximeter.setAllowReceiptNumberCorrection(CompanyInfo.getCompany().hasPermissionStaxNumCorrection());


            // layoutSoftTax is only looked up and made visible for SOFT companies;
            // refreshSoftTaximeter dereferences it directly, so it must only be called after this
            // branch has run.
            layoutSoftTax = findViewById(R.id.layout_stax);
            layoutSoftTax.setVisibility(View.VISIBLE);
            layoutSoftTax.setCompanyLogo(CompanyInfo.getCompany().getLogo());

            // The restore runs only when a saved backup exists; with no "stax.xmain" file the soft
            // taximeter keeps the freshly initialized tariffs and a warning is logged.
            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                XLogger.getInstance().d("XTAXI", "restore S-TAX");
                STAXBackupStructure stxBackup = (STAXBackupStructure) Serializer.load("stax.xmain");
                if (stxBackup != null)
                    SoftTaximeter.restoreSTAX(stxBackup);
                else
                    XLogger.getInstance().w("XTAXI", "no backup");
                XLogger.getInstance().d("XTAXI", "finish restore S-TAX");
            }

            refreshSoftTaximeter();
        }

        if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
            // Switches and zones are loaded together, and only when the shift data carries them;
            // without tariffSwitches both stay as they were.
            if (driverShiftInfo.tariffSwitches != null) {
                TariffSwitcher.initializeTariffs(driverShiftInfo.tariffSwitches.SWITCHES);
                ZoneCalculator.initializeZones(driverShiftInfo.tariffSwitches.ZONES);
            }
        }


        // The stored car label has the form "car (driver)", e.g. car "123" and driver "Ann" give
        // "123 (Ann)".
        XConfiguration.getInstance().getState().setCurrentCarNumber(
                driverShiftInfo.car + " (" + driverShiftInfo.driverName + ")");

        // Message 11 carries the shift info to the UI handler, so the screen update runs on that
        // handler's thread rather than inline here.
        taxiUI_handler.obtainMessage(11, driverShiftInfo).sendToTarget();

        // Reopens the external navigation to the destination when the restored state is 5, so the
        // route is back after the shift is reloaded.
        if (((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState() == 5) {
            openWazeForDestination();
        }

        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        XBTConfig.isProlongingShift = false;

        // For TAX85 meters firstStatusSync is set before the trip info is read, so the reply can
        // be treated as the first status sync of the shift.
        if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
            XLogger.getInstance().d("XTAXI", "READ TRIP INFO [from driver registration broadcast]");
            firstStatusSync = true;
            TaximeterController.readTripInfo();
        }

        // Auto get-ready is only scheduled when the company has this permission and the driver is
        // currently in state 3.
        if (CompanyInfo.getCompany().hasPermissionDisableNotReady()
                && XConfiguration.getInstance().getState().getCurrentState() == 3) {
            scheduleAutoGetReady();
        }

        displayDriverInfoInDrawer();
    }

    private void refreshSoftTaximeter() {
        layoutSoftTax.refresh();
    }

    /**
     * The Intent is created once and reused; startService runs on a short-lived background thread,
     * so the service may start after this method has returned.
     */
    private void startTaxiManagerService() {
        if (taxiManagerServiceIntent == null) {
            taxiManagerServiceIntent = new Intent(this, TaxiManagerService.class);
        }

        new Thread("") {
            @Override
            public void run() {
                startService(taxiManagerServiceIntent);
            }
        }.start();

    }

    /**
     * The UI listener is removed before the service is stopped; clearing the Intent afterwards
     * lets a later start create a new one.
     */
    private void stopTaxiManagerService() {
        if (taxiManagerServiceIntent != null) {
            TaxiManagerService.removeUIUpdateListener();
            stopService(taxiManagerServiceIntent);
            taxiManagerServiceIntent = null;
        }
    }


    /*
     * MegaChat
     */

    private void startMegaChat(String carNumber) {
        XLogger.getInstance().i("XTAXI", "Starting MegaChat for " + carNumber, true);
        MegaChatConfig.ipAddress = CompanyInfo.getCompany().getChatIpAddress();
        MegaChatConfig.port = CompanyInfo.getCompany().getChatPort();
        MegaChatConfig.archiveReceived = false;
        MegaChatConfig.login = carNumber;
        MegaChatConfig.addrVersion = 0;
        ChatParser.setChatInterface(tabMegaChat);
        chat = new ChatSynchronizator();
        chat.startChatSynchronization();
    }

    /**
     * The parser interface is detached first so no message reaches the tab after stop; chat may be
     * null when MegaChat was never started.
     */
    private void stopMegaChat() {
        ChatParser.removeChatInterface();
        if (chat != null) {
            chat.stopChatSynchronization();
        }
    }

    /**
     * Fine and coarse location are always required; from API 29 background location is required
     * too. If any is missing, permissions are requested and the service is not started in this
     * call.
     */
    private void startNavigationService() {
        // check run-time permissions
        boolean shouldRequestPermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= 29) { // Android 10+
            shouldRequestPermissions = shouldRequestPermissions
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

        if (shouldRequestPermissions) {
            requestAccessLocationPermissions();
            return;
        }

        if (navigationServiceIntent == null) {
            navigationServiceIntent = new Intent(this, NavigationService.class);
        }

        new Thread("Navigation Thread") {
            @Override
            public void run() {
                startService(navigationServiceIntent);
            }
        }.start();

        // The handler is attached right after the start thread is launched, so it may be set
        // before the service has actually started.
        NavigationService.setNavigationHandler(navigationHandler);
    }

    private void stopNavigationService() {
        NavigationService.removeNavigationHandler();
        if (navigationServiceIntent != null) {
            stopService(navigationServiceIntent);
            navigationServiceIntent = null;
        }
    }

    /*
     * XbtService methods
     */

    private void startXBTService() {
        // The receiver for xtaximeter state broadcasts is registered only when this package needs
        // the xtaximeter, and the current state is applied at once so the indicator does not wait
        // for the first broadcast.
        if (XBTConfig.requiresXtaximeter(getPackageName())) {
            registerReceiver(xtaximeterStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_XTAXIMETER_STATE"));
            processXtaximeterState(XbtService.getXtaximeterState());
        }
    }

    private void stopXBTService() {
        ((XTaxiApplication) getApplication()).stopXBTService();
    }

    private void stopD200Service() {
        ((XTaxiApplication) getApplication()).stopD200Service();
    }

    /**
     * Returns true only when an adapter exists and is enabled. When Bluetooth is off, a driver in
     * state 2 is sent UI command 2, and one system enable request (request code 30) is shown;
     * isRequestingBluetooth blocks further requests while that one is pending.
     */
    private boolean checkBluetoothState() {
        Log.d("XTAXI", "Checking Bluetooth state");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Oops, Bluetooth is not enabled
            XLogger.getInstance().w("XTAXI", "BLUETOOTH IS TURNED OFF! SWITCHING TO NOT READY!", true);

            if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
                XLogger.getInstance().i("XTAXI", "BlueTooth is not enabled. Trying to enable BlueTooth...");
                TaxiManagerService.handleUICmd(2);
            }

            if (!isRequestingBluetooth) {
                isRequestingBluetooth = true;

                XLogger.getInstance().w("XTAXI", "BlueTooth is not enabled. Trying to enable BlueTooth...");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 30);

            } else {
                XLogger.getInstance().w("XTAXI", "request Bluetooth already in progress");
            }

            return false;
        }

        Log.d("XTAXI", "Bluetooth OK");
        return true;
    }

    /**
     * The dialog cannot be dismissed without pressing the button, which opens the system Bluetooth
     * settings and then ends the app through shutDownCleanExit.
     */
    private void bluetoothErrorShutdown (final String errMsg) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage("Bluetooth Error");
        dlgAlert.setCancelable(false);
        dlgAlert.setMessage(errMsg);
        dlgAlert.setPositiveButton(getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        XLogger.getInstance().w("XTAXI", errMsg + " Exitting...", true);
                        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                        shutDownCleanExit();
                    }
                });
        dlgAlert.create().show();
    }

    /**
     * Any state other than 1 counts as disconnected: the indicator turns red and the blocking
     * warning is shown. State 1 turns it green and dismisses a warning that is still open.
     */
    private void processXtaximeterState(int state) {
        XLogger.getInstance().d("XTAXI", "xtaximeter state = " + state);
        if (state != 1) {
            txtXtaximeterIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
            showTaximeterDisconnectedWarning();
        } else {
            txtXtaximeterIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
            if (dialogXtaximeterDisconnected != null) {
                dialogXtaximeterDisconnected.dismiss();
                dialogXtaximeterDisconnected = null;
            }
        }
    }

    /**
     * The warning cannot be cancelled by back or an outside touch; the only way out is restarting
     * the app through shutDownCleanExit. The dialog is kept in a field so a later connected state
     * can dismiss it.
     */
    private void showTaximeterDisconnectedWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(lorbetro.xbt2.R.string.msg_xtaximeter_disconnected)
                .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                .setPositiveButton(getString(lorbetro.xbt2.R.string.btn_restart_app), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        XLogger.getInstance().d("XTAXI", "Restart app pressed");
                        shutDownCleanExit();
                    }
                });
        dialogXtaximeterDisconnected = builder.create();
        dialogXtaximeterDisconnected.setCancelable(false);
        dialogXtaximeterDisconnected.setCanceledOnTouchOutside(false);
        dialogXtaximeterDisconnected.show();
    }

    /**
     * The title reads "<app name> <versionName>"; if the package info cannot be read the title
     * stays unchanged and the error is logged.
     */
    private void setAppVersionAsTitle() {
        PackageInfo pinfo;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pinfo != null) {
                setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), pinfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("XTAXI", "cannot get package info", ex);
        }
    }

    private void displayDriverInfoInDrawer() {
        View headerView = mNavigationView.getHeaderView(0);
        TextView txtDriverName = headerView.findViewById(R.id.txt_header_user_name);
        // Shows an empty name when no shift info has been loaded yet.
        txtDriverName.setText(XBTConfig.driverShiftInfo != null ? XBTConfig.driverShiftInfo.driverName : "");
    }

    /**
     * Each menu group is shown and enabled together, or hidden and disabled together, based on the
     * company config; with no company loaded every config-driven item is hidden.
     */
    private void configureDrawer(Toolbar toolbar) {
        XLogger.getInstance().d("XTAXI", "configureDrawer()");

        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().hasTelephonyConfig()) {
            mNavigationView.getMenu().findItem(R.id.nav_group_telephony)
                    .setVisible(true)
                    .setEnabled(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_group_telephony)
                    .setVisible(false)
                    .setEnabled(false);
        }

        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getPosType() != 0) {
            mNavigationView.getMenu().findItem(R.id.nav_group_pos)
                    .setVisible(true)
                    .setEnabled(true);

        } else {
            mNavigationView.getMenu().findItem(R.id.nav_group_pos)
                    .setVisible(false)
                    .setEnabled(false);
        }
        // Void and batch copy appear only for POS type 1 together with a SWED bank.
        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getPosType() == 1 && CompanyInfo.getCompany().getBankType() == BankType.SWED) {
            mNavigationView.getMenu().findItem(R.id.nav_void)
                    .setVisible(true)
                    .setEnabled(true);
            mNavigationView.getMenu().findItem(R.id.nav_batch_copy)
                    .setVisible(true)
                    .setEnabled(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_void)
                    .setVisible(false)
                    .setEnabled(false);
            mNavigationView.getMenu().findItem(R.id.nav_batch_copy)
                    .setVisible(false)
                    .setEnabled(false);
        }

        if (CompanyInfo.getCompany() != null && !TextUtils.isEmpty(CompanyInfo.getCompany().getMapLink())) {
            mNavigationView.getMenu().findItem(R.id.nav_map_download)
                    .setVisible(true)
                    .setEnabled(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_map_download)
                    .setVisible(false)
                    .setEnabled(false);
        }

        // The loyalty check needs both a non-empty CCS IP and a non-zero port.
        if (CompanyInfo.getCompany() != null && (!CompanyInfo.getCompany().getCcsIp().equals("") && CompanyInfo.getCompany().getCcsPort() != 0)) {
            mNavigationView.getMenu().findItem(R.id.nav_loyalty_check)
                    .setVisible(true)
                    .setEnabled(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_loyalty_check)
                    .setVisible(false)
                    .setEnabled(false);
        }

        if (CompanyInfo.IS_DEBUGGABLE) {
            mNavigationView.getMenu().findItem(R.id.nav_test)
                    .setVisible(true)
                    .setEnabled(true);
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_test)
                    .setVisible(false)
                    .setEnabled(false);
        }
    }

    /**
     * Unlike configureDrawer, items here are only changed when their feature is enabled; otherwise
     * they keep whatever visibility they already had.
     */
    private void updateDrawerMenu() {
        XLogger.getInstance().d("XTAXI", "updateDrawerMenu()");

        if (CompanyInfo.getCompany().hasTelephonyConfig()) {
            if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder()) {
                mNavigationView.getMenu().findItem(R.id.nav_call_client)
                        .setVisible(true)
                        .setEnabled(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_call_client)
                        .setVisible(false)
                        .setEnabled(false);
            }
        }

        // In states 2, 3, 6, 7 and 10 the card item is only shown when the matching restriction
        // allows it and is never hidden there, so it keeps its earlier visibility; all other
        // states hide it. In states 6, 7 and 10 an active ride-share order keeps it from being
        // shown.
        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getCardUnifiedProcessType() != 0) {
            switch (XConfiguration.getInstance().getState().getCurrentState()) {
                case 2:
                    if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionReady()) {
                        mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                                .setVisible(true)
                                .setEnabled(true);
                    }
                    break;

                case 3:
                    if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionNotReady()) {
                        mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                                .setVisible(true)
                                .setEnabled(true);
                    }
                    break;

                case 6:
                    if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWaitClient()
                            && !((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                        mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                                .setVisible(true)
                                .setEnabled(true);
                    }
                    break;

                case 7:
                    if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWithClient()
                            && !((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                        mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                                .setVisible(true)
                                .setEnabled(true);
                    }
                    break;

                case 10:
                    if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionCallback()
                            && !((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                        mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                                .setVisible(true)
                                .setEnabled(true);
                    }
                    break;

                default:
                    mNavigationView.getMenu().findItem(R.id.nav_card_unified_process)
                            .setVisible(false)
                            .setEnabled(false);
                    break;
            }
        }

        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().hasPermissionCancelOrder()) {
            // Cancelling an order is offered only in states 4, 5 and 6.
            if (XConfiguration.getInstance().getState().getCurrentState() == 4
                    || XConfiguration.getInstance().getState().getCurrentState() == 5
                    || XConfiguration.getInstance().getState().getCurrentState() == 6) {
                mNavigationView.getMenu().findItem(R.id.nav_cancel_order)
                        .setVisible(true)
                        .setEnabled(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_cancel_order)
                        .setVisible(false)
                        .setEnabled(false);
            }
        }

        if (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().hasPermissionAdjustCoords()) {
            if (XConfiguration.getInstance().getState().getCurrentState() == 6) {
                mNavigationView.getMenu().findItem(R.id.nav_adj_coords)
                        .setVisible(true)
                        .setEnabled(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_adj_coords)
                        .setVisible(false)
                        .setEnabled(false);
            }
        }
    }

}
