/*
 * Runs the driver's main screen for a taxi shift. It restores the last order and state from
 * Serializer files and XSETTINGS preferences, sets up the shift from the DriverShiftInfo it was
 * launched with, and starts the navigation and server services. Events from TaxiManagerService
 * (through a Taxi_UI_UpdateListener), NavigationService, XbtService and several broadcast
 * receivers become messages for main-thread Handlers, which switch layouts, tabs, map marks and
 * sounds by the numeric order state held in the StateTaxi from XConfiguration. Taximeter events,
 * from a TAX85 device or the soft taximeter, are reconciled with that state by comparing receipt
 * numbers saved in tripinfo.xmain and by sending numbered commands through
 * TaxiManagerService.handleUICmd. Exits go through shutDownCleanExit or the error paths, which
 * stop services and save a clean-exit flag, while onDestroy always runs emergencyShutDown, so most
 * cleanup steps can run twice.
 */
package belmeria.ui.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import java.util.concurrent.ScheduledExecutorService;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.softtaximeter.ui.SoftTaximeterLayout;
import lorbetro.integration.XBT_Interface;
import lorbetro.ui.generics.XbtBaseActivity;
import belmeria.map.XMap;
import belmeria.megachat.MegaChatLayout;
import belmeria.megachat.network.ChatSynchronizator;
import belmeria.ui.ChatLayout;
import belmeria.ui.TextProgressBar;
import belmeria.ui.shift.ShiftDetailsTabLayout;
import belmeria.utils.OrderDataCheck;
import belmeria.waze.WazeIntegrator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import dalrotro.xtaxi.R;
import lorbetro.cache.PaycheckContainer;
import lorbetro.calibrator.Calibrator;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.structures.STAXBackupStructure;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.tariffswitcher.TariffSwitcher;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.zones.ZoneCalculator;
import belmeria.media.AudioPlayer;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.ui.ChooseDistrictActivity;
import belmeria.ui.MessageBoxActivity;
import belmeria.ui.MessageGenerator;
import belmeria.ui.driverreg.DriverForcedTermination;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.QueuePosition;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import androidx.appcompat.widget.Toolbar;
import java.util.Calendar;
import lorbetro.utils.BankType;
import lorbetro.xbt.XbtService;
import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.network.ChatParser;
import belmeria.ui.XTaxiApplication;
import android.content.SharedPreferences;
import androidx.appcompat.app.ActionBarDrawerToggle;
import lorbetro.integration.XBT_Integration;
import lorbetro.media.XbtAudioManager;
import lorbetro.utils.AppPaths;
import belmeria.map.mapsforge.XMapMapsforgeLayout;
import belmeria.map.webmap.WebMapLayout;
import belmeria.network.Taxi_UI_UpdateListener;
import belmeria.preferences.PrefsActivity;
import belmeria.rideshare.RideSharingManager;
import belmeria.ui.FreeOrderActivity;
import belmeria.utils.CustomExceptionHandler;
import android.provider.Settings;
import java.util.ArrayList;
import lorbetro.clicktaxi.structures.RSOrder;
import lorbetro.utils.TripRuntimeSettings;
import belmeria.navigation.FakeGpsChecker;
import belmeria.ui.ProhibitedAppAlertActivity;
import android.view.MenuItem;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.dev.pos.point.ui.BatchCopyActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.dev.pos.point.ui.ManualVoidActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.network.CcsSender;
import lorbetro.ui.CardUnifiedRequestActivity;
import lorbetro.ui.LoyaltyInformationActivity;
import belmeria.telephony.TodoCallback;
import belmeria.telephony.TodoCallback.CallbackTarget;
import belmeria.ui.AdjustCoordsActivity;
import belmeria.ui.ConfigurationChangeConfirmationActivity;
import belmeria.ui.Info;
import belmeria.ui.ShutdownConfirmationActivity;
import belmeria.ui.TerminalWaitActivity;
import belmeria.utils.XTrackManager;
import android.graphics.Typeface;
import java.util.Locale;
import lorbetro.dev.softtaximeter.ui.SoftTaxManualPriceCorrection;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.network.TcpCommandHandler;
import belmeria.mtis.MtisPaymentActivity;
import belmeria.ui.FreeOrderListActivity;
import belmeria.utils.FinanceType;
import belmeria.utils.Utils;
import android.app.Activity;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.network.structures.Waypoint;
import lorbetro.ui.TariffVerificationActivity;
import belmeria.cityguide.CityGuideIntegrator;
import belmeria.ui.MapDownloaderActivity;
import belmeria.utils.TaximeterInfo;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import androidx.core.app.ActivityCompat;
import com.google.android.material.snackbar.Snackbar;
import java.util.List;
import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.RideSharedPassengersResponse;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.dev.taximeter.ui.SetExtrasActivity;
import lorbetro.ui.CardUnifiedAutoRequestActivity;
import lorbetro.ui.RequestAdditionalOrderInfoActivity;
import android.graphics.Color;
import android.net.Uri;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import belmeria.telephony.RequestCallActivity;
import belmeria.telephony.TelephonyConfig;

/**
 * Main taxi activity. Holds the action strings, request and result codes,
 * message identifiers and the field set used by the screen: views, tabs,
 * timers, receivers and handlers.
 */
@SuppressWarnings("deprecation")
public class XXXTaxiActivity
        extends XbtBaseActivity
        implements
        View.OnClickListener,
        XBT_Interface,
        SoftTaximeterInterface,
        NavigationView.OnNavigationItemSelectedListener {


    /**
     * onResume and onBackPressed pass the literal values 777 and 666 to startActivityForResult,
     * and onActivityResult matches them through CODE_CONFIGURATION_CHANGED and
     * REQUEST_SHUTDOWN_CODE, declared further down. All three places must keep the same numbers,
     * or a confirmed shutdown or configuration change would arrive under a code that no branch
     * handles and be dropped silently by the default case.
     */
    private static final int CODE_CFG_CHANGE = 777;//codes for onActivityResult for starting/terminating sub-activities
    private static final int CODE_SHUTDOWN = 666;//codes for onActivityResult for starting/terminating sub-activities

    private static final int CARD_CHECK = 1;
    private static final int CARD_MAKE_ORDER = 2;

    /**
     * Handler message 20 starts ChooseDistrictActivity with the literal 10, and its result is
     * handled under REQUEST_COMPANY_LIST, which is also 10. Request codes and handler message
     * codes are separate number spaces, so the same small numbers appearing in both cause no
     * clash.
     */
    private static final int CHOOSE_DISTRICT = 10;

    /**
     * CODE_CCS_GEOCODER and CODE_CREATE_ROUTE have the same values as GEOCODER_CCS (802) and
     * CITYGUIDE (803), the names onActivityResult switches on. A screen returning under 802 adds a
     * selected waypoint to the order, and one returning under 803 prepares city-guide route
     * points.
     */
    public static final int CODE_GEOCODER = 801;
    public static final int CODE_CCS_GEOCODER = 802;
    public static final int CODE_CREATE_ROUTE = 803;
    public static final int CODE_SPEECH = 800;

    /**
     * click_setExtras starts SetExtrasActivity with 901, and taximeterState closes that screen
     * with finishActivity(901) as soon as the taximeter reports state 5, so the extras screen
     * never stays open past that state.
     */
    public static final int CODE_EXTRAS = 901;

    /**
     * 51 is the request code of the DriverForcedTermination screen. The auto get-ready runnable
     * and wrongTime both call finishActivity(51) before starting a new one, so at most one such
     * screen is open, and onActivityResult treats an OK result under REQUEST_CLOSE_CODE, also 51,
     * as a finished shift and exits.
     */
    public static final int DRIVER_UNREG = 51;
    /**
     * Extra key for the serialized DriverShiftInfo. onCreate reads it from the launching intent
     * and drvRegReceiver reads it from a registration broadcast; a launch whose intent lacks it
     * ends in shutDownWithError.
     */
    public static final String ARG_DRIVER_SHIFT = "$shiftinfo";
    /**
     * When drvRegReceiver gets this action it ends the app through shutDownCleanExit, which still
     * waits if a bank connection is open.
     */
    public static final String ACTION_DRV_REG_EXIT = "ACTION_DRV_REG_EXIT";


    /**
     * These values match REQUEST_ADDITIONAL_INFO (5), AUTO_CARD_PROCESS (6) and
     * CODE_KICK_PASSENGER (8) further down. requestAddOrderInfo and requestAutoCardProcess start
     * their screens with the literals 5 and 6, and both results mark a step in orderDataCheck; 7
     * and 9 are the ride-share passenger and payment results handled in onActivityResult.
     */
    public static final int CODE_ADD_ORDER_INFO = 5;
    public static final int CODE_AUTO_CARD = 6;
    public static final int CODE_RS_PASSENGERS = 7;
    public static final int CODE_RS_CT_PAYMENT = 9;
    public static final int CODE_RS_KICK_PASSENGER = 8;

    /**
     * emergencyShutDown closes any activity started with this code, calling finishActivity(106)
     * both at its beginning and at its end.
     */
    public static final int CODE_DRIVER_REG = 106;//code for onActivityResult after driver registration

    /**
     * Message codes for taxiUI_handler. The handler switches on the bare numbers, so these names
     * only document which case is which. 48 is posted by the taximeter callbacks so that
     * requestRideSharedPassengers runs on the main thread, and 44 rejects an order only in states
     * 4 and 5.
     */
    private static final int MESSAGE_LOCATION_ADJUSTMENT = 41;
    private static final int MESSAGE_CHAT = 42;
    private static final int MESSAGE_ORDER_CANCELLED = 43;
    private static final int MESSAGE_ORDER_REJECTED_BROKEN_CONNECTION = 44;
    private static final int MESSAGE_ORDER_REFRESH_FORCED = 45;
    private static final int MESSAGE_RSO_VERIFY_PASSENGERS = 48;

    //handler tags
    private static final int MESSAGE_SHOW_INFO_MESSAGE = 5;
    /**
     * In taxiUI_handler, 6 shows a short notification and 5 opens MessageBoxActivity, where arg1
     * equal to 1 turns its sound on. 7 and 10 carry their data in a Bundle rather than in obj: the
     * AVL flag for 7, and the state, restore and changeUI values for 10.
     */
    private static final int MESSAGE_SHOW_NOTIFICATION_MESSAGE = 6;
    private static final int MESSAGE_UPDATE_AVL_STATE = 7;
    private static final int MESSAGE_UPDATE_STATE = 10;
    /**
     * Whatever the name says, the handler's case 11 takes a DriverShiftInfo in obj and passes it
     * to the shift tab; both processDriverShiftInfo and drvRegReceiver post it that way.
     */
    private static final int MESSAGE_UPDATE_CAR_NUMBER = 11;
    private static final int MESSAGE_UPDATE_QUEUE = 12;
    /**
     * Code 30 runs the new free-processing-order flow (sound, active order layout, arrival-time
     * choice, route to pickup). Code 31 shows or hides the free-order tab from FPOrdersContainer,
     * and its Boolean obj only decides whether a sound plays first.
     */
    private static final int MESSAGE_SHOW_NEW_FPO = 30;
    private static final int MESSAGE_SHOW_FPO_AVAILABILITY = 31;
    /**
     * 13 carries the balance text for the shift tab and 14 a DriverFinanceInfoResponse; a non-zero
     * ANSWER in that response also shows its status as a short toast.
     */
    private static final int MESSAGE_UPDATE_BALANCE = 13;
    private static final int MESSAGE_UPDATE_DRIVER_FINANCE_INFO = 14;
    private static final int MESSAGE_UPDATE_DRIVER_BALANCE_INFO = 15;
    private static final int MESSAGE_UPDATE_DRIVER_TRANSACTION_HISTORY = 16;

    public static final String ACTION_DRV_REG = "ACTION_DRV_REG";

    /**
     * checkBluetoothState starts the system enable-Bluetooth request with the literal 30.
     * isRequestingBluetooth stays true from that moment until onActivityResult sees an OK result
     * for this code, so repeated checks while the system dialog is open do not stack further
     * requests.
     */
    private static final int REQUEST_ENABLE_BT = 30;

    // GPS absence notification timing, in milliseconds
    private static final int GPS_ABSENCE_NOTIFICATION_DELAY = 300000;
    /**
     * 300000 ms is 5 minutes; startGpsAbsenceNotificator computes the same figure as 5 * 60 * 1000
     * for both the first delay and the repeat interval, so the two must be changed together.
     */
    private static final int GPS_ABSENCE_NOTIFICATION_INTERVAL = 300000;
    /**
     * onCreate uses this same action string for the broadcast PendingIntent and for
     * alarmReceiver's IntentFilter; the alarm reaches the receiver only while both strings match
     * exactly.
     */
    private static final String GPS_ABSENCE_NOTIFY_ACTION = "dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION";

    private static final int ORDER_TIMEOUT = 60000;

    private static final long DESTINATION_APPROACH_EPSILON = 1000L;//1 second difference accepted as zero

    /**
     * Sent by the auto get-ready runnable and by wrongTime. drvRegReceiver answers it with
     * stopTaxiManagerService, which stops server communication while the activity stays open to
     * show the termination screen.
     */
    public static final String ACTION_STOP_COMMS = "ACTION_STOP_COMMS";
    /**
     * Both are created in onCreate. The pending intent is built with FLAG_CANCEL_CURRENT, so each
     * onCreate replaces any earlier one for the same action, and stopGpsAbsenceNotificator cancels
     * the alarm through this same object.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;
    /**
     * Shows the driver's queue position: handler case 12 sets its percentage and text, and
     * setActiveOrderLayout resets it to 0 with the no-queue text whenever an order becomes active
     * or ends.
     */
    private TextProgressBar progressQueue;
    /**
     * btnGetReady is greyed out for 3000 ms by disableButton after a manual press. The four minute
     * buttons hold their arrival time in minutes as an Integer tag set by
     * configureAcceptOrderButtons, which onClick reads back.
     */
    private Button btnGetReady;
    private Button btnMin1;
    private Button btnMin2;
    private Button btnMin3;
    private Button btnMin4;
    /**
     * The state layouts below are shown one at a time: resetLayouts hides them all and
     * setLayoutForState shows the one for the current state. shutdownApplication sets them to
     * null, which is why every use checks for null first.
     */
    private ConstraintLayout layoutReady;
    private ConstraintLayout layoutNotReady;

    private LinearLayout layoutCallback;
    private LinearLayout layoutArrivalTime;
    private LinearLayout layoutWaitClient;
    private LinearLayout layoutWithClient;
    private LinearLayout layoutClientDelivered;
    private LinearLayout layoutAcceptedOrder;
    /**
     * Connection indicators that change only their text colour: AVL from handler case 7, GPS from
     * NavigationHandler, Bluetooth from BluetoothHandler and the xtaximeter from
     * processXtaximeterState.
     */
    private TextView txtAvlIndicator;
    private TextView txtGpsIndicator;
    private TextView txtBtIndicator;
    private TextView txtXtaximeterIndicator;
    /**
     * Soft-taximeter buttons. With taximeter type SOFT, setLayoutForState shows start-trip 1 in
     * state 5, 2 in state 6, 3 in state 10, end-trip in state 7 and checkout in state 9. The three
     * start buttons share one onClick branch.
     */
    private Button btnStaxStartTrip1;
    private Button btnStaxStartTrip2;
    private Button btnStaxStartTrip3;
    private Button btnStaxCheckout;
    private Button btnStaxEndTrip;
    /**
     * txtOrderTime shows the active order's time, txtChosenTime the arrival time the driver picked
     * in brackets, and txtDecision the time left to pick it during the 30-second choice.
     */
    private TextView txtOrderTime;
    private TextView txtChosenTime;
    private TextView txtDecision;
    /**
     * Replaced by each startMegaChat call and stopped by stopMegaChat; stays null unless the
     * company's chat type is 2.
     */
    private ChatSynchronizator chat;

    /**
     * Bound in onCreate only for map type 1 or 3 and set to null by shutdownApplication, so every
     * map call is preceded by a null check.
     */
    private XMap xmapView;
    private ShiftDetailsTabLayout tabShift;
    private HorizontalScrollView scrollTabs;
    private LinearLayout tabStatus;
    private ChatLayout tabChat;
    private RideSharingOrderLayout tabRso;
    private MegaChatLayout tabMegaChat;
    /**
     * layoutSoftTax and tabSoftTax both refer to the view R.id.layout_stax. tabSoftTax is bound in
     * onCreate for tab switching, while layoutSoftTax is assigned only on the SOFT taximeter setup
     * path and is the one refreshSoftTaximeter redraws.
     */
    SoftTaximeterLayout layoutSoftTax;
    private SoftTaximeterLayout tabSoftTax;

    /**
     * Order details panel drawn over the screen; refreshActiveOrder and rerenderWaypoints act on
     * it only while it is visible.
     */
    private OrderDetailsLayout orderDetails;//layout to display order details over the top of the screen

    /**
     * Captured from preferences in onCreate and compared in onResume. A difference starts
     * ConfigurationChangeConfirmationActivity; declining it writes these saved values back through
     * PrefsActivity.restoreTheme and restoreScreenOrientation.
     */
    private int mCurrentScreenOrientation;
    private int mCurrentTheme;

    /**
     * The tab selector currently shown as active. rightPanelSetActive re-enables the old one with
     * normal text and disables and bolds the new one, so the active tab can't be clicked again.
     */
    private TextView tabCurrentSelected;
    private TextView tabSelectorMap;
    private TextView tabSelectorStatus;
    private TextView tabSelectorChat;
    private TextView tabSelectorShift;
    private TextView tabSelectorFpo;
    private TextView tabSelectorSoftTax;
    private TextView tabSelectorRso;

    /**
     * Its background drawable is swapped by setStatusIndicatorBackground for each state handled in
     * handler case 10.
     */
    private View imgStatusIndicator;


    /**
     * Kept so the disconnected warning appears only once at a time and can be dismissed as soon as
     * the xtaximeter reports state 1 again.
     */
    private Dialog dialogXtaximeterDisconnected;
    private Dialog mSuccessDialog;
    /**
     * Set true right before TaximeterController.readTripInfo when a shift starts, and cleared at
     * the end of synchronizeReceipt. The only decision that depends on it is ending an order left
     * in state 9 when the taximeter's receipt equals the saved one.
     */
    private boolean firstStatusSync;//is it a first status update question after program launch

    /**
     * Guards start and stop of the repeating GPS alarm, so repeated GPS state messages from
     * NavigationHandler neither schedule nor cancel it twice.
     */
    private boolean gpsNotificatorStarted;

    /**
     * Counts automatic get-ready attempts made by mAutoGetReadyRunnable; scheduleAutoGetReady and
     * stopAutoGetReady both reset it to 0.
     */
    private int mFailedGetReadyCounter;

    /**
     * The menu of mNavigationView is configured once by configureDrawer and then adjusted on every
     * state change by updateDrawerMenu.
     */
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;

    // TAG
    private final String TAG = "XTAXI";

    // UI Members and Variables
    private final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 10001;
    // UI Members END

    // Constants
    private final int BUTTON_VISIBILITY_TIMEOUT = 3000;
    private final int MSG_BUTTON_TRIGGER = 100;
    // Constants END

    // variables
    private boolean wasCleanExit = true;

    /**
     * Tracks whether both the additional-order-info step and the auto-card step are finished;
     * whichever finishes second opens navigation to the pickup point. startArrivalCountDown
     * replaces it with a fresh instance for every accepted order.
     */
    private OrderDataCheck orderDataCheck = new OrderDataCheck();
    // variables END

    // GPS SETTINGS
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GPS absence notificator execution");
            if (navigationHandler != null) {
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
            if (intent.getAction().equals("ACTION_DRV_REG")) {
                XLogger.getInstance().d(TAG, "Driver registration received", true);

                if (!wasCleanExit) {
                    showEmergencyLaunchMessage();
                }

                // PaycheckContainer.loadFromFile runs before startTaxiManagerService, the same
                // order processDriverShiftInfo uses.
                PaycheckContainer.loadFromFile();

                // isOnShift gates later work: the fake-GPS app check, reading trip info when
                // Bluetooth becomes authorized or the taximeter changes state, and rescheduling
                // automatic get-ready when state 3 arrives.
                XXXTaxiActivity.this.isOnShift = true;

                // startTaxiManagerService calls startService on a new thread, so the service may
                // not be running yet when the steps below execute.
                XXXTaxiActivity.this.startTaxiManagerService();

                Bundle extras = intent.getExtras();
                DriverShiftInfo di = (DriverShiftInfo) extras.getSerializable("$shiftinfo");
                // XBTConfig.driverShiftInfo is static; displayDriverInfoInDrawer reads the
                // driver's name from it, so it must be set before the drawer is updated.
                XBTConfig.driverShiftInfo = di;

                // Chat type 2 starts MegaChat with the car number as its login; type 1 uses the
                // plain chat tab and needs nothing started here.
                if (CompanyInfo.getCompany().getChatType() == 2) {
                    XXXTaxiActivity.this.startMegaChat(di.car);
                }

                if (CompanyInfo.getCompany().hasCalibratorConfig()) {
                    Calibrator.initialize(CompanyInfo.getCompany().getCalibratorConfig());
                }

                // With the soft taximeter, prices use two decimals: decimalCorrection 100 turns
                // 12.34 into 1234 wherever an integer amount is needed, and decformat prints the
                // value back as 12.34.
                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    XBTConfig.decimalPlaces = 2;
                    XBTConfig.decimalCorrection = 100.0f;
                    XBTConfig.decformat = "%.2f";

                    // STAX initialization
                    SoftTaximeter.initializeTariffs(di.tariffs);
                    // The listener is set before the backup is restored below, so status and fare
                    // callbacks from SoftTaximeter already reach this activity during the restore.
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
                    // Redraws the soft-taximeter panel so a restored fare is shown at once.
                    XXXTaxiActivity.this.refreshSoftTaximeter();
                }

                // tariffs initialization
                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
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
                // If an order was already in state 5 when the shift restarted, navigation to its
                // pickup point is reopened.
                if (((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState() == 5) {
                    openWazeForDestination();
                }


                XLogger.getInstance().d(TAG, "Set RJCTT_ORDER flag to FALSE", true);
                // isProlongingShift blocks automatic get-ready attempts and the tariff-switch
                // restore in syncTaximeterState; a new registration always clears it.
                XBTConfig.isProlongingShift = false;

                // For the TAX85 taximeter the trip info is read once; the answer arrives in
                // synchronizeReceipt, where firstStatusSync allows ending an order left in state
                // 9.
                if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
                    XLogger.getInstance().d(TAG, "READ TRIP INFO [from driver registration broadcast]");
                    firstStatusSync = true;
                    TaximeterController.readTripInfo();
                }

                // postponed auto get ready
                if (CompanyInfo.getCompany().hasPermissionDisableNotReady() &&
                        XConfiguration.getInstance().getState().getCurrentState() == 3) {
                    scheduleAutoGetReady();
                }
            } else if (intent.getAction().equals("ACTION_DRV_REG_EXIT")) {
                // Any open bank connection still delays this exit, because shutDownCleanExit
                // checks it first.
                XLogger.getInstance().w(TAG, "REGISTRATION EXIT received", true);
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

    /**
     * Created on demand by openWazeForDestination and openWazeForOrderDestination, and set back to
     * null by shutDownWaze; click_wazeDest does nothing while it is null.
     */
    private WazeIntegrator wazeIntegrator = null;
    // Timers Members END

    // SERVICES and Handlers
    private Intent taxiManagerServiceIntent = null;
    private Intent navigationServiceIntent = null;
    /**
     * Passed to NavigationService in startNavigationService and removed in stopNavigationService,
     * so GPS state, locations and reminders reach NavigationHandler only between those calls.
     */
    private Handler navigationHandler = new NavigationHandler();

    private Intent btServiceIntent = null;
    /**
     * btServiceHandler is handed to XbtService in onCreate and after Bluetooth is enabled;
     * isRequestingBluetooth keeps only one enable request open at a time.
     */
    private Handler btServiceHandler = new BluetoothHandler();
    private boolean isRequestingBluetooth = false;

    /**
     * Registered in onCreate only when the Bluetooth check passes; both shutdown paths unregister
     * it inside try blocks because it may never have been registered.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int st = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            XLogger.getInstance().w(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED received! state = " + st);
            switch (st) {
                // Turning Bluetooth off, or starting to, calls checkBluetoothState, which sends
                // command 2 if the driver is in state 2 and asks the user to turn Bluetooth on
                // again. Turning it on is only logged.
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

    /**
     * Registered by startXBTService only when the package requires the xtaximeter. The $state
     * extra goes to processXtaximeterState, and a broadcast without extras or without that key is
     * ignored.
     */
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

    /**
     * Listens for location provider changes and re-runs checkGpsAvailability, which may send
     * command 2 from the ready state and offer only an exit when GPS is off.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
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
     * Main-thread handler: the field is initialized while the activity is constructed, so the
     * no-argument Handler binds to the main looper. TaxiManagerService callbacks, taximeter
     * callbacks and delayed button resets post here by message code, and all view changes for
     * those events happen in this method, never on the calling thread.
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

                // The text comes from obj.toString(); showInfoMessage sets arg1 to 1 for a new
                // message, so MessageBoxActivity plays a sound only then.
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

                // Bundle keys: state; restore, true when the state is only being restored at
                // start-up, which keeps sounds unchanged; and changeUI, default true, which state
                // 10 uses to skip its layout switch.
                case 10: {
                    Log.d(TAG, "Handler received STATECHANGE message");
                    byte state = msg.getData().getByte("state");
                    boolean restore = msg.getData().getBoolean("restore", false);
                    boolean changeUI = msg.getData().getBoolean("changeUI", true);
                    Log.w("UI_UPDATE", "Updating State with " + (int) state);

                    // Every state except 3 cancels automatic get-ready; the state-3 branch below
                    // may schedule it again.
                    if (state != 3) {
                        stopAutoGetReady();
                    }
                    // The drawer items for calls, card processing, cancelling and coordinate
                    // adjustment depend on the state, so they are updated before the branch for
                    // the new state runs.
                    XXXTaxiActivity.this.updateDrawerMenu();

                    switch (state) {
                        // State 3: not-ready indicator, arrival countdown stopped, map
                        // destination, final destination and route cleared, and the external
                        // navigator closed through shutDownWaze.
                        case 3:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_not_ready);
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                            }

                            XXXTaxiActivity.this.stopArrivalCountDown();

                            XXXTaxiActivity.this.setLayoutForState((byte) 3);

                            // Switches back to the status panel only when the map is on screen, so
                            // a driver reading chat or shift details is not moved away.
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

                        // State 2 shows the ready layout; unlike state 3 it leaves the map marks
                        // and any scheduled get-ready untouched.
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

                        // State 10: the layout switch can be skipped by sending changeUI false,
                        // and the incoming-queue sound plays only for a live change, not a
                        // restored one.
                        case 10:
                            XXXTaxiActivity.this.setStatusIndicatorBackground(R.drawable.img_active_order);
                            if (changeUI) {
                                XXXTaxiActivity.this.setLayoutForState((byte) 10);
                            }
                            if (!restore) {
                                AudioPlayer.getInstance(XXXTaxiActivity.this).playIncomingQueue();
                            }

                            XXXTaxiActivity.this.shutDownWaze();


                            break;

                        // State 4, a new order: the status panel is forced, setLayoutForState
                        // starts the 30-second arrival-time choice, the new-order sound plays
                        // unless restoring, and the map gets the destination mark, the pickup mark
                        // and a route from the current position.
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
                                    // the order's destination, which the map sends with its route plan
                                    xmapView.finalDestinationShow(sOrder.toLat, sOrder.toLon);
                                    // An alternative pickup is used when both of its coordinates
                                    // are non-zero; otherwise the original pickup is marked. A
                                    // route is built only when a current location is known; for
                                    // the original pickup, either coordinate being zero shows the
                                    // zero-coordinates error instead of a route.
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
                            }
                            else {
                                // With no order in StateTaxi the map is left as it was; the layout
                                // above still switches to state 4.
                                XLogger.getInstance().e(TAG, "new order, SO = null");
                            }

                            XXXTaxiActivity.this.shutDownWaze();

                            // Redraws order details and waypoints, which act only while the
                            // details panel is visible.
                            XXXTaxiActivity.this.refreshActiveOrder();
                            break;

                        // State 5 keeps the external navigator running, since it is opened for the
                        // pickup point once both order data steps have finished.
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

                        // State 7 removes the pickup mark but keeps the final destination mark set
                        // in state 4.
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

                // Progress is (1 - (place - 1) / count) * 100, cast to int: place 1 of 4 gives
                // 100, place 3 of 4 gives (1 - 2/4) * 100 = 50, and place 4 of 4 gives 25. A null
                // position hides the bar and resets it to 0 with the no-queue text.
                case 12: {
                    QueuePosition qPos = (QueuePosition) msg.obj;
                    if (qPos != null) {
                        AudioPlayer.getInstance(XXXTaxiActivity.this).playIncomingQueue();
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

                // AVL flag from the Bundle, -1 when the key is missing. 0 turns the indicator red,
                // posts an error message box through this same handler and plays the no-AVL sound;
                // 1 turns it green; any other value changes nothing.
                case 7:
                    int aflag = msg.getData().getInt("AVL", -1);
                    switch (aflag) {
                        case 0:
                            XLogger.getInstance().w("UI", "SHIT! AVL CONNECTION UNAVAILABLE!!!", true);
                            txtAvlIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));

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

                // The raw district list goes to ChooseDistrictActivity under request code 10; the
                // chosen name is turned into a district id in onActivityResult under
                // REQUEST_COMPANY_LIST.
                case 20: {
                    Bundle _bundle = new Bundle();
                    _bundle.putString("districts", (String) (msg.obj));
                    Intent _intent = new Intent(XXXTaxiActivity.this, ChooseDistrictActivity.class);
                    _intent.putExtras(_bundle);
                    startActivityForResult(_intent, 10);
                    break;
                }

                // obj is the Boolean posted by showNotificationFPO and only controls the sound;
                // the tab is shown whenever FPOrdersContainer holds orders and hidden when it is
                // empty.
                case 31: {
                    boolean notify = (boolean) msg.obj;

                    if (notify) {
                        AudioPlayer.getInstance(XXXTaxiActivity.this).playFPOAvailable();
                    }

                    if (!FPOrdersContainer.isEmpty()) {
                        tabSelectorFpo.setVisibility(View.VISIBLE);
                    } else {
                        tabSelectorFpo.setVisibility(View.GONE);
                    }
                }
                break;

                // The shift tab always gets the response; a non-zero ANSWER additionally shows the
                // response's status text.
                case 14: {
                    Log.i(TAG, "updating driver finance info...");
                    DriverFinanceInfoResponse res = (DriverFinanceInfoResponse) msg.obj;
                    tabShift.updateDriverFinanceInfo(res);

                    if (res.ANSWER != 0) {
                        Toast.makeText(getApplicationContext(), res.getStatus(XXXTaxiActivity.this), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                // A new free-processing order: it uses the same pickup mark and route choice as
                // state 4, plus the arrival-time choice, but sets no final destination mark.
                case 30:
                    AudioPlayer.getInstance(XXXTaxiActivity.this).playNewOrder();
                    setActiveOrderLayout(true);

                    requestArrivalTime();

                    if (xmapView != null) {
                        SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;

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
                        xmapView.destinationShow(msg.arg1 / 1E06, msg.arg2 / 1E06);
                    }
                    refreshActiveOrder();
                    break;

                // Chat text goes to the plain chat tab only; MegaChat gets its messages through
                // ChatParser instead.
                case 42:
                    if (tabChat != null) {
                        tabChat.onReceivedMessage(msg.obj.toString());
                    }
                    break;

                // A forced refresh rewrites the order time from StateTaxi before redrawing order
                // details and waypoints.
                case 45: {
                    XLogger.getInstance().w(TAG, "forced order refresh...");

                    StateTaxi state = (StateTaxi) XConfiguration.getInstance().getState();
                    if (state.sOrder != null) {
                        txtOrderTime.setText(state.sOrder.time);
                    }
                    refreshActiveOrder();
                    break;
                }

                // Only states 4 and 5 can be rejected this way; in any other state the message is
                // logged and ignored. Otherwise the layouts are cleared, command 2 is sent, the
                // same command the not-ready button sends, and a message box explains the
                // rejection.
                case 44:
                    Log.w(TAG, "reject order on broken connection...");
                    XLogger.getInstance().d(TAG, "ORDER REJECTED ON BROKEN CONNECTION", true);
                    if (XConfiguration.getInstance().getState().getCurrentState() != 4 &&
                            XConfiguration.getInstance().getState().getCurrentState() != 5) {
                        XLogger.getInstance().w(TAG, "No reject in this irder state", true);
                        break;
                    }

                    resetLayouts();
                    TaxiManagerService.handleUICmd(2);

                    showMessageBox(getString(R.string.msg_broken_conn_reject));
                    break;

                // Runs requestRideSharedPassengers on the main thread, which matters because that
                // method creates the Handler for the server's answer.
                case 48:
                    XLogger.getInstance().w(TAG, "handler - rso verify passengers...");
                    requestRideSharedPassengers();
                    break;

                // A cancelled order drops any ride-share state and then clears trip runtime
                // settings and taximeter extras.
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

                // Re-enables the button that disableButton disabled 3000 ms earlier.
                case MSG_BUTTON_TRIGGER:
                    Log.i(TAG, "button trigger");
                    ((Button) msg.obj).setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Posted to taxiUI_handler by the executor, so it runs on the main thread. With a 60-second
     * first delay and a 300-second period, attempts happen at 60, 360 and 660 seconds; the third
     * first shows the get-ready message box. The run at 960 seconds finds the counter at 3 and
     * forces shift termination, provided the state stayed 3 throughout.
     */
    private Runnable mAutoGetReadyRunnable = new Runnable() {
        @Override
        public void run() {
            XLogger.getInstance().w(TAG, "auto get ready try = " + mFailedGetReadyCounter);

            if (mFailedGetReadyCounter == 3) {
                stopAutoGetReady();

                // Termination stops server communication by broadcast, closes any earlier
                // termination screen and opens a new one under code 51, whose OK result leads to
                // shutDownCleanExit.
                XLogger.getInstance().e(TAG, "Forced shift termination!", true);
                Intent intent = new Intent("ACTION_STOP_COMMS");
                sendBroadcast(intent);
                finishActivity(51);

                Bundle bundle = new Bundle();
                bundle.putString("$reason", getString(R.string.msg_terminate_shift_notready));

                intent = new Intent(XXXTaxiActivity.this, DriverForcedTermination.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, 51);
            }

            byte state = XConfiguration.getInstance().getState().getCurrentState();
            Log.d(TAG, "current state = " + state);

            // An attempt is made only in state 3 and while no shift prolongation is active;
            // passing true to handleGetReadyPressed skips the button disabling.
            if (!XBTConfig.isProlongingShift && state == 3) {
                if (mFailedGetReadyCounter == 2) {
                    showMessageBox(getString(R.string.msg_get_ready));
                }

                mFailedGetReadyCounter += 1;
                handleGetReadyPressed(true);
            } else {
                Log.e(TAG, "try failed, current state isn't not ready or prolong shift is present");
            }
        }
    };


    /**
     * The first alarm fires 5 minutes from now and then every 5 minutes, on wall-clock time with
     * device wake-up; the platform may deliver repeating alarms of this kind inexactly. Each
     * firing reaches alarmReceiver, which turns it into a sound and a toast.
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
     * Does nothing unless the alarm was started; NavigationHandler calls it when GPS reports
     * available.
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
     * Sets up a shift from the DriverShiftInfo passed to onCreate. Paychecks are loaded, the
     * server service started and the shift info published globally before chat, calibrator,
     * taximeter and tariffs are configured; the TAX85 trip read and automatic get-ready come last,
     * when the restored state is already known, and the drawer header is filled at the end.
     */
    private void processDriverShiftInfo(DriverShiftInfo driverShiftInfo) {
        XLogger.getInstance().d("XTAXI", "processDriverShiftInfo", true);

        // wasCleanExit was read by restoreConfiguration before onCreate saved false, so it still
        // reflects how the previous run ended.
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

        // Same two-decimal settings as drvRegReceiver; with decimalCorrection 100, a price of 7.50
        // scales to 750.
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            XBTConfig.decimalPlaces = 2;
            XBTConfig.decimalCorrection = 100;
            XBTConfig.decformat = "%.2f";
            // Tariffs come from the shift info and the limits from CompanyInfo; setting this
            // activity as listener lets status and fare changes redraw the panel and switch order
            // states.
            SoftTaximeter.initializeTariffs(driverShiftInfo.tariffs);
            SoftTaximeter.setSoftTaximeterListener(this);
            SoftTaximeter.setPriceCorrectionEpsilon(CompanyInfo.getCompany().getStaxEpsilon());
            SoftTaximeter.setStaxPriceStep(CompanyInfo.getCompany().getStaxStep());
            SoftTaximeter.setVelocityThreshold((float) CompanyInfo.getCompany().getStaxVelocityThreshold());
            SoftTaximeter.disableManualTariffSwitch(CompanyInfo.getCompany().hasPermissionTariffSwitcher());
            SoftTaximeter.distanceCheckRequired(CompanyInfo.getCompany().hasPermissionCheckOrderDistance());
            SoftTaximeter.setAllowReceiptNumberCorrection(CompanyInfo.getCompany().hasPermissionStaxNumCorrection());


            // layoutSoftTax is assigned here, before refreshSoftTaximeter below, which redraws it.
            layoutSoftTax = findViewById(R.id.layout_stax);
            layoutSoftTax.setVisibility(View.VISIBLE);
            layoutSoftTax.setCompanyLogo(CompanyInfo.getCompany().getLogo());

            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                XLogger.getInstance().d("XTAXI", "restore S-TAX");
                // The backup written at shutdown is applied only when present; a missing file
                // leaves the newly initialized taximeter as it is.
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
            if (driverShiftInfo.tariffSwitches != null) {
                TariffSwitcher.initializeTariffs(driverShiftInfo.tariffSwitches.SWITCHES);
                ZoneCalculator.initializeZones(driverShiftInfo.tariffSwitches.ZONES);
            }
        }


        // Same "car (driver)" format as in drvRegReceiver, which requestOrderData splits again.
        XConfiguration.getInstance().getState().setCurrentCarNumber(
                driverShiftInfo.car + " (" + driverShiftInfo.driverName + ")");

        // Handing the info over through message 11 keeps the shift tab update on the same handler
        // path as the broadcast case.
        taxiUI_handler.obtainMessage(11, driverShiftInfo).sendToTarget();

        if (((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState() == 5) {
            openWazeForDestination();
        }

        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        XBTConfig.isProlongingShift = false;

        // firstStatusSync is set before the read so synchronizeReceipt sees it when the answer
        // arrives.
        if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
            XLogger.getInstance().d("XTAXI", "READ TRIP INFO [from driver registration broadcast]");
            firstStatusSync = true;
            TaximeterController.readTripInfo();
        }

        if (CompanyInfo.getCompany().hasPermissionDisableNotReady()
                && XConfiguration.getInstance().getState().getCurrentState() == 3) {
            scheduleAutoGetReady();
        }

        // Runs last so the drawer header reads the XBTConfig.driverShiftInfo published above; a
        // null there shows an empty name.
        displayDriverInfoInDrawer();
    }

    /**
     * layoutSoftTax is assigned only on the SOFT setup paths, which are also the only places that
     * set this activity as SoftTaximeter's listener, so the callbacks that call this find it
     * assigned.
     */
    private void refreshSoftTaximeter() {
        layoutSoftTax.refresh();
    }

    /**
     * The intent is created once and reused. startService runs on a new thread, so this method
     * returns before the service has started; calling it again while the service runs only issues
     * another startService.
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
     * Removes the UI listener before stopping, so no further callbacks reach this activity; the
     * intent is cleared, so a second call does nothing.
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
     * The chat interface is removed before synchronization stops; with no chat ever started only
     * the removal happens.
     */
    private void stopMegaChat() {
        ChatParser.removeChatInterface();
        if (chat != null) {
            chat.stopChatSynchronization();
        }
    }

    /**
     * Needs fine and coarse location, plus background location on API level 29 and up. If any is
     * missing it asks for them and returns without starting anything; onRequestPermissionsResult
     * calls this method again after a grant, and this check then runs again.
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

        // The service intent is built once. startService runs on its own thread, and the handler
        // is attached after that thread is launched.
        if (navigationServiceIntent == null) {
            navigationServiceIntent = new Intent(this, NavigationService.class);
        }

        new Thread("Navigation Thread") {
            @Override
            public void run() {
                startService(navigationServiceIntent);
            }
        }.start();

        NavigationService.setNavigationHandler(navigationHandler);
    }

    /**
     * The handler is detached first, so the stopping service no longer posts to this activity.
     */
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
        if (XBTConfig.requiresXtaximeter(getPackageName())) {
            ContextCompat.registerReceiver(this, xtaximeterStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_XTAXIMETER_STATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            processXtaximeterState(XbtService.getXtaximeterState());
        }
    }

    /**
     * Stopping is delegated to XTaxiApplication.
     */
    private void stopXBTService() {
        ((XTaxiApplication) getApplication()).stopXBTService();
    }

    private void stopD200Service() {
        ((XTaxiApplication) getApplication()).stopD200Service();
    }

    /**
     * Returns true only when an adapter exists and is enabled. When Bluetooth is off it sends
     * command 2 if the driver is in state 2, then asks the system to enable Bluetooth under
     * request code 30 unless a request is already open, and returns false.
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
     * The dialog's only button opens the Bluetooth settings and then exits cleanly. The second
     * setMessage call replaces the first, so errMsg is what the driver sees.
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
     * State 1 turns the indicator green and dismisses any warning; every other state turns it red
     * and shows the warning, which showTaximeterDisconnectedWarning keeps to a single dialog.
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
     * Returns early while the dialog is already on screen. The dialog can't be dismissed by back
     * or by touching outside; its button exits through shutDownCleanExit.
     */
    private void showTaximeterDisconnectedWarning() {
        if (dialogXtaximeterDisconnected != null && dialogXtaximeterDisconnected.isShowing()) {
            return;
        }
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
     * Sets the title to app name and version; configureCompanyInfoPanel runs later in onCreate and
     * replaces this title.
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
        txtDriverName.setText(XBTConfig.driverShiftInfo != null ? XBTConfig.driverShiftInfo.driverName : "");
    }

    /**
     * Shows or hides each drawer entry from CompanyInfo: telephony with a telephony config, POS
     * with a POS type other than 0, void and batch copy for POS type 1 with the SWED bank, map
     * download with a map link, loyalty check with a CCS address and non-zero port, and the test
     * entry in debuggable builds. A null company hides all of them except the test entry, which
     * depends only on IS_DEBUGGABLE.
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
     * Called on every state change from handler case 10. The call-client item follows
     * isActiveOrder when telephony is configured; cancel-order shows in states 4 to 6 and
     * adjust-coords in state 6, each only when the company has the matching permission.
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

        // For states 2, 3, 6, 7 and 10 the card-process item is made visible when the company's
        // restriction allows it, the last three also requiring no active ride-share order, and is
        // otherwise left as it was; every other state hides it.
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


	/**
	 * Order matters here: the uncaught-exception handler, orientation and theme are set before
	 * super.onCreate and setContentView so the layout inflates with them; views are found before
	 * restoreConfiguration, which drives the layouts through the UI listener; and
	 * restoreConfiguration reads the old clean-exit flag before saveCleanExit(false) overwrites
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		XLogger.getInstance().i("XTAXI", "---===| LAUNCHING XTAXI - onCreate() |===---",true);
		XLogger.getInstance().i("XTAXI", "TASK ROOT = " + this.isTaskRoot(),true);
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(AppPaths.getAppDataDir(), null));
		//Remember screen orientation
		mCurrentScreenOrientation = PrefsActivity.getScreenOrientation(getApplicationContext());
		setRequestedOrientation(mCurrentScreenOrientation);
		//Remember theme
		mCurrentTheme = PrefsActivity.getThemeNoActionBar(getApplicationContext());
		setTheme(mCurrentTheme);

		super.onCreate(savedInstanceState);

		// Without CompanyInfo the activity finishes at once; the message box activity is still
		// started after finish is called.
		if (CompanyInfo.getCompany()==null) {
			//Company info not loaded = wrong launch
			XLogger.getInstance().e("XTAXI", "BAD START, relaunching...", true);
			finish();
			showMessageBox(getString(R.string.msg_err_system_load_fail));
			return;
		}

		XLogger.getInstance().e("XTAXI", "LAUNCHING MAIN UI...",true);
		setContentView(R.layout.activity_main_screen);
		XLogger.getInstance().e("XTAXI", "MAIN UI OK...",true);
		/**** TOOLBAR SETTINGS *********/
		// Find the toolbar view inside the activity layout
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		setSupportActionBar(toolbar);
		setAppVersionAsTitle();

		mDrawer = findViewById(R.id.drawer_layout);
	    mNavigationView = findViewById(R.id.nav_view);
	    
	    // Setup drawer view
	    ActionBarDrawerToggle toggle =
	            new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
	    // syncState draws the drawer toggle icon to match whether the drawer is currently open or
	    // closed.
	    mDrawer.addDrawerListener(toggle);
	    toggle.syncState();

	    //Setup navigation view
	    mNavigationView.setNavigationItemSelectedListener(this);

		//Drawer configuration
		configureDrawer(toolbar);
		
        /**** END OF TOOLBAR SETTINGS ****/
        
        XbtAudioManager.getInstance().init(this);
		/*********************************/
		
		/****** Time change listener ****/
		registerReceiver(dateTimeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
		/*********************************/
		
		/********* GPS ABSENCE MONITORING *********/
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT cancels an existing pending intent for this action and creates a new
		// one, so the alarm always targets the current pending intent.
		alarmPendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION"), PendingIntent.FLAG_CANCEL_CURRENT);
		//GPS absence detector receiver
		registerReceiver(alarmReceiver, new IntentFilter("dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION"));
		// Started unconditionally; NavigationHandler stops it when GPS reports available, so the
		// first reminder comes only if GPS is still missing after 5 minutes.
		startGpsAbsenceNotificator();

		//GPS provider state changes are received by broadcast
		registerReceiver(gpsStatusReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));


		/********* END OF GPS ABSENCE MONITORING *********/

		/****** CONFIGURE state LAYOUTS ********/
		layoutNotReady = findViewById(R.id.layout_not_ready);
		layoutReady = findViewById(R.id.layout_ready);
		layoutAcceptedOrder = findViewById(R.id.layout_accepted_order);
		layoutWaitClient = findViewById(R.id.layout_waiting_client);
		layoutWithClient = findViewById(R.id.layout_with_client);
		layoutCallback = findViewById(R.id.layout_callback);
		layoutClientDelivered = findViewById(R.id.layout_client_delivered);
		layoutArrivalTime = findViewById(R.id.layout_arrival_time);
		
		// Map type 1 uses the Mapsforge layout and 3 the web map; any other type leaves xmapView
		// null and all map code is skipped.
		if (CompanyInfo.getCompany().getMapType()==1) {
			xmapView = (XMapMapsforgeLayout) findViewById(R.id.layout_map);
		} else if (CompanyInfo.getCompany().getMapType()==3) {
			xmapView = (WebMapLayout) findViewById(R.id.layout_webmap);
		}
		

		tabStatus = findViewById(R.id.layout_status);
		tabShift = findViewById(R.id.layout_shift);
		tabChat = findViewById(R.id.layout_chat);
		tabMegaChat = findViewById(R.id.layout_megachat);
		tabRso = findViewById(R.id.layout_rso);
		tabSoftTax = findViewById(R.id.layout_stax);
		btnStaxStartTrip1 = findViewById(R.id.btn_start_trip1);
		btnStaxStartTrip2 = findViewById(R.id.btn_start_trip2);
		btnStaxStartTrip3 = findViewById(R.id.btn_start_trip3);
		btnStaxEndTrip = findViewById(R.id.btn_end_trip);
    	btnStaxCheckout = findViewById(R.id.btn_checkout);
    	
		tabSelectorStatus = findViewById(R.id.tab_status);
		tabSelectorMap = findViewById(R.id.tab_map);
		tabSelectorShift = findViewById(R.id.tab_shift);
		tabSelectorFpo = findViewById(R.id.tab_fpo);
		tabSelectorChat = findViewById(R.id.tab_chat);
		tabSelectorSoftTax = findViewById(R.id.tab_stax);
		tabSelectorRso = findViewById(R.id.tab_rso);
		scrollTabs = findViewById(R.id.scroll_tabs);
		
		imgStatusIndicator = findViewById(R.id.img_status_indicator);
		txtAvlIndicator = findViewById(R.id.txt_AVL_status);
		txtBtIndicator = findViewById(R.id.txt_BT_status);	
		txtXtaximeterIndicator = findViewById(R.id.txt_XTAXIMETER_status);
		txtGpsIndicator = findViewById(R.id.txt_GPS_status);
		// Initialize progress bar for queues
		progressQueue = findViewById(R.id.progress_queue);		

		// The soft-taximeter tab appears only for taximeter type SOFT; drvRegReceiver and
		// processDriverShiftInfo make its layout visible.
		if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
			tabSelectorSoftTax.setVisibility(View.VISIBLE);
		}
		
		// Enable chat tab if enabled
		if (CompanyInfo.getCompany().getChatType()==1 || CompanyInfo.getCompany().getChatType()==2) {
			tabSelectorChat.setVisibility(View.VISIBLE);
		}
	
		// Initialize views in the inc_order_details layout included in the main UI
		orderDetails = findViewById(R.id.active_order_inc);
		txtOrderTime = findViewById(R.id.txt_order_time);
		txtDecision = findViewById(R.id.txt_decision);
		txtChosenTime = findViewById(R.id.txt_chosen_time);
		
		
		// Configure company info panel
		configureCompanyInfoPanel();
		
		btnGetReady = findViewById(R.id.button_ready);
		btnGetReady.setOnClickListener(this);
		
		
		// Configure buttons of accept-order layout
		configureAcceptOrderButtons();
		
		findViewById(R.id.button_getqueues).setOnClickListener(this);
		findViewById(R.id.button_getqueues_2).setOnClickListener(this);
		// With this permission the not-ready button is hidden, and state 3 instead schedules
		// automatic get-ready attempts.
		if (CompanyInfo.getCompany().hasPermissionDisableNotReady()) {
			findViewById(R.id.button_not_ready).setVisibility(View.GONE);  // disable NOT_READY button according to selected permission
		} else {
			findViewById(R.id.button_not_ready).setOnClickListener(this);
		}
		findViewById(R.id.button_wait_client).setOnClickListener(this);
		findViewById(R.id.button_reject_order).setOnClickListener(this);
		findViewById(R.id.button_call_operator).setOnClickListener(this);
		findViewById(R.id.button_call_client).setOnClickListener(this);
		findViewById(R.id.button_call_operator2).setOnClickListener(this);
		findViewById(R.id.button_call_client2).setOnClickListener(this);
		findViewById(R.id.btn_mtis_payment).setOnClickListener(this);

		//Set-up card unified processing permissions
		if (CompanyInfo.getCompany()!=null && CompanyInfo.getCompany().getCardUnifiedProcessType()!=0) {
			XLogger.getInstance().w("XTAXI", "Set card uni-process feature restrictions = "+(int) CompanyInfo.getCompany().getCardProcessRestrictions().getRestriction());
			if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionNotReady()) {
				findViewById(R.id.btn_card_unified_process_1).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_card_unified_process_1).setOnClickListener(this);
			}
			if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionReady()) {
				findViewById(R.id.btn_card_unified_process_2).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_card_unified_process_2).setOnClickListener(this);
			}
			if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWaitClient()) {
				findViewById(R.id.btn_card_unified_process_3).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_card_unified_process_3).setOnClickListener(this);
			}
			if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionCallback()) {
				findViewById(R.id.btn_card_unified_process_4).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_card_unified_process_4).setOnClickListener(this);
			}
			if (CompanyInfo.getCompany().getCardProcessRestrictions().hasRestrictionWithClient()) {
				findViewById(R.id.btn_card_unified_process_5).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_card_unified_process_5).setOnClickListener(this);
			}
		}

		//Set up extras button
		if (XBTConfig.requiresXtaximeter(getPackageName()) && CompanyInfo.getCompany().hasExtras()) {
			XLogger.getInstance().d("XTAXI", "enabling set extras button (tariff on) for this app");
			findViewById(R.id.btn_extras).setVisibility(View.VISIBLE);
		}


		btnStaxStartTrip1.setOnClickListener(this);
		btnStaxStartTrip2.setOnClickListener(this);
		btnStaxStartTrip3.setOnClickListener(this);
		btnStaxEndTrip.setOnClickListener(this);
		btnStaxCheckout.setOnClickListener(this);
		/******************************************/
		
		
		/*********** CONFIGURE UI UPDATE HANDLERS FOR THIS ACTIVITY *********************/
		TaxiManagerService.setUIUpdateListener(new Taxi_UI_UpdateListener() {
			@Override
			public void setQueue(QueuePosition qpos) {
				taxiUI_handler.obtainMessage(12, qpos).sendToTarget();
			}

			@Override
			public void setCarNumber(String carNo) {
				// NOT USED 
			}

			@Override
			public void setBalance(String balance) {
				// Only the exact text shown is replaced by the localized no-balance string; any
				// other value is stored and shown as it arrives.
				if (balance.equals("Not Avaliable")) {
					balance = getString(R.string.text_no_balance);  // replace "Not Available" string with correct message
				}
				// Persisted with commit so restoreConfiguration can show the last balance on the
				// next start.
				SharedPreferences sp = getSharedPreferences("XSETTINGS", MODE_PRIVATE);		        	
	        	SharedPreferences.Editor et = sp.edit();
	        	et.putString("XSETTINGS_BALLANCE", balance);	        	
	        	et.commit();
				taxiUI_handler.obtainMessage(13, balance).sendToTarget();
			}

			@Override
			public void setState(byte state, boolean restoredOnly, boolean changeUI, boolean showMsgHistory) {				
				//Save state immediately to main configurations
				if (!restoredOnly) {
					SharedPreferences sp = getSharedPreferences("XSETTINGS", MODE_PRIVATE);		        	
		        	SharedPreferences.Editor et = sp.edit();
		        	et.putInt("XSETTINGS_STATE", state);
		        	et.putInt("XSETTINGS_SEQUENCE", XConfiguration.getInstance().getState().getCurrentSeq());
		        	et.putInt("XSETTINGS_ITERATION", XConfiguration.getInstance().getState().getIteration());
		        	et.commit();
				}
				//Set message with state data sending to UI handle in XXXTaxiActivity 
				Message msg = taxiUI_handler.obtainMessage(10);
				Bundle bundle = new Bundle();
				bundle.putByte("state", state);
				bundle.putBoolean("restore", restoredOnly);
				bundle.putBoolean("changeUI", changeUI);
				msg.setData(bundle);
				Log.d("XTAXI", String.format("sending STATECHANGE message to handler: state = %d, restore = %b, changeUI = %b", state, restoredOnly, changeUI));
				taxiUI_handler.sendMessage(msg);
		
			}

			@Override
			public void showInfoMessage(String info, boolean newMessage) {
				taxiUI_handler.obtainMessage(5, newMessage?1:0, 0, info).sendToTarget();
			}

			@Override
			public void showInfoMessage(int resId, boolean newMessage) {
				taxiUI_handler.obtainMessage(5, newMessage?1:0, 0, getString(resId)).sendToTarget();
			}

			@Override
			public void showNotification(String message) {
				taxiUI_handler.obtainMessage(6, message).sendToTarget();
			}

			@Override
			public void showNotification(int resId) {
				taxiUI_handler.obtainMessage(6, getString(resId)).sendToTarget();
			}

			@Override
			public void showChooseDistrict(String rawDistrictsList) {
				taxiUI_handler.obtainMessage(20, rawDistrictsList).sendToTarget();
			}

			@Override
			public void updateAVLstatus(int avlStatus) {
				Message msg = taxiUI_handler.obtainMessage(7);
				Bundle bundle = new Bundle();
				bundle.putInt("AVL", avlStatus);
				msg.setData(bundle);
				taxiUI_handler.sendMessage(msg);
			}
			
			@Override
			public void displayCardInfo() {
				// Status 1 shows card number, client, type, notes and work time on separate lines;
				// 6 shows the client name with OK; 3, 2, 0 and 5 show fixed texts. Any other
				// status shows nothing, and the card info is cleared in every case.
				switch (((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardStatus) {
				case 1:
					StringBuffer infoBuffer = new StringBuffer();
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCard).append(" - ").append(getString(R.string.txt_ok)).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardClientName).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardTypeName).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardNotes).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardWorkTime);
					taxiUI_handler.obtainMessage(5, infoBuffer.toString()).sendToTarget();
					break;	
				case 6:
					String message = ((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardClientName+" - "+getString(R.string.txt_ok);		
					taxiUI_handler.obtainMessage(5,message).sendToTarget();
					break;
				case 3:
					taxiUI_handler.obtainMessage(5,getString(R.string.message_text_card_status_not_enough_money)).sendToTarget();
					break;
				case 2:
					taxiUI_handler.obtainMessage(5,getString(R.string.message_text_card_status_invalid)).sendToTarget();
					break;
				case 0:
					taxiUI_handler.obtainMessage(5,getString(R.string.message_text_card_status_pending)).sendToTarget();
					break;
				case 5:
					taxiUI_handler.obtainMessage(5,getString(R.string.message_text_card_status_not_active)).sendToTarget();
					break;
				}
				((StateTaxi)XConfiguration.getInstance().getState()).clearCardInfo();
			}

			@Override
			public void incrementDataReceived() {
			}

			@Override
			public void incrementDataSent() {
			}

			@Override
			public void saveSequence() {
                // Only the sequence is saved here, synchronously with commit.
                SharedPreferences sp = getSharedPreferences("XSETTINGS", MODE_PRIVATE);
                SharedPreferences.Editor et = sp.edit();
                et.putInt("XSETTINGS_SEQUENCE", XConfiguration.getInstance().getState().getCurrentSeq());
                et.commit();				
			}

			@Override
			public void showFreeOrder(String fpo_id) {
				Intent intent = new Intent(XXXTaxiActivity.this, FreeOrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("$fpo_id", fpo_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			@Override
			public void showNewFPO() {
				taxiUI_handler.obtainMessage(30).sendToTarget();
			}

			@Override
			public void showNotificationFPO(boolean msgShow) {
				// msgShow is boxed into obj and unboxed by handler case 31.
				taxiUI_handler.obtainMessage(31, msgShow).sendToTarget();
			}

			@Override
			public void locationAdjustment(String filename, int type, int limit) {
				// type and limit travel as arg1 and arg2 and the filename as obj.
				taxiUI_handler.obtainMessage(41, type, limit, filename).sendToTarget();
			}

			@Override
			public void chatMessage(String text) {
				taxiUI_handler.obtainMessage(42, text).sendToTarget();
			}

			@Override
			public void orderCanceled() {
				taxiUI_handler.obtainMessage(43).sendToTarget();
			}

			@Override
			public void refreshOrderForced() {
				taxiUI_handler.obtainMessage(45).sendToTarget();
			}

			@Override
			public void showChangeCarDialog(String carCat) {
			}
		});
		/***********END OF TaxiManagerService.setUIUpdateListener(...) ************/
			
		// Setup UI 
		// restore last configuration
		restoreConfiguration();
		
		// Set listeners
		tabSelectorStatus.setOnClickListener(this);
		tabSelectorMap.setOnClickListener(this);
		tabSelectorShift.setOnClickListener(this);
		tabSelectorFpo.setOnClickListener(this);
		tabSelectorChat.setOnClickListener(this);
		tabSelectorSoftTax.setOnClickListener(this);
		tabSelectorRso.setOnClickListener(this);

		// -1 matches no panel id, so rightPanelSetActive falls to its default branch and shows the
		// status panel.
		rightPanelSetActive(-1); //Set all tabs inactive
		// Start navigation service
		startNavigationService();
		
		// From here on the stored flag reads unclean until an orderly exit writes true.
		saveCleanExit(false);

		XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE",true);
		XBTConfig.isProlongingShift = false;

		// Start XBT service
		if (CompanyInfo.getCompany().hasPermissionBluebox()) {
			if (checkBluetoothState()) {
				XBT_Integration.setInterface(this);
				startXBTService();
				XbtService.setHandler(btServiceHandler);
				// Message 105 carries the current XbtService state in arg1, so BluetoothHandler
				// colours the indicator right away.
				btServiceHandler.obtainMessage(105, XbtService.getState(), -1).sendToTarget();
				registerReceiver(bluetoothStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			}
		} else if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
			XBT_Integration.setInterface(this);
			txtBtIndicator.setVisibility(View.GONE);
			txtBtIndicator.setEnabled(false);
			txtXtaximeterIndicator.setVisibility(View.GONE);
			txtXtaximeterIndicator.setEnabled(false);
		}
		// hide XTaximeter indicator if this app does not require XTaximeter
		if (!XBTConfig.requiresXtaximeter(getPackageName())) {
			txtXtaximeterIndicator.setVisibility(View.GONE);
			txtXtaximeterIndicator.setEnabled(false);
		}
		//Get driver shift info
		Bundle data = getIntent().getExtras();
		// Shift info in the launching intent is required. The receivers for registration exit and
		// stop-comms are registered only when it is present, and a launch without it shuts down
		// with an error dialog.
		if (data != null && data.containsKey("$shiftinfo")) {
			//Get serialized driver shift info
			processDriverShiftInfo((DriverShiftInfo) data.getSerializable("$shiftinfo"));
			//Register broadcast receiver for action
			ContextCompat.registerReceiver(this, drvRegReceiver, new IntentFilter("ACTION_DRV_REG_EXIT"), ContextCompat.RECEIVER_NOT_EXPORTED);
			//Register broadcast receiver for STOP comms
			ContextCompat.registerReceiver(this, drvRegReceiver, new IntentFilter("ACTION_STOP_COMMS"), ContextCompat.RECEIVER_NOT_EXPORTED);
			// If have active RS order then restore RSO trip
			if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
				RideSharingManager.setActiveTrip(true);
			}
		} else {
			shutDownWithError("No driver shift info");
		}

	}


    /**
     * Brings back the last session: receipt number, order, ride-share data and trip settings from
     * Serializer files, then balance, state, sequence, iteration and the clean-exit flag from
     * XSETTINGS. Missing files leave defaults: receipt -1, no order and unchanged trip settings.
     */
    private void restoreConfiguration() {
        XLogger.getInstance().d("RESTORE", "Restoring configuration.", true);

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


        SimpleOrder restoreOrder = (SimpleOrder) Serializer.load("ord.xmain");
        if (restoreOrder != null) {
            XLogger.getInstance().i("RESTORE", "restoring order");
            ((StateTaxi) XConfiguration.getInstance().getState()).sOrder = restoreOrder;

            // Show the pickup point and route to it, unless the state is 3 or 2
            byte currentState = ((StateTaxi) XConfiguration.getInstance().getState()).getCurrentState();
            // The pickup is drawn only when the restored state is neither 3 nor 2 and at least one
            // pickup coordinate is non-zero; the inner branches then pick the alternative or the
            // original pickup the same way handler case 10 does for state 4.
            boolean isNotOnClient = currentState != 3 &&
                    currentState != 2;
            if (isNotOnClient) {
                if (restoreOrder.fromLat != 0 || restoreOrder.fromLon != 0) {
                    if (xmapView != null) {
                        SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                        if (order.altFromLat != 0 && order.altFromLon != 0) {
                            xmapView.destinationShow(order.altFromLat, order.altFromLon);
                            Location currentLocation = NavigationService.getCurrentLocation();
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
                // A non-zero sharedOrderId marks a ride-share order; its passengers and RSOrder
                // are restored only if both files load.
                if (restoreOrder.sharedOrderId != 0) {
                    XLogger.getInstance().d("RESTORE", "restoring RS-order");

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


        // Trip runtime settings replace XBTConfig.tripRuntimeSettings only when the file loads;
        // otherwise the previous value stays.
        TripRuntimeSettings restoredSettings = (TripRuntimeSettings) Serializer.load("trip.xmain");
        if (restoredSettings != null) {
            XBTConfig.tripRuntimeSettings = restoredSettings;
            XLogger.getInstance().d("RESTORE", "    TRIP: " + XBTConfig.tripRuntimeSettings.list(), true);
        } else {
            XLogger.getInstance().w("RESTORE", "    TRIP: NULL", true);
        }

        SharedPreferences restored = getSharedPreferences("XSETTINGS", 0);


        // setBalance re-saves the value and posts it to the shift tab; the key keeps its stored
        // spelling.
        String ballance = restored.getString("XSETTINGS_BALLANCE", getString(R.string.text_no_balance));
        TaxiManagerService.UI_UPDATE_LISTENER.setBalance(ballance);
        XLogger.getInstance().d("RESTORE", "    Ballance: " + ballance, true);

        // A first start with no saved state uses 3. The state is posted with restoredOnly true, so
        // no sound changes and no preference write happen. The message is queued, so by the time
        // the handler runs, setState below has already put the value into XConfiguration.
        byte stateRestored = (byte) restored.getInt("XSETTINGS_STATE", 3);
        XLogger.getInstance().d("RESTORE", "    State: " + stateRestored, true);
        TaxiManagerService.UI_UPDATE_LISTENER.setState(stateRestored, true, true, true);
        XConfiguration.getInstance().getState().setState(stateRestored);

        // Sequence and iteration are stored as int and narrowed to short; a missing key gives 0.
        short sequenceRestored = (short) restored.getInt("XSETTINGS_SEQUENCE", 0);
        XLogger.getInstance().d("RESTORE", "    Sequence: " + sequenceRestored, true);
        XConfiguration.getInstance().getState().setCurrentSeq(sequenceRestored);

        short iterationRestored = (short) restored.getInt("XSETTINGS_ITERATION", 0);
        XLogger.getInstance().d("RESTORE", "    Iteration: " + iterationRestored, true);
        XConfiguration.getInstance().getState().correctIteration(iterationRestored);

        // Read here, before onCreate saves false, so processDriverShiftInfo sees how the previous
        // run ended.
        wasCleanExit = restored.getBoolean("XSETTINGS_CLEAN_EXIT", true);
    }


    /**
     * Plays the emergency-start sound until the driver presses OK; the shown dialog is made
     * non-cancelable, so OK is the only way to close it.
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
        builderDialog.show().setCancelable(false);
    }


    /**
     * Opens MessageBoxActivity without the $soundon flag, unlike handler case 5.
     */
    public void showMessageBox(String message) {
        XLogger.getInstance().i("XTAXI", "message box = " + message);
        Intent messageIntent = new Intent(this, MessageBoxActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$info", message);
        messageIntent.putExtras(bundle);
        startActivity(messageIntent);
    }


    /**
     * Taxi companies get the package name and version as title, others XMain with the version;
     * this replaces the title set by setAppVersionAsTitle.
     */
    private void configureCompanyInfoPanel() {
        String xxxTaxiTitle = "XMain " + CompanyInfo.SOFT_VERSION;
        setTitle(CompanyInfo.getCompany().isTaxiCompany() ? String.format("%s %s", getPackageName(), CompanyInfo.SOFT_VERSION) : xxxTaxiTitle);
    }

    /**
     * getArrival must hold at least four values. Each minute button shows one and keeps it as its
     * tag; for a list of 5, 10, 15 and 20, pressing the third button calls
     * clickAcceptOrderButton(15).
     */
    private void configureAcceptOrderButtons() {
        XLogger.getInstance().d("XTAXI", "configureAcceptOrderButtons()", true);
        btnMin1 = findViewById(R.id.btn_min_1);
        btnMin2 = findViewById(R.id.btn_min_2);
        btnMin3 = findViewById(R.id.btn_min_3);
        btnMin4 = findViewById(R.id.btn_min_4);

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
     * Called on every resume and on provider changes. Three independent checks: GPS off sends
     * command 2 if in state 2 and offers only an exit through the location settings; mock
     * locations offer only an exit; and, while on shift, an installed fake-GPS app ends the
     * session through prohibitedAppAlert.
     */
    private void checkGpsAvailability() {
        XLogger.getInstance().d("XTAXI", "checkGpsAvailability()");
        FakeGpsChecker fgc = new FakeGpsChecker(this);

        if (!fgc.isGpsAvailable()) {
            XLogger.getInstance().w("XTAXI", "GPS IS TURNED OFF! SWITCHING TO NOT READY!", true);
            if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
                TaxiManagerService.handleUICmd(2);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.message_text_gps_disabled));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(R.string.button_yes), (di, i) -> {
                XLogger.getInstance().w("XTAXI", "GPS is not available! Exitting...", true);
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK keeps the settings screen in its own task, since this activity finishes
                // right after starting it.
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

        if (isOnShift) {
            String fakeGpsAppFound = fgc.checkFakeGpsApps("", "");
            if (fakeGpsAppFound != null) {
                prohibitedAppAlert(fakeGpsAppFound);
            }
        }
    }

    /**
     * Shuts the app down first, then shows ProhibitedAppAlertActivity with the app name as title
     * and in the message.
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
     * Hides all eight state layouts; each is null-checked because shutdownApplication clears them.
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
     * true fills in the order time, resets the queue bar and shows the ride-share tab for a
     * ride-share order; false clears the order display, resets RideSharingManager, hides the
     * ride-share tab and returns to the status panel.
     */
    private void setActiveOrderLayout(boolean isActive) {
        Log.d("XTAXI", "set setActiveOrderLayout = " + isActive);
        if (isActive) {
            StateTaxi st = (StateTaxi) XConfiguration.getInstance().getState();
            if (st.sOrder != null) {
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
     * Hides all state layouts, then shows the one for the given state together with its buttons; a
     * state with no case here leaves every state layout hidden.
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
            // State 4 shows the arrival-time layout through requestArrivalTime, which also starts
            // the 30-second choice timer.
            case 4:
                setActiveOrderLayout(true);
                requestArrivalTime();
                break;
            // State 5 ends the arrival-time choice, since a time has been picked, and for a
            // ride-share order asks the server for the passenger list.
            case 5:
                if (arrivalSelectionCountdownTimer != null) {
                    arrivalSelectionCountdownTimer.cancel();
                    arrivalSelectionCountdownTimer = null;
                }

                if (layoutAcceptedOrder != null) layoutAcceptedOrder.setVisibility(View.VISIBLE);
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
            // Without a telephony config the call buttons are hidden. Card button 3 shows only
            // when the wait-client restriction allows it and the order is not a ride-share.
            case 6:
                if (layoutWaitClient != null) layoutWaitClient.setVisibility(View.VISIBLE);
                if (!CompanyInfo.getCompany().hasTelephonyConfig()) {
                    findViewById(R.id.button_call_operator).setVisibility(View.GONE);
                    findViewById(R.id.button_call_client).setVisibility(View.GONE);
                }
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
                // The destination button needs the permission, an order and at least one non-zero
                // destination coordinate.
                if (CompanyInfo.getCompany().hasPermissionWaze() && order != null &&
                        (order.toLat != 0 || order.toLon != 0)) {
                    findViewById(R.id.btn_open_dest_waze).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.btn_open_dest_waze).setVisibility(View.GONE);
                }
                // Ride-share passengers are backed up when states 7 and 9 are entered.
                if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    RideSharingManager.backupPassengers();
                }
                setActiveOrderLayout(true);
                break;
            // State 9 shows the MTIS payment button with that permission and the soft-taximeter
            // checkout button for SOFT.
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


	@Override
    public void onStart() {
    	XLogger.getInstance().i("XTAXI", "onStart()", true);
    	super.onStart();
    }

    @Override
    public void onRestart() {
    	XLogger.getInstance().i("XTAXI", "onRestart()", true);
    	super.onRestart();
    }

    @Override
    public void onPause() {
        XLogger.getInstance().i("XTAXI", String.format("onPause() isFinishing = %b", isFinishing()), true);
        super.onPause();
    }

	/**
	 * A theme or orientation changed in settings is confirmed with code 777: confirming exits,
	 * declining restores the old preferences. GPS is checked on every resume once CompanyInfo
	 * exists.
	 */
	@Override
    public void onResume() {
        XLogger.getInstance().i("XTAXI", "onResume()", true);
        super.onResume();
    	
    	if (mCurrentTheme != PrefsActivity.getThemeNoActionBar(getApplicationContext())
                || mCurrentScreenOrientation != PrefsActivity.getScreenOrientation(getApplicationContext())) {
            startActivityForResult(new Intent(this, ConfigurationChangeConfirmationActivity.class), 777);
    	}

        if (CompanyInfo.getCompany() == null) {
            Log.e("XTAXI", "Company is NULL, return");
            return;
        }

        checkGpsAvailability();
    }

	@Override
    public void onStop() {
        XLogger.getInstance().i("XTAXI", "onStop()", true);
        super.onStop();
    }

	/**
	 * Runs emergencyShutDown before super.onDestroy. After a clean exit shutdownApplication has
	 * already run, and the repeated unregister calls fail inside their try blocks.
	 */
	@Override
    public void onDestroy() {
        XLogger.getInstance().i("XTAXI", "onDestroy()", true);

        emergencyShutDown();

    	super.onDestroy();

    	finish();
    }

	/**
	 * Cleanup for any destroy. Unlike shutdownApplication it null-checks CompanyInfo, stops
	 * MegaChat and the calibrator without checking the configuration, saves or deletes the
	 * soft-taximeter backup, and neither saves sequence and iteration nor clears the layouts.
	 */
	private void emergencyShutDown() {
        XLogger.getInstance().d("XTAXI", "========= EMERGENCY SHUTDOWN ==========", true);

        this.finishActivity(106);

		stopGpsAbsenceNotificator();
		
		// Each unregister has its own try, because the platform throws IllegalArgumentException
		// for a receiver that is not registered, and several receivers are registered only on
		// certain paths.
		try {
            
            unregisterReceiver(xtaximeterStateReceiver);
        } catch (IllegalArgumentException e2) {}

	    try {
	        
	        unregisterReceiver(alarmReceiver);
	    } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(dateTimeChangeReceiver);
        } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e2) {}

        try {

            unregisterReceiver(drvRegReceiver);
        } catch (IllegalArgumentException e2) {}
          
        try {

            unregisterReceiver(bluetoothStateReceiver);
        }
        catch (IllegalArgumentException e2) {}
        
	    stopXBTService();

        if (CompanyInfo.getCompany() != null) {
            // POS type 6 has its own service, stopped through XTaxiApplication.
            if (CompanyInfo.getCompany().getPosType() == 6) {
                stopD200Service();
            }
        }

        stopAutoGetReady();

	    CcsSender.disconnect();

		stopMegaChat();

        FPOrdersContainer.clear();
        Calibrator.shutdown();
		
		// Soft-taximeter status 1 deletes the backup file; any other status saves it for
		// processDriverShiftInfo to restore on the next shift. Other taximeter types or a missing
		// company always delete it.
		if (CompanyInfo.getCompany() != null) {
			if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
				if (SoftTaximeter.getStatus() == 1) {
					XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
					Serializer.deleteFile("stax.xmain");
				}
				else {
					XLogger.getInstance().d("XTAXI", "backup S-TAX");
					Serializer.save(SoftTaximeter.prepareForBackup(), "stax.xmain");
					XLogger.getInstance().d("XTAXI", "finish backup S-TAX");
				}
			}
			else {
				XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
				Serializer.deleteFile("stax.xmain");
			}
		}
		else {
			XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
			Serializer.deleteFile("stax.xmain");
		}

        stopNavigationService();
	    
	    stopTaxiManagerService();
	    
	    AudioPlayer.destroy();
        XbtAudioManager.getInstance().destroy();
	    
	    // Pending button re-enable messages are dropped so none run after shutdown.
	    if(taxiUI_handler != null) {
	    	taxiUI_handler.removeMessages(100);
	    }
	    if(xmapView != null) {
	    	xmapView.shutDown();
	    }

        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        XBTConfig.isProlongingShift = false;

		XTrackManager.getInstance().destroy();

        finishActivity(106);
	}
	
	/**
	 * Orderly shutdown used by shutDownCleanExit and the error exits. It clears the
	 * uncaught-exception handler, stops services and listeners, clears the map and state layouts,
	 * and saves sequence and iteration so the next start continues the numbering.
	 */
	private void shutdownApplication() {
        XLogger.getInstance().d("XTAXI", "========= SHUTTING DOWN APPLICATION ==========", true);

		// From here, exceptions go to the platform's default handler.
		Thread.setDefaultUncaughtExceptionHandler(null);

		stopGpsAbsenceNotificator();
		
		try {
            
            unregisterReceiver(xtaximeterStateReceiver);
        } catch (IllegalArgumentException e2) {}

	    try {
	        
	        unregisterReceiver(alarmReceiver);
	    } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(dateTimeChangeReceiver);
        } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e2) {}

        try {
            
            unregisterReceiver(drvRegReceiver);
        } catch (IllegalArgumentException e2) {}
          
        try {

            unregisterReceiver(bluetoothStateReceiver);
        }
        catch (IllegalArgumentException e2) {}
        
	    stopXBTService();

        if (CompanyInfo.getCompany().getPosType() == 6) {
            stopD200Service();
        }

        stopAutoGetReady();
        CcsSender.disconnect();

		if (CompanyInfo.getCompany().getChatType() == 2) {
			stopMegaChat();
		}

        FPOrdersContainer.clear();
		if (CompanyInfo.getCompany().hasCalibratorConfig()) {
			Calibrator.shutdown();
		}

        stopNavigationService();

	    stopTaxiManagerService();
	    
	    AudioPlayer.destroy();
    	XbtAudioManager.getInstance().destroy();
	    
	    taxiUI_handler.removeMessages(100);
		if (xmapView != null) {
			xmapView.shutDown();
		}
	    xmapView = null;

        layoutReady = null;
        layoutAcceptedOrder = null;
        layoutArrivalTime = null;
        layoutWaitClient = null;
        layoutCallback = null;
        layoutWithClient = null;
        layoutClientDelivered = null;
        layoutNotReady = null;
        
        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        XBTConfig.isProlongingShift = false;

		// Sequence and iteration are saved with commit, which writes before the method returns.
		short curSeq = XConfiguration.getInstance().getState().getCurrentSeq();
        short iteration = XConfiguration.getInstance().getState().getIteration();

        SharedPreferences.Editor editor = getSharedPreferences("XSETTINGS", MODE_PRIVATE).edit();

        editor.putInt("XSETTINGS_SEQUENCE", curSeq);
        editor.putInt("XSETTINGS_ITERATION", iteration);
        editor.commit();

        XLogger.getInstance().d("SAVING", "Current sequence: " + curSeq, true);
        XLogger.getInstance().d("SAVING", "Current iteration: " + iteration, true);

		XTrackManager.getInstance().destroy();

	}

	/**
	 * commit writes synchronously, so the flag is on disk before the shutdown steps that follow.
	 */
	private void saveCleanExit(boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences("XSETTINGS", MODE_PRIVATE).edit();

        editor.putBoolean("XSETTINGS_CLEAN_EXIT", value);   
       
        editor.commit();		

        XLogger.getInstance().d("SAVING", "Clean exit", value);
	}
	
	/**
	 * An open bank connection blocks the exit: TerminalWaitActivity is shown and nothing shuts
	 * down. Otherwise the HEMS indices are reset, the clean-exit flag saved as true and
	 * shutdownApplication runs before finish; finish later leads to onDestroy and
	 * emergencyShutDown.
	 */
	private void shutDownCleanExit() {
		if (HemsConfig.hasBankConnection()) {
            XLogger.getInstance().w("XTAXI", "POS is busy!", true);

			Intent intent = new Intent(this, TerminalWaitActivity.class);
			startActivity(intent);
		}
		else {			
			HemsConfig.BANK_DEST_IND = 0;
			HemsConfig.ECR_DEST_IND  = 0;
			
			saveCleanExit(true);
			
			shutdownApplication();
					
		    this.finish();
		}
	}
	
	/**
	 * Back first closes an open drawer; otherwise ShutdownConfirmationActivity starts with 666,
	 * and only its OK result exits.
	 */
	@Override
	public void onBackPressed() {
		XLogger.getInstance().i("XTAXI", "onBackPressed()", true);

        if(mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            startActivityForResult(new Intent(this, ShutdownConfirmationActivity.class), 666);
        }
    }

    /**
     * Each entry logs and acts, then the drawer closes. Returning false leaves the item unselected
     * in the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch(item.getItemId()) {
            case R.id.nav_settings:
                XLogger.getInstance().d("UI_MENU", "SETTINGS PRESSED", true);
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.nav_get_queues:
                XLogger.getInstance().d("UI_MENU", "GET QUEUES PRESSED", true);
                TaxiManagerService.getQueues();
                break;
            case R.id.nav_call_oper:
                XLogger.getInstance().d("UI_MENU", "CALL OPERATOR", true);
                handleRequestCall(CallbackTarget.Operator);
                break;
            case R.id.nav_call_dispatcher:
                XLogger.getInstance().d("UI_MENU", "CALL DISPATCHER", true);
                handleRequestCall(CallbackTarget.Dispatcher);
                break;
            case R.id.nav_call_client:
                XLogger.getInstance().d("UI_MENU", "CALL CLIENT", true);
                handleRequestCall(CallbackTarget.Client);
                break;
            case R.id.nav_upload_logs:
                XLogger.getInstance().d("UI_MENU", "UPLOAD LOGS", true);
                Bundle logsBundle = new Bundle();
                logsBundle.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
                logsBundle.putBoolean("$xtaxi_clear_logs", false);
                Intent logUploaderIntent = new Intent(XXXTaxiActivity.this, LogUploaderActivity.class);
                logUploaderIntent.putExtras(logsBundle);
                startActivity(logUploaderIntent);
                break;
            case R.id.nav_void:
                XLogger.getInstance().d("UI_MENU", "VOID PRESSED", true);
                startActivity(new Intent(this, ManualVoidActivity.class));
                break;
            case R.id.nav_maintenance_resetseq:
                XLogger.getInstance().d("UI_MENU", "RESET SEQ PRESSED", true);
                TaxiManagerService.resetSeq();
                break;
            case R.id.nav_info:
                XLogger.getInstance().d("UI_MENU", "INFO PRESSED", true);
                startActivity(new Intent(this, Info.class));
                break;
            case R.id.nav_card_unified_process:
                XLogger.getInstance().d("UI_MENU", "CARD PROCESS", true);
                Intent cardIntent = new Intent(this, CardUnifiedRequestActivity.class);
                Bundle cardBundle = new Bundle();
                // $crt carries the card process type and $orderid the active order id, 0 when
                // there is no order; the card buttons in onClick build the same bundle.
                cardBundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
                cardBundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
                SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                cardBundle.putLong("$orderid", sOrder != null ? sOrder.orderId : 0L);
                cardIntent.putExtras(cardBundle);
                startActivity(cardIntent);
                break;
            case R.id.nav_loyalty_check:
                XLogger.getInstance().d("UI_MENU", "LOYALTY VALIDATION", true);
                startActivity(new Intent(this, LoyaltyInformationActivity.class));
                break;
            case R.id.nav_test:
                XLogger.getInstance().d("UI_MENU", "TEST PRESSED", true);
                TEST();
                break;
            case R.id.nav_adj_coords:
                XLogger.getInstance().d("UI_MENU", "ADJUST COORDS", true);
                startActivity(new Intent(this, AdjustCoordsActivity.class));
                break;
            case R.id.nav_batch_send:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                // POS types 1, 2, 3 and 6 each open their own batch screen; any other type only
                // shows a toast.
                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchProgressActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 2) {
                    startActivity(new Intent(this, FirstDataBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 3) {
                    startActivity(new Intent(this, InpasBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 6) {
                    startActivity(new Intent(this, D200SettlementActivity.class));
                }
                else {
                    Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.nav_batch_copy:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchCopyActivity.class));
                }

                break;
            case R.id.nav_map_download:
                XLogger.getInstance().d("UI_MENU", "MAP DOWNLOAD PRESSED", true);
                prepareMapDownload();
                break;
            case R.id.nav_batch_print:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL PRINT PRESSED", true);

                // The saved batch receipt is printed as a single receipt; when none loads, a toast
                // says so.
                String receipt = BatchFileManager.loadFromFile();
                if (receipt != null) {
                    Intent printIntent = new Intent(this, PrintActivity.class);

                    Bundle printBundle = new Bundle();
                    printBundle.putSerializable("$print_single", receipt);
                    printIntent.putExtras(printBundle);
                    startActivity(printIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "There is no batch!", Toast.LENGTH_SHORT).show();
                }

                break;
            // Cancel order clears the layouts and sends command 2, as the not-ready button does.
            case R.id.nav_cancel_order:
                XLogger.getInstance().d("UI_MENU", "MENU CANCEL ORDER PRESSED", true);
                resetLayouts();
                TaxiManagerService.handleUICmd(2);
                break;
            default:
                break;
        }

        mDrawer.closeDrawer(GravityCompat.START);

        return false;
    }

	private void menuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_options_cancel_order:
				XLogger.getInstance().d("UI_MENU", "MENU CANCEL ORDER PRESSED", true);
				resetLayouts();
            	TaxiManagerService.handleUICmd(2);
            	break;
            case R.id.menu_card_unified_process:
				XLogger.getInstance().d("UI_MENU", "CARD PROCESS", true);

				Intent cardIntent = new Intent(this, CardUnifiedRequestActivity.class);
				Bundle cardBundle = new Bundle();
				cardBundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
				cardBundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
				SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
				cardBundle.putLong("$orderid", sOrder != null ? sOrder.orderId : 0L);
				cardIntent.putExtras(cardBundle);
				startActivity(cardIntent);

            	break;
			case R.id.menu_options_loyalty_check:
				XLogger.getInstance().d("UI_MENU", "LOYALTY VALIDATION", true);
                startActivity(new Intent(this, LoyaltyInformationActivity.class));
            	break;
			case R.id.menu_maintenance_resetseq:
				XLogger.getInstance().d("UI_MENU", "RESET SEQ PRESSED", true);
				TaxiManagerService.resetSeq();
				break;
			case R.id.menu_call_dispatcher:
				XLogger.getInstance().d("UI_MENU", "CALL DISPATCHER", true);
				handleRequestCall(CallbackTarget.Dispatcher);
                break;
			case R.id.menu_call_client:
				XLogger.getInstance().d("UI_MENU", "CALL CLIENT", true);
				handleRequestCall(CallbackTarget.Client);
				break;
			case R.id.menu_call_oper:
				XLogger.getInstance().d("UI_MENU", "CALL OPERATOR", true);
				handleRequestCall(CallbackTarget.Operator);
                break;
			case R.id.menu_settings:
				XLogger.getInstance().d("UI_MENU", "SETTINGS PRESSED", true);
                startActivity(new Intent(this, PrefsActivity.class));
				break;
			case R.id.menu_info:
				XLogger.getInstance().d("UI_MENU", "INFO PRESSED", true);
                startActivity(new Intent(this, Info.class));
				break;
			case R.id.menu_test:
				XLogger.getInstance().d("UI_MENU", "TEST PRESSED", true);
				TEST();
				break;
            case R.id.menu_upload_logs:
                XLogger.getInstance().d("UI_MENU", "UPLOAD LOGS", true);
                Bundle logsBundle = new Bundle();
                logsBundle.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
                logsBundle.putBoolean("$xtaxi_clear_logs", false);
                Intent logUploaderIntent = new Intent(XXXTaxiActivity.this, LogUploaderActivity.class);
                logUploaderIntent.putExtras(logsBundle);
                startActivity(logUploaderIntent);
                break;
            case R.id.menu_void:
                XLogger.getInstance().d("UI_MENU", "VOID PRESSED", true);
                startActivity(new Intent(this, ManualVoidActivity.class));
                break;
            case R.id.menu_batch_send:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchProgressActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 2) {
                    startActivity(new Intent(this, FirstDataBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 3) {
                    startActivity(new Intent(this, InpasBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 6) {
                    startActivity(new Intent(this, D200SettlementActivity.class));
                }
                else {
                    Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.menu_batch_copy:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchCopyActivity.class));
                }

                break;
            case R.id.menu_adj_coords:
                XLogger.getInstance().d("UI_MENU", "ADJUST COORDS", true);
                startActivity(new Intent(this, AdjustCoordsActivity.class));
                break;
            case R.id.menu_map_download:
                XLogger.getInstance().d("UI_MENU", "MAP DOWNLOAD PRESSED", true);
                prepareMapDownload();
                break;
            case R.id.menu_batch_print:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL PRINT PRESSED", true);

                String receipt = BatchFileManager.loadFromFile();
                if (receipt != null) {
                    Intent printIntent = new Intent(this, PrintActivity.class);

                    Bundle printBundle = new Bundle();
                    printBundle.putSerializable("$print_single", receipt);
                    printIntent.putExtras(printBundle);
                    startActivity(printIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "There is no batch!", Toast.LENGTH_SHORT).show();
                }

                break;
			default:
				break;
		}
	}


    private void rightPanelSetActive(int layoutId) {
        /**
         * Layout changing method
         * @param layoutId Resource Id of the overal panel
         */
        if(tabCurrentSelected != null)
        {
            // The previous selector is re-enabled with normal text. The map is paused for every
            // panel except the map itself, which is resumed rather than made visible here.
            tabCurrentSelected.setEnabled(true);
            tabCurrentSelected.setTypeface(null, Typeface.NORMAL);
        }

        switch(layoutId) {
            case R.id.layout_status:
                tabCurrentSelected = tabSelectorStatus;
                tabStatus.setVisibility(View.VISIBLE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            case R.id.layout_stax:
                tabCurrentSelected = tabSelectorSoftTax;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.VISIBLE);
                tabRso.setVisibility(View.GONE);

                break;

            case R.id.layout_chat:
                tabCurrentSelected = tabSelectorChat;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);

                // Chat type 1 shows ChatLayout and 2 shows MegaChat; any other type leaves the
                // chat panel empty.
                switch(CompanyInfo.getCompany().getChatType()) {
                    case 1:
                        tabChat.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        tabMegaChat.setVisibility(View.VISIBLE);
                        break;
                }

                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);

                break;

            case R.id.layout_map:
                tabCurrentSelected = tabSelectorMap;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null) {
                    xmapView.resume();
                }

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            case R.id.layout_rso:
                tabCurrentSelected = tabSelectorRso;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.VISIBLE);

                break;

            case R.id.layout_shift:
                tabCurrentSelected = tabSelectorShift;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.VISIBLE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            // Any unknown id, including the -1 from onCreate, shows the status panel.
            default:
                tabCurrentSelected = tabSelectorStatus;
                tabStatus.setVisibility(View.VISIBLE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;
        }

        if(tabCurrentSelected != null)
        {
            tabCurrentSelected.setEnabled(false);
            tabCurrentSelected.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Called for state 4 and for new free orders. When the timer ends it acts only if the state is
     * still 4: command 4 is sent, as the reject button does, the map marks and route are cleared
     * and sound stops.
     */
    private void requestArrivalTime()
    {
        resetLayouts();
        if(layoutArrivalTime != null) layoutArrivalTime.setVisibility(View.VISIBLE);
        // The driver has 30000 ms to pick an arrival time, with the remaining time shown once per
        // second. A new timer is created on every call, and a previous one is cancelled first.
        if (arrivalSelectionCountdownTimer != null) {
            arrivalSelectionCountdownTimer.cancel();
        }
        arrivalSelectionCountdownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtDecision.setText(Utils.formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                cancel();
                if (XConfiguration.getInstance().getState().getCurrentState() == 4) {
                    XLogger.getInstance().d("UI","ORDER REJECTED AUTOMATICALLY - REQUEST ARRIVAL TIMEOUT", true);
                    TaxiManagerService.handleUICmd(4);

                    if (xmapView != null) {
                        xmapView.destinationDisable();
                        xmapView.finalDestinationDisable();
                        xmapView.clearRoute();
                    }

                    AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                }
            }
        }.start();
    }

    /* BUTTON METHODS */
    private void getReady(){
        if(CompanyInfo.getCompany().hasPermissionEnqueueAtDistrict() && !TaxiManagerService.FPO_WAITING_FLAG){
            XLogger.getInstance().d("UI","READY - CHOOSE DISTRICT PRESSED", true);
            TaxiManagerService.handleUICmd(40);
        }
        else if(TaxiManagerService.FPO_WAITING_FLAG){
            XLogger.getInstance().d("UI","READY [FOR FPO] PRESSED", true);
            TaxiManagerService.handleUICmd(10);
        }
        else{
            XLogger.getInstance().d("UI","READY PRESSED", true);
            TaxiManagerService.handleUICmd(1);
        }
    }

    /**
     * @param fromRequest when false, the ready button is disabled first
     */
    private void handleGetReadyPressed(boolean fromRequest){
        Log.d("XTAXI","handleGetReadyPressed()");
        if(!fromRequest) disableButton(btnGetReady);

        if(CompanyInfo.getCompany().hasPermissionBluebox()) {
            if (XbtService.getState() == 4) {
                if(CompanyInfo.getCompany().getTaximeterType().equals("TAX85")){
                    checkForTaxStateToGetReady = true;
                    TaximeterController.readTaximeterData();
                }else{
                    Log.d("UI","Getting ready with S-TAX && BB...");
                    getReady();
                }
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.msg_text_bt_not_connected),
                        Toast.LENGTH_SHORT).show();
            }
        }  else {
            Log.d("UI","Getting ready without BB...");
            getReady();
        }
    }

    /* CLICK LISTENER */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ready:
                XLogger.getInstance().d("UI","GET READY PRESSED", true);
                handleGetReadyPressed(false);
                break;

            case R.id.button_not_ready:
                XLogger.getInstance().d("UI","NOT READY PRESSED", true);
                resetLayouts();
                TaxiManagerService.handleUICmd(2);
                break;

            case R.id.button_getqueues:
            case R.id.button_getqueues_2:
                XLogger.getInstance().d("UI","GET QUEUES PRESSED", true);
                TaxiManagerService.getQueues();
                break;

            case R.id.button_call_client:
            case R.id.button_call_client2:
                XLogger.getInstance().d("UI","CALL CLIENT PRESSED", true);
                handleRequestCall(CallbackTarget.Client);
                break;

            case R.id.button_call_operator:
            case R.id.button_call_operator2:
                XLogger.getInstance().d("UI","CALL OPERATOR PRESSED", true);
                handleRequestCall(CallbackTarget.Operator);
                break;

            // The distance check comes first; a failed check leaves layouts and state unchanged.
            case R.id.button_wait_client:
                if(!checkOrderDistance()) return;

                resetLayouts();
                XLogger.getInstance().d("UI","WAIT CLIENT PRESSED", true);
                TaxiManagerService.handleUICmd(5);
                this.stopArrivalCountDown();
                break;

            // Reject sends command 4, clears map marks and order strings, saves the cleared order
            // to ord.xmain, and clears and saves trip runtime settings when they exist.
            case R.id.button_reject_order:
                XLogger.getInstance().d("UI","REJECT ORDER PRESSED", true);
                AudioPlayer.getInstance(getApplicationContext()).stop();
                TaxiManagerService.handleUICmd(4);

                if (xmapView != null){
                    xmapView.destinationDisable();
                    xmapView.finalDestinationDisable();
                    xmapView.clearRoute();
                }
                ((StateTaxi)XConfiguration.getInstance().getState()).clearStrings();
                Serializer.save(((StateTaxi)XConfiguration.getInstance().getState()).sOrder, "ord.xmain");

                if (XBTConfig.tripRuntimeSettings != null)
                {
                    XBTConfig.tripRuntimeSettings.clear();
                    Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
                }
                break;

            case R.id.btn_min_1:
                clickAcceptOrderButton((Integer)btnMin1.getTag());
                break;

            case R.id.btn_min_2:
                clickAcceptOrderButton((Integer)btnMin2.getTag());
                break;

            case R.id.btn_min_3:
                clickAcceptOrderButton((Integer)btnMin3.getTag());
                break;

            case R.id.btn_min_4:
                clickAcceptOrderButton((Integer)btnMin4.getTag());
                break;

            // All three soft-taximeter start buttons behave the same and require the order
            // distance check.
            case R.id.btn_start_trip1:
            case R.id.btn_start_trip2:
            case R.id.btn_start_trip3:
                XLogger.getInstance().d("UI","STAX START TRIP");
                if (!checkOrderDistance()) return;

                SoftTaximeter.startTrip();
                break;

            case R.id.btn_end_trip:
                XLogger.getInstance().d("UI","STAX END TRIP");
                SoftTaximeter.switchToCheckout();
                break;

            // Without receipt-number correction and with either a zero price epsilon or a
            // fixed-price fare, checkout opens directly; otherwise the manual price screen gets
            // the fare, receipt number and correction flag. A ride-share fare shows the ride-share
            // panel instead in both cases.
            case R.id.btn_checkout:
                XLogger.getInstance().d("UI","STAX CHECKOUT");
                if(!CompanyInfo.getCompany().hasPermissionStaxNumCorrection() && (CompanyInfo.getCompany().getStaxEpsilon() == 0 || SoftTaximeter.isFixedPriceFare())){
                    if(!SoftTaximeter.isRsoFare()){
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else{
                        XLogger.getInstance().w("XTAXI", "Not launching CHECKOUT due to RS-order");
                        rightPanelSetActive(R.id.layout_rso);
                    }
                }else{
                    if(!SoftTaximeter.isRsoFare()){
                        Intent intent = new Intent(this, SoftTaxManualPriceCorrection.class);
                        Bundle extras = new Bundle();
                        extras.putDouble("$price", SoftTaximeter.getFare());
                        extras.putInt("$number", SoftTaximeter.getReceiptNumber());
                        extras.putBoolean("$correctnum", CompanyInfo.getCompany().hasPermissionStaxNumCorrection());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }else{
                        XLogger.getInstance().w("XTAXI", "Not launching MANUAL PRICE CORRECTION due to RS-order");
                        rightPanelSetActive(R.id.layout_rso);
                    }
                }
                break;

            case R.id.btn_mtis_payment:
                XLogger.getInstance().d("UI","MTIS PAYMENT PRESSED", true);
                Intent intent = new Intent(this, MtisPaymentActivity.class);
                Bundle extras = new Bundle();
                SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                if(sOrder != null)
                    extras.putLong("$ORDERID",sOrder.orderId);

                intent.putExtras(extras);
                startActivity(intent);
                break;

            case R.id.btn_card_unified_process_1:
            case R.id.btn_card_unified_process_2:
            case R.id.btn_card_unified_process_3:
            case R.id.btn_card_unified_process_4:
            case R.id.btn_card_unified_process_5:
                XLogger.getInstance().d("UI","CARD UNIFIED PROCESS PRESSED");
                Intent cardUnified = new Intent(this, CardUnifiedRequestActivity.class);
                Bundle bundle = new Bundle();
                bundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
                bundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
                SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                bundle.putLong("$orderid", order != null ? order.orderId : 0L);
                cardUnified.putExtras(bundle);
                startActivity(cardUnified);
                break;

            // Tab clicks scroll the tab strip to the selector's left edge before switching panels.
            case R.id.tab_stax:
                XLogger.getInstance().d("UI","TAB STAX PRESSED", true);
                int softtaxleft = tabSelectorSoftTax.getLeft();
                scrollTabs.scrollTo(softtaxleft, 0);
                rightPanelSetActive(R.id.layout_stax);

                break;

            case R.id.tab_map:
                XLogger.getInstance().d("UI","TAB MAP PRESSED", true);
                int mapLeft = tabSelectorMap.getLeft();
                scrollTabs.scrollTo(mapLeft, 0);

                rightPanelSetActive(R.id.layout_map);
                break;

            case R.id.tab_status:
                XLogger.getInstance().d("UI","TAB STATUS PRESSED", true);
                int statusLeft = tabSelectorStatus.getLeft();
                scrollTabs.scrollTo(statusLeft, 0);
                rightPanelSetActive(R.id.layout_status);
                break;

            case R.id.tab_chat:
                XLogger.getInstance().d("UI","TAB CHAT PRESSED", true);
                int chatLeft = tabSelectorChat.getLeft();
                scrollTabs.scrollTo(chatLeft, 0);

                rightPanelSetActive(R.id.layout_chat);
                break;

            case R.id.tab_rso:
                XLogger.getInstance().d("UI","TAB RSO PRESSED", true);
                int rsoLeft = tabSelectorRso.getLeft();
                scrollTabs.scrollTo(rsoLeft, 0);
                rightPanelSetActive(R.id.layout_rso);
                break;

            // Opening the shift tab also requests finance data: the standard finance type asks for
            // driver finance info, any other type for balance info; answers come back through
            // driverFinanceInfo and driverBalanceInfo.
            case R.id.tab_shift:
                XLogger.getInstance().d("UI","TAB SHIFT PRESSED", true);
                int shiftLeft = tabSelectorShift.getLeft();
                scrollTabs.scrollTo(shiftLeft, 0);
                if(CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD)
                    TcpCommandHandler.makeDRIVER_FINANCE_INFO();
                else
                    TcpCommandHandler.MAKE_DRIVER_BALANCE_INFO();
                rightPanelSetActive(R.id.layout_shift);
                break;

            // The free-order tab opens FreeOrderListActivity and keeps the current panel.
            case R.id.tab_fpo:
                XLogger.getInstance().d("UI_MENU","FREE PROCESSING PRESSED", true);
                int fpoLeft = tabSelectorFpo.getLeft();
                scrollTabs.scrollTo(fpoLeft, 0);
                startActivity(new Intent(this, FreeOrderListActivity.class));
                break;

                default: break;
        }
    }

    /**
     * Does nothing until openWazeForDestination or openWazeForOrderDestination has created the
     * integrator, or after shutDownWaze has dropped it.
     */
    public void click_wazeDest(View view) {
        XLogger.getInstance().d("UI","OPEN WAZE DEST PRESSED");
        if(this.wazeIntegrator != null)
            this.wazeIntegrator.launchWaze();
    }

    /**
     * Accepting with a time stops the 30-second choice, hides the layouts, stops sound, stores the
     * minutes in StateTaxi.arriveTime, sends command 3 and starts the countdown.
     */
    private void clickAcceptOrderButton(int minutes) {

        if (this.arrivalSelectionCountdownTimer != null)
        {
            this.arrivalSelectionCountdownTimer.cancel();
            this.arrivalSelectionCountdownTimer = null;
        }
        resetLayouts();

        XLogger.getInstance().d("UI", String.format(Locale.getDefault(),"%d MIN PRESSED", minutes), true);
        AudioPlayer.getInstance(this).stop(); /* Stop sound playback */
        ((StateTaxi)XConfiguration.getInstance().getState()).arriveTime = minutes;
        TaxiManagerService.handleUICmd(3);
        startArrivalCountDown(minutes);
    }

    /**
     * millis = min * 60 * 1000: 15 minutes give 900000 ms, shown as the chosen time. The countdown
     * changes only the text; states 3 and 2 and the wait-client button stop it.
     */
    private void startArrivalCountDown(int min)
{
    long millis = min * 60 * 1000;
    txtChosenTime.setText(String.format("(%s)", Utils.formatTime(millis)));

    final TextView textCountDown = (TextView) findViewById(R.id.txt_arrival_countdown);
    textCountDown.setVisibility(View.VISIBLE);
    // Counts down the promised arrival time once per second and shows zero when it ends. Nothing
    // else happens on expiry. An earlier countdown is cancelled first.
    if (arrivalCountdownTimer != null) arrivalCountdownTimer.cancel();
    arrivalCountdownTimer = new CountDownTimer(millis, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            textCountDown.setText(Utils.formatTime(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            textCountDown.setText(Utils.formatTime(0));
            cancel();
        }
    }.start();

    // A fresh OrderDataCheck is made before the two requests because either can finish
    // immediately, and whichever finishes second opens navigation to the pickup.
    orderDataCheck = new OrderDataCheck();
    this.requestAutoCardProcess();
    this.requestAddOrderInfo();
}


    // activity request codes
    private static final int REQUEST_SHUTDOWN_CODE = 666;
    /**
     * These names repeat values used as literals elsewhere: 51 for the termination screen, 8 for
     * the kick-passenger screen, 777 from onResume, 5 and 6 from the order data requests and 10
     * from the district choice.
     */
    private static final int REQUEST_CLOSE_CODE = 51;
    private static final int CODE_KICK_PASSENGER = 8;
    private static final int CODE_CONFIGURATION_CHANGED = 777; // preferences screen layout|theme changed
    /**
     * 802 and 803 equal CODE_CCS_GEOCODER and CODE_CREATE_ROUTE.
     */
    private static final int GEOCODER_CCS = 802;
    private static final int CITYGUIDE = 803;
    private static final int REQUEST_ADDITIONAL_INFO = 5;
    private static final int AUTO_CARD_PROCESS = 6;
    private static final int REQUEST_COMPANY_LIST = 10; // district list code

    /**
     * Also hides the countdown text; with no timer running only the text is hidden.
     */
    private void stopArrivalCountDown() {
        if(arrivalCountdownTimer != null) {
            arrivalCountdownTimer.cancel();
            arrivalCountdownTimer = null;
        }
        findViewById(R.id.txt_arrival_countdown).setVisibility(View.GONE);
    }

    /**
     * Passes when the permission is off, when there is no order, or when the order has no pickup
     * coordinates. Fails with a toast when the location is unknown or more than 1000 m from the
     * pickup: 1250 m fails and shows 1250 and 1000, while exactly 1000 m passes.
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

    /**
     * Handles results from the screens this activity started, by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On OK the pending-request flag clears and the XBT link starts; any other result
            // exits the app.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    isRequestingBluetooth = false;

                    XLogger.getInstance().i("XTAXI", "REQUEST_ENABLE_BT result = OK");

                    XBT_Integration.setInterface(this);
                    startXBTService();
                    XbtService.setHandler(btServiceHandler);
                }
                else {
                    XLogger.getInstance().w("XTAXI", "REQUEST_ENABLE_BT result = NOK");

                    Log.d("XTAXI", "BlueTooth is turned off!");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msg_txt_bluetooth_off), Toast.LENGTH_SHORT).show();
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

            // Any result from the kick-passenger screen refreshes the passenger list from the
            // server.
            case CODE_KICK_PASSENGER:
                XLogger.getInstance().d("XTAXI", "KICK PASSENGER - activity result, request passengers refresh", true);
                requestRideSharedPassengers();
                break;

            // OK carries the RSOrder and passenger list; they initialize RideSharingManager and
            // show the ride-share tab. Any other result hides the tab and shows the status panel.
            case CODE_RS_PASSENGERS:
                if(resultCode == Activity.RESULT_OK) {

                    XLogger.getInstance().d("XTAXI", "CT RS-ORDER PASSENGERS RECEIVED - activity result", true);

                    RSOrder rsOrder = (RSOrder) data.getSerializableExtra("$rsorder");
                    ArrayList passengers = (ArrayList) data.getSerializableExtra("$passengers");

                    // initialize ride sharing managers
                    RideSharingManager.initialize(passengers, rsOrder);

                    // assign from manager to ui
                    tabRso.refresh();
                    tabRso.initializeRSInterface();

                    tabSelectorRso.setVisibility(View.VISIBLE);
                    tabRso.setVisibility(View.VISIBLE);
                }
                else {
                    XLogger.getInstance().w("XTAXI", "CT RS-ORDER PASSENGERS RECEIVED - activity result, not ok", true);
                    tabSelectorRso.setVisibility(View.GONE);
                    rightPanelSetActive(R.id.layout_status);
                }
                break;

            // OK passes pay type (default 0), session id, client card (default empty) and optional
            // LpbPayment and AlfaBankPayment objects to the ride-share tab.
            case CODE_RS_CT_PAYMENT:
                XLogger.getInstance().w("XTAXI", "CODE_RS_CT_PAYMENT RESULT", true);
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "result ok, notifying rs-adapter", true);

                    Bundle extras = data.getExtras();

                    int paytype = extras.getInt("$paytype", 0);
                    LpbPayment lpb = (LpbPayment) extras.getSerializable("$paylpb");
                    AlfaBankPayment alfa = (AlfaBankPayment) extras.getSerializable("$payalfabank");
                    String clientCard = extras.getString("$clientcard", "");
                    Long sessionId = extras.getLong("$sessionid");

                    tabRso.processPaymentResult(paytype, sessionId, clientCard, lpb, alfa);
                }
                else {
                    XLogger.getInstance().e("XTAXI", "result not ok", true);
                }
                break;

            // The returned name has an id prefix up to its first space: "12 Center" becomes
            // "Center". A name without a space is kept whole, since indexOf gives -1 and the
            // substring starts at 0. An unknown name gives -1 and a toast.
            case REQUEST_COMPANY_LIST:
                if(resultCode == Activity.RESULT_OK) {
                    String districtName = data.getStringExtra("district");
                    districtName = districtName.substring(districtName.indexOf(" ") + 1);// delete district id prefix
                    int districtId = CompanyInfo.getCompany().getDistrictIdByName(districtName);
                    if(districtId != -1) {
                        TaxiManagerService.reuqestReadyForDistrict(districtId);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_err_unknown_district),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // OK exits so the new theme or orientation applies on the next start; any other result
            // writes the previous preferences back.
            case CODE_CONFIGURATION_CHANGED:
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "CONFIGURATION CHANGED CONFIRMED. EXIT.", true);
                    shutDownCleanExit();
                }
                else {
                    PrefsActivity.restoreTheme(getApplicationContext(), mCurrentTheme);
                    PrefsActivity.restoreScreenOrientation(getApplicationContext(), String.valueOf(mCurrentScreenOrientation));
                }
                break;

            // The picked waypoint is marked selected and added to the order, then the order
            // details redraw.
            case GEOCODER_CCS:

                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().w("XTAXI", "GEOCODER CCS RESULT", true);

                    Waypoint waypoint = (Waypoint) data.getExtras().getSerializable("$waypoint");
                    waypoint.isSelected = true;

                    SimpleOrder simpleOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
                    if(simpleOrder != null) {
                        simpleOrder.addWaypoint(waypoint);
                    }
                    else {
                        XLogger.getInstance().e("XTAXI", "order = null, now way to add waypoint", true);
                    }

                    refreshActiveOrder();
                }
                break;

            // From API level 26 up the feature is refused with a toast and no route points are
            // prepared.
            case CITYGUIDE:
                if(resultCode == Activity.RESULT_OK) {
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

            // If no order is active the result is dropped before orderDataCheck is marked.
            // Otherwise the info fills the order, waypoints only with the permission, and the
            // order is saved to ord.xmain.
            case REQUEST_ADDITIONAL_INFO: //received additional info
                if(resultCode == Activity.RESULT_OK) {
                    XLogger.getInstance().d("XTAXI", "ADD ORDER INFO RECEIVED", true);

                    if(!((StateTaxi)XConfiguration.getInstance().getState()).isActiveOrder()) {
                        XLogger.getInstance().w("XTAXI", "Do not process aoi, not active order");
                        return;
                    }

                    AdditionalOrderInfo additionalOrderInfo = (AdditionalOrderInfo) data.getSerializableExtra("$oderinfo");
                    // getDoubleExtra gives -1 when the extra is missing, and the boxed value is
                    // never null.
                    Double fixedPriceFromAoi = data.getDoubleExtra("$fixprice", -1);

                    if (null != additionalOrderInfo)
                    {
                        if(CompanyInfo.getCompany().hasPermissionWaypoints()){
                            ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.waypoints = additionalOrderInfo.WayPoints;
                            ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.needWaypointRefresh = false;
                        }
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.companyName = additionalOrderInfo.COMPANY_NAME;
                        ((StateTaxi) XConfiguration.getInstance().getState()).sOrder.clientName = additionalOrderInfo.CLIENT_NAME;
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.driverNotes = additionalOrderInfo.DRIVER_NOTES;

                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");
                        refreshActiveOrder();
                    }
                    else {
                        XLogger.getInstance().e("XTAXI", "AdditionalOrderInfo == null");
                    }

                    // -1 means no fixed price. A price goes to the hardware taximeter for TAX85 or
                    // to SoftTaximeter for SOFT, chosen by XBTConfig.TAX_TYPE.
                    if(fixedPriceFromAoi != null && fixedPriceFromAoi != -1) {
                        // setting auto fixed price
                        XLogger.getInstance().d("XTAXI",
                                String.format(java.util.Locale.getDefault(), "Set AOI fix price = %f", fixedPriceFromAoi), true);

                        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
                            // The hardware taximeter takes an integer price scaled by
                            // decimalCorrection, rounded to the nearest unit. If
                            // decimalCorrection were 100, 12.5 would be written as 1250.
                            TaximeterController.writeFixedPrice((byte) 0, (int) Math.round(fixedPriceFromAoi * XBTConfig.decimalCorrection));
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
                    // A cancelled request flags the waypoints for reload when waypoints are
                    // permitted, then saves the order.
                    XLogger.getInstance().w("XTAXI", "ADD ORDER INFO CANCELLED", true);
                    // reload waypoints from backup
                    if(CompanyInfo.getCompany().hasPermissionWaypoints()){
                        ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.needWaypointRefresh = true;
                    }

                    Serializer.save(((StateTaxi)XConfiguration.getInstance().getState()).sOrder, "ord.xmain");
                    refreshActiveOrder();
                }

                // Marks this step done; if the auto-card step is done too, navigation to the
                // pickup opens.
                orderDataCheck.setAddOrderInfoRequested();

                if(orderDataCheck.isEverythingRequested()) {
                    XLogger.getInstance().w("XTAXI", "add order info: order data check is set, launching waze...");
                    openWazeForDestination();
                }
                else {
                    XLogger.getInstance().w("XTAXI", "add order info: order data check is not yet set = " + orderDataCheck.getValue());
                }
                break;

            // Any auto-card result, OK or not, marks the step done.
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

    /**
     * An empty map link only shows a toast. Continue starts MapDownloaderActivity and then exits
     * the app cleanly; cancel does nothing.
     */
    private void prepareMapDownload() {
        Log.d("XTAXI", "Starting map donwload...");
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

    /**
     * Resets card status, then ends the order with the paycheck in states 7 and 9 or makes one in
     * any other state. The soft-taximeter backup is deleted since the trip is over. Five seconds
     * later, on a separate thread, tariff verification opens if enabled and the taximeter is
     * TAX85.
     */
    @Override
    public void paycheckAvailable(Paycheck paycheck) {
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
            Serializer.deleteFile("stax.xmain");
        }

        // paycheck received, end of trip has occured - verify tariff
        Log.w("XTAXI", "verify tariff");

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
     * Records the current position as end of order in StateTaxi.taxInfo and taxinfo.xmain, then
     * broadcasts the order data to this package only. Without a location both coordinates are 0;
     * without an order, ids are 0 and texts empty.
     */
    @Override
    public void requestOrderData() {
        Log.d("XTAXI", "XBT requesting order data...");

        TaximeterInfo taximeterInfo = ((StateTaxi)XConfiguration.getInstance().getState()).taxInfo;
        if(taximeterInfo == null) {
            taximeterInfo = new TaximeterInfo();
        }
        Location locEndTrip = NavigationService.getCurrentLocation();
        taximeterInfo.latEndOfOrder = (locEndTrip != null) ? locEndTrip.getLatitude() : 0;
        taximeterInfo.lonEndOfOrder = (locEndTrip != null) ? locEndTrip.getLongitude() : 0;
        Serializer.save(taximeterInfo, "taxinfo.xmain");
        ((StateTaxi)XConfiguration.getInstance().getState()).taxInfo = taximeterInfo;

        Intent intent = new Intent();
        intent.setAction("lorbetro.integration.ACTION_RECEIVE_DATA");
        Bundle b = new Bundle();

        String carNumber = "";
        String driverNumber = "";

        // Car and driver come from the stored "car (driver)" text: "AB12 (D7)" gives car "AB12"
        // and driver "D7"; without "(" the whole text is the car and the driver stays empty.
        if(XConfiguration.getInstance().getState().getCurrentCarNumber().contains("(")) {
            carNumber = XConfiguration.getInstance().getState().getCurrentCarNumber()
                    .substring(0, XConfiguration.getInstance().getState().getCurrentCarNumber().indexOf("(")).trim();
        }
        else {
            carNumber = XConfiguration.getInstance().getState().getCurrentCarNumber();
        }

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

        // With waypoints permitted and an empty destination, the last checked waypoint becomes
        // addrTo, and the waypoint list is sent as well.
        if(CompanyInfo.getCompany().hasPermissionWaypoints()){
            // take last checked waypoint as target address in auto mode
            if(currentOrder != null && TextUtils.isEmpty(currentOrder.to)) {
                Waypoint waypoint = currentOrder.extractLastCheckedWaypoint();
                b.putString("addrTo", waypoint != null ? waypoint.toString() : "");
            }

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
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Sends only the order id, 0 without an order, and the auto offer number.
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
     * Records where the tariff was switched on, 0 and 0 without a location, in StateTaxi and
     * taxinfo.xmain; requestOrderData later sends it as latTaxOn and lonTaxOn.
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


    /**
     * To indicate if the main state activity is running on a real shift.
     */
    private boolean isOnShift;

    /**
     * Set by handleGetReadyPressed for TAX85 and cleared when syncTaximeterState or statusChanged
     * reports the taximeter ready and calls getReady.
     */
    private boolean checkForTaxStateToGetReady;


    /**
     * Depending on what state has Taximeter switched, respond correspondingly:
     *
     * @param state : taximeter state
     * @param substate taximeter substate
     */
    @Override
    public void taximeterState(byte state, byte substate) {

        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter state event [%d] - [%d] received", state, substate));

        // State 5 closes the extras screen opened with 901.
        if (state == 5)
            finishActivity(901);


        // A pending get-ready with taximeter state 3 and substate 0 or 0x08 goes straight to
        // syncTaximeterState, skipping the receipt comparison.
        if (state == 3 && (substate == 0 || substate == 0x08) && checkForTaxStateToGetReady) {
            XLogger.getInstance().w("XTAXI", "check-tax-state-for-ready flag detected, switching state without receipt number check", true);
            syncTaximeterState(state, substate);

        } else if ((state == 3 && substate == 0x00
                || state == 4
                || state == 6)
                && CompanyInfo.getCompany().getTaximeterType().equals("TAX85") && isOnShift) {
            // Otherwise, for TAX85 while on shift, state 3 with substate 0, state 4 and state 6
            // trigger a trip info read whose answer arrives in synchronizeReceipt.
            XLogger.getInstance().w("XTAXI", "READ TRIP INFO [from taximeterState]", true);
            TaximeterController.readTripInfo();
        }
    }


    /**
     * Client state of an incoming order changes.
     * Should be triggered upon a state change on Taximeter itself.
     *
     * @param newState : new state after the state change occurs and is confirmed by the controller
     * @param newSubState : new state after the state change occurs and is confirmed by the controller
     */
    private void syncTaximeterState(byte newState, byte newSubState) {

        XLogger.getInstance().i("XTAXI", "Taximeter state received: [" + newState + "] - [" + newSubState + "]", true);

        // Taximeter state 3 completes a pending get-ready and, with the tariff switcher, writes
        // function 16 unless a shift prolongation is active.
        if (newState == 3) {

            if (checkForTaxStateToGetReady) {

                checkForTaxStateToGetReady = false; //Cancel this flag
                XLogger.getInstance().w("XTAXI", "Taximeter state - OK! Getting ready...", true);

                getReady();
            }

            if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {

                //Block tariff reset if we're on shift prolong
                if (!XBTConfig.isProlongingShift) {

                    XLogger.getInstance().d("XTAXI", "Restoring tariff switch");

                    TaximeterController.writeTaxFunction(((short) 16));
                } else
                    XLogger.getInstance().w("XTAXI", "Unable to restore tariff switch during shift prolong");

            }

        } else if (newState == 4) { // ordering tariff is on

            XLogger.getInstance().w("XTAXI", "Tariff on. Switching to [Client In]", true);

            // The tariff-on position is recorded before the state changes.
            taximeterOn();

            /*
            * Before start switching States, have to be certain about the current state.
            * */
            if (XConfiguration.getInstance().getState().getCurrentState() == 3)
                XConfiguration.getInstance().getState().incrementIteration();

            // From state 4, command 3 is sent first, the one the arrival-time buttons send, and
            // then command 6.
            if (XConfiguration.getInstance().getState().getCurrentState() == 4)
                TaxiManagerService.handleUICmd(3);

            TaxiManagerService.handleUICmd(6);

            if (CompanyInfo.getCompany().hasPermissionTariffSwitcher())
                TariffSwitcher.setActiveTrip(true);

            if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                RideSharingManager.setActiveTrip(true);
                XLogger.getInstance().d("XTAXI", "Requesting RS-passengers for verification!");
                // Passenger verification is posted as message 48 so it runs on the main thread.
                if (taxiUI_handler != null) {
                    taxiUI_handler.obtainMessage(48).sendToTarget();
                }
            }

                /*
                 * Automatically launch Waze application.
                 */
            openWazeForOrderDestination();


            TaximeterController.readTaximeterParameter(((short) 0x0B));


        } else if (newState == 5) {

            // Only substate 0 of state 5 acts: tariff switcher off, iteration counted from state
            // 3, command 7 and the navigator closed.
            if (newSubState == 0x00) {

                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher())
                    TariffSwitcher.setActiveTrip(false);

                XLogger.getInstance().w("XTAXI", "Kasse. Switching to [Client Delivered]", true);

                if (XConfiguration.getInstance().getState().getCurrentState() == 3)
                    XConfiguration.getInstance().getState().incrementIteration();

                TaxiManagerService.handleUICmd(7);

                /*
                 * Shut down WAZE if LAUNCHED
                 */
                shutDownWaze();

            }
        }
    }


    @Override
    public void wrongTime() {

        // Stops server communication and replaces any open termination screen with one giving the
        // wrong-time reason; its OK result exits through REQUEST_CLOSE_CODE.
        XLogger.getInstance().e("XTAXI", "Wrong time! [XBT]", true);

        /*
         * Stop communications with the server.
         * */
        sendBroadcast(new Intent("ACTION_STOP_COMMS"));


        finishActivity(51);

        {
            /*
             *
             * Alert
             */
            Bundle bundle = new Bundle();
            bundle.putString("$reason", getString(R.string.txt_wrong_time));
            Intent alert = new Intent(XXXTaxiActivity.this, DriverForcedTermination.class);
            alert.putExtras(bundle);
            startActivityForResult(alert, 51);
        }
    }


    @Override
    public void driverFinanceInfo(DriverFinanceInfoResponse info) {

        // Finance, balance and history answers are posted to taxiUI_handler as 14, 15 and 16 for
        // main-thread handling.
        if (taxiUI_handler != null)
            taxiUI_handler.obtainMessage(14, info).sendToTarget();
    }


    @Override
    public void driverBalanceInfo(GetShiftBalanceInfoResponse info) {

        taxiUI_handler.obtainMessage(15, info).sendToTarget();

    }

    @Override
    public void driverShiftTransactionHistory(final GetShiftTransactionHistoryResponse hist) {

        taxiUI_handler.obtainMessage(16, hist).sendToTarget();
    }


    /**
     * on the launch of SoftTaximeter
     */
    @Override
    public void checkDistanceOnSTaxLaunch() {

        // Starts the soft-taximeter trip only when the order distance check passes.
        if (checkOrderDistance())
            SoftTaximeter.startTrip();
    }


    /**
     * Execute receipt number check (may it exist) comparing
     * it to the new one that has been read with a taximeter read instruction.
     *
     * @param inf : taximeter instruction response goes as an argument
     */
    @Override
    public void synchronizeReceipt(ReadTripInfoResponse inf) {

        // Compares the receipt number read from the taximeter with the saved one,
        // StateTaxi.receiptNumber, where -1 means none. Depending on taximeter status and app
        // state it ends the order with command 2, switches state through syncTaximeterState, or
        // does nothing. With 41 saved, 42 counts as +1, 45 as more than +1 and 41 as equal; values
        // below 41 match no branch.
        XLogger.getInstance().i("XTAXI", "SYNCHRO RECEIPT received");

        /* prevent crash in case we would have got a null object */
        if (inf == null || !inf.hasPaycheck()) {

            // No answer or no paycheck stores -1, so the next comparison treats the receipt as
            // unknown.
            XLogger.getInstance().e("XTAXI", "NULL receipt received");

            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = -1;
            Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

            firstStatusSync = false;
            return; //Exit immediately
        }


        final byte taximeterStatus = inf.getTaximeterStatus();
        final byte taximeterSubstatus = inf.getTaximeterSubstatus();
        /* read receipt number that was just calculated by taximeter */
        final int receipt_calculated = inf.getReceiptNum();


        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter status = %d, substatus = %d", taximeterStatus, taximeterSubstatus));
        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter receipt = %d", inf.getReceiptNum()));

        /* read receipt number of the previous trip that has been saved */
        int receiptNoOfPrevTrip = ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber;
        // -1 is the no-receipt mark set by restoreConfiguration and by the null case above.
        boolean hasSavedReceiptNumber = receiptNoOfPrevTrip != -1;

        if (hasSavedReceiptNumber)
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "Saved receipt = %d", receiptNoOfPrevTrip));
        else
            XLogger.getInstance().w("XTAXI", "No saved receipt info");


        /*
         *
         *  Taximeter is in order state. Compare receipts depending on the current XTAXI state.
         *
         * */
        if (taximeterStatus == 3) {

            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState(); //read XTAXI state
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState)); //log

            // Taximeter status 3: states 2 and 3 just sync. In 4, 5, 6 and 10 a higher receipt
            // ends the order and an equal one syncs. In 7 and 9 an unknown or higher receipt ends
            // it; an equal one ends it in 7, and in 9 only on the first sync after shift start.
            switch (xTaxiState)  {

                case 2 :
                case 3 :

                    XLogger.getInstance().w("XTAXI", "Switching state");

                    syncTaximeterState(taximeterStatus, taximeterSubstatus);
                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    // With 41 saved, 42 ends the order, clears trip runtime settings and saves 42
                    // here; the save after the switch writes it again.
                    if (hasSavedReceiptNumber && receipt_calculated == receiptNoOfPrevTrip + 1) { //if calculated receipt number is greater by 1 than the saved one, that means trip is ended

                        XLogger.getInstance().w("XTAXI", "Receipt +1 detected! Finishing order");

                        TaxiManagerService.handleUICmd(2);

                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();


                        /* save the last receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }
                    /*
                    * In case calculated receipt number is greater than the previously saved one by MORE THAN 1 unit,
                    * that means trip is ended.
                    * */
                    else if (hasSavedReceiptNumber
                            && receipt_calculated > receiptNoOfPrevTrip + 1) {

                        // 45 also ends the order; the new receipt is saved after the switch.
                        XLogger.getInstance().w("XTAXI", "Receipt++ detected! Finishing order");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                    }
                    /*
                    * Calculated receipt number is the same as the previous one: simple status switch.
                    * */
                    else if (hasSavedReceiptNumber && receipt_calculated == receiptNoOfPrevTrip) {

                        XLogger.getInstance().w("XTAXI","Equal receipts! Trip not yet started. Simple status switch.");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                    }

                    break;

                case 7 :
                case 9 :

                    // A missing saved receipt ends the order without clearing trip runtime
                    // settings.
                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info! Finishing order");
                        TaxiManagerService.handleUICmd(2);

                    } else if (receipt_calculated >= receiptNoOfPrevTrip + 1) {

                        XLogger.getInstance().w("XTAXI","Receipt+1 or ++ Finishing order");
                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { //if calculated receipt number is the same as the previous one

                        XLogger.getInstance().w("XTAXI","Same trip. Equal receipts!");

                        if (xTaxiState == 7) {

                            XLogger.getInstance().w("XTAXI","Something happened, finish order");
                            TaxiManagerService.handleUICmd(2);
                            /* prevent automated services cycling by reverting all flags auto banners */
                            revertAutoCards();

                        } else if (xTaxiState == 9) {

                            /* On the first taximeter synchro, finish the order */
                            if (firstStatusSync) {

                                XLogger.getInstance().w("XTAXI","First sync, finish order");

                                TaxiManagerService.handleUICmd(2);
                                /* prevent automated services cycling by reverting all flags auto banners */
                                revertAutoCards();

                                firstStatusSync = false; //cancel the flag
                            }


                        }
                    }

                    break;

            }

            /* save the new calculated receipt number */
            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
            // After any status-3 comparison the taximeter's receipt becomes the saved one, even
            // when it is lower than before.
            Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");


        }
        /*
         *
         *  Taximeter is ON and client is entered. Check depending on what is the current XTAXI state
         *
         * */
        else if (taximeterStatus == 4) {


            //Read current XTAXI state
            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState();

            //log that
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState));


            // Taximeter status 4: in states 2 and 3 an unknown, equal or higher receipt syncs and
            // is saved. In 4, 5, 6 and 10 an unknown or +1 receipt syncs, more than +1 ends the
            // order first, equal does nothing. In 7 and 9 equal does nothing and +1 or more ends
            // the order before syncing.
            switch (xTaxiState) {

                case 2 :
                case 3 :


                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Next++ receipt detected, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) {

                        XLogger.getInstance().w("XTAXI","Same trip, switch state");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, switching states");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 7 :
                case 9 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { // means that the receipt number still points on the finishing trip

                        XLogger.getInstance().w("XTAXI","Same trip, do nothing");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();


                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

            }

        }
        /*
        *
        *
        *   Switch from Ordering state to Finished state. Check and act depending on what is the current state of XTAXI
        *
        * */
        else if (taximeterStatus == 5) {

            //Read current XTAXI state
            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState();

            //log that
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState));

            // Taximeter status 5 follows the status-4 pattern, except that states 2 and 3 ignore
            // an equal receipt and states 7 and 9 sync on an equal receipt without saving it.
            switch (xTaxiState) {

                case 2 :
                case 3 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, switching states");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 7 :
                case 9 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { // means that the receipt number still points on the finishing trip

                        XLogger.getInstance().w("XTAXI","Same trip, switch state");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

            }

        }


        // Cleared on every path that got an answer, including statuses other than 3, 4 and 5,
        // which change nothing else.
        firstStatusSync = false; //cancel the flag

    }


    /**
     * Navigates to the pickup point. Without the permission nothing happens; without an order, or
     * with both pickup coordinates zero, an error dialog shows. The integrator is created once and
     * reused.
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
     * Same as openWazeForDestination but for the order's destination, and it only logs when the
     * order or coordinates are missing.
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
     * Drops the integrator and always broadcasts the close action, whether or not a navigator was
     * opened.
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
     * Disables the button and schedules message 100 to re-enable it after 3000 ms; without a
     * handler the button stays enabled.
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
     * An order without an auto offer number completes this step at once and may open navigation;
     * otherwise CardUnifiedAutoRequestActivity starts with code 6 and the step completes in
     * onActivityResult.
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
        orderBundle.putLong("$oderid", order != null ? order.orderId : 0);
        orderBundle.putString("$offernr", order != null ? order.autoOfferNr : "");
        intent.putExtras(orderBundle);
        startActivityForResult(intent, 6);

    }

    /**
     * Acts only for an active ride-share order: RideSharingManager's interface, trip flag and data
     * are reset and the ride-share tab hidden.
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
     * Creates trip runtime settings if missing, clears them and saves them to trip.xmain so a
     * restart restores the cleared values.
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
     * For TAX85 writes 1048575, 0 and 0xff as fixed price, discount and tariff number; for SOFT
     * reverts fixed price and discount in SoftTaximeter.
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
     * Without the permission this step completes at once. With it,
     * RequestAdditionalOrderInfoActivity starts with code 5 and the step completes in
     * onActivityResult; with no order it returns and the step stays open.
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
     * Acts only for an active ride-share order. A new Handler for the answer is installed on each
     * call, bound to the calling thread, so callers run on the main thread. Answer 105: in states
     * 7 and 9 with known passengers the list is verified; otherwise it initializes
     * RideSharingManager and shows the tab. An error hides the tab.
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
     * Soft-taximeter status: 1 restores the tariff and completes a pending get-ready, 2 and 4
     * record tariff-on and send command 6, 3 sends command 7; 2 and 3 also toggle the tariff
     * switcher. Every status, known or not, redraws the panel.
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
                // An iteration is counted when the trip starts from state 3, as syncTaximeterState
                // does.
                if (currentState.getCurrentState() == 3) {
                    currentState.incrementIteration();
                }

                TaxiManagerService.handleUICmd(6);

                if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                    RideSharingManager.setActiveTrip(true);

                    XLogger.getInstance().d("XTAXI", "Requesting RS-passengers for verification!");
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
     * Opens checkout unless the fare is a ride-share fare, which shows the ride-share panel
     * instead.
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

    /**
     * Both steps act only while the order details panel is visible.
     */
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

    @Override
    public void wrongPassword() {
        // Stops the XBT link and server service, then on the main thread hides the whole UI and
        // shows an error whose only button exits.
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
     * Uses ErrorDialogTheme and can't be cancelled, so the close button and its clean exit are the
     * only way out.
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
     * Collects the ungranted permissions; if any needs a rationale, an indefinite snackbar offers
     * to ask again. The request itself goes out right away in either case. When nothing is
     * missing, navigation starts directly.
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
        // Only code 10001 and only the first result are checked. If it is granted,
        // startNavigationService runs and rechecks all permissions. Otherwise the UI hides, a
        // clean exit is saved, the app shuts down and a dialog names the permission; OK finishes
        // the activity.
        switch (requestCode) {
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

    private void shutDownWithError(String msg) {
        // Hides the UI, saves a clean exit and shuts down before showing the dialog; OK finishes
        // the activity.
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

    /**
     * Opens the extras screen with 901; taximeterState closes it when the taximeter reaches state
     * 5.
     */
    public void click_setExtras(View v) {
        XLogger.getInstance().d("XTAXI", "[click] SET EXTRAS");
        Intent setExtrasIntent = new Intent(this, SetExtrasActivity.class);
        startActivityForResult(setExtrasIntent, 901);
    }


    /** Auto get-ready task */
    private ScheduledExecutorService mScheduledExecutorService;

    private void scheduleAutoGetReady() {
        XLogger.getInstance().w("XTAXI", "scheduleAutoGetReady()");
        // The attempt counter restarts from 0, and the executor is created only when none exists.
        mFailedGetReadyCounter = 0;
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // First run comes 60 seconds after scheduling, then every 300 seconds (60 * 5), each run
        // posted to the UI handler. Each call adds another periodic task to the same executor, so
        // scheduling twice without stopping in between runs the task twice per period.
        mScheduledExecutorService.scheduleAtFixedRate(() -> taxiUI_handler.post(mAutoGetReadyRunnable), 60, 60 * 5, TimeUnit.SECONDS);
    }

    /**
     * Resets the counter, removes any posted run and shuts the executor down so no new runs start;
     * the next schedule creates a new executor.
     */
    private void stopAutoGetReady() {
        XLogger.getInstance().w("XTAXI", "stopAutoGetReady()");
        mFailedGetReadyCounter = 0;
        taxiUI_handler.removeCallbacks(mAutoGetReadyRunnable);
        if (mScheduledExecutorService != null)
            mScheduledExecutorService.shutdown();
        mScheduledExecutorService = null;
    }

    /********************************************************************************************************/
    /*                                                        Telephony                                                     */
    /********************************************************************************************************/

    private void handleRequestCall(TodoCallback.CallbackTarget callTo) {
        // Without a telephony config nothing happens. Type 1 with a request URL opens
        // RequestCallActivity for the target; type 2 dials the operator, dispatcher or client
        // number directly, the client only when an order exists; any other setup shows an error.
        Log.d("XTAXI", "handle request call for = " + callTo);
        if (CompanyInfo.getCompany().hasTelephonyConfig()) {
            TelephonyConfig config = CompanyInfo.getCompany().getTelephonyConfig();
            if (config.type == 1 &&
                    !TextUtils.isEmpty(config.requestCallUrl)) {
                // make request call
                XLogger.getInstance().d("UI", "make request call", true);
                Intent intent = new Intent(this, RequestCallActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("$callto", callTo);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (config.type == 2) {
                switch (callTo) {
                    case Operator:
                        makeDirectCall(config.operatorNumber);
                        break;
                    case Dispatcher:
                        makeDirectCall(config.dispatcherNumber);
                        break;
                    case Client:
                        if (((StateTaxi) XConfiguration.getInstance().getState()).sOrder != null)
                            makeDirectCall(((StateTaxi) XConfiguration.getInstance().getState()).sOrder.clientPhone);
                        break;
                }
            } else {
                showErrorDialog("Wrong telephony config!");
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; no call is placed. An empty
     * number or no dialer app shows an error.
     */
    private void makeDirectCall(String phone) {
        Log.d("XTAXI", String.format("makeDirectCall(%s)", phone));
        if (TextUtils.isEmpty(phone)) {
            Log.e("XTAXI", "Phone number is not defined!");
            showErrorDialog(getString(R.string.msg_err_call_no_number));
        } else {

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.e("XTAXI", "cannot make call, cannot resolve activity");
                showErrorDialog(getString(R.string.msg_err_call_unable));
            }
        }
    }

    @Override
    public void dataServiceStatus(boolean b) {
    }

    @Override
    public void receiptAvailable() {

    }

    /**
     * Messages from XbtService: 1 shows obj as a toast, 11 a wrong-password toast, and 105 a
     * connection state in arg1.
     */
    private class BluetoothHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(getApplicationContext(), "Wrong Bluetooth password!", Toast.LENGTH_LONG).show();
                    break;
                case 105:
                    // Bluetooth state changed, state in arg1
                    switch (msg.arg1) {
                        // 0 red, 2 orange, 1 blue, 3 cyan and 4 green; 4 also reads trip info for
                        // TAX85 while on shift. -1 turns red, disconnects and shows the error
                        // dialog that exits.
                        case 0:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = None", true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            break;
                        case 2:
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                            break;
                        case 1:
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
                            break;
                        case 3:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Connected", true);
                            txtBtIndicator.setTextColor(Color.CYAN);
                            break;
                        // Authorized, state 4, is the state handleGetReadyPressed requires before
                        // a Bluebox get-ready.
                        case 4:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Authorized", true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
                                if (isOnShift){
                                    XLogger.getInstance().i("XTAXI", "READ TRIP INFO [on BT connection established]", true);
                                    TaximeterController.readTripInfo();
                                }
                            }
                            break;
                        case -1:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Error: " + msg.obj.toString(), true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            XbtService.disconnectFromServer();
                            bluetoothErrorShutdown((String) msg.obj);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Messages from NavigationService and alarmReceiver: 1 is a GPS state in arg1, 3 an absence
     * reminder, 2 a restart of the navigation service, 10 a missing permission and 4 a new
     * location for the map.
     */
    private class NavigationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // GPS state changed, state in arg1
                    switch (msg.arg1) {
                        // 1 available (green, reminder stopped), 0 unavailable (red, reminder
                        // started), 2 temporarily unavailable (orange), 3 blue.
                        case 1:
                            XLogger.getInstance().w("UI", "GPS CONNECTION AVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            stopGpsAbsenceNotificator();
                            break;
                        case 0:
                            XLogger.getInstance().w("UI", "GPS CONNECTION UNAVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            startGpsAbsenceNotificator();
                            break;
                        case 2:
                            XLogger.getInstance().w("UI", "GPS CONNECTION TEMPORARILY UNAVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                            break;
                        case 3:
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
                            break;
                    }
                    break;
                case 3:
                    AudioPlayer.getInstance(getApplicationContext()).playGPSAbsenceNotification();
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // The service is stopped and started again, with the map's location mark
                    // hidden in between.
                    XLogger.getInstance().w("NAVIGATION", "- = PATCH = -", true);

                    Toast.makeText(getApplicationContext(), getString(R.string.msg_gps_patch), Toast.LENGTH_LONG).show();
                    stopNavigationService();
                    txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                    if (xmapView != null)
                        xmapView.locationDisable();
                    startNavigationService();
                    break;
                case 10:
                    // A missing location permission reported by the service ends the app with an
                    // error dialog.
                    shutDownWithError(getString(R.string.msg_please_grant_location_permission));
                    break;
                case 4:
                    if (xmapView != null)
                        xmapView.locationShow((Location) msg.obj);
                    break;
            }
        }
    }

}
