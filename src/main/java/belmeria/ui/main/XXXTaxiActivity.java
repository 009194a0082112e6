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

/**
 * Main taxi activity. Holds the action strings, request and result codes,
 * message identifiers and the field set used by the screen: views, tabs,
 * timers, receivers and handlers.
 */
public class XXXTaxiActivity
        extends XbtBaseActivity
        implements
        View.OnClickListener,
        XBT_Interface,
        SoftTaximeterInterface,
        NavigationView.OnNavigationItemSelectedListener {


    /**
     * Request codes share one onActivityResult space with the other CODE_*, CARD_*,
     * CHOOSE_DISTRICT, DRIVER_UNREG and REQUEST_ENABLE_BT values, so a new code must not reuse any
     * of them.
     */
    private static final int CODE_CFG_CHANGE = 777;//codes for onActivityResult for starting/terminating sub-activities
    private static final int CODE_SHUTDOWN = 666;//codes for onActivityResult for starting/terminating sub-activities

    /**
     * Card request codes: 1 and 2 must stay distinct from the order result codes 5 to 9.
     */
    private static final int CARD_CHECK = 1;
    private static final int CARD_MAKE_ORDER = 2;

    private static final int CHOOSE_DISTRICT = 10;

    /**
     * Public, so other classes can start sub-activities whose results come back here under these
     * codes.
     */
    public static final int CODE_GEOCODER = 801;
    public static final int CODE_CCS_GEOCODER = 802;
    public static final int CODE_CREATE_ROUTE = 803;
    public static final int CODE_SPEECH = 800;

    public static final int CODE_EXTRAS = 901;

    public static final int DRIVER_UNREG = 51;
    public static final String ARG_DRIVER_SHIFT = "$shiftinfo";
    public static final String ACTION_DRV_REG_EXIT = "ACTION_DRV_REG_EXIT";


    /**
     * Result codes for order and ride-sharing screens; 8 and 9 are not in declaration order, so
     * check the whole set before picking a new value.
     */
    public static final int CODE_ADD_ORDER_INFO = 5;
    public static final int CODE_AUTO_CARD = 6;
    public static final int CODE_RS_PASSENGERS = 7;
    public static final int CODE_RS_CT_PAYMENT = 9;
    public static final int CODE_RS_KICK_PASSENGER = 8;

    public static final int CODE_DRIVER_REG = 106;//code for onActivityResult after driver registration

    /**
     * Handler message ids share one "what" space with the handler tags below (5 to 16, 30, 31), so
     * values must stay unique across both groups.
     */
    private static final int MESSAGE_LOCATION_ADJUSTMENT = 41;
    private static final int MESSAGE_CHAT = 42;
    private static final int MESSAGE_ORDER_CANCELLED = 43;
    private static final int MESSAGE_ORDER_REJECTED_BROKEN_CONNECTION = 44;
    private static final int MESSAGE_ORDER_REFRESH_FORCED = 45;
    private static final int MESSAGE_RSO_VERIFY_PASSENGERS = 48;

    //handler tags
    private static final int MESSAGE_SHOW_INFO_MESSAGE = 5;
    private static final int MESSAGE_SHOW_NOTIFICATION_MESSAGE = 6;
    private static final int MESSAGE_UPDATE_AVL_STATE = 7;
    private static final int MESSAGE_UPDATE_STATE = 10;
    private static final int MESSAGE_UPDATE_CAR_NUMBER = 11;
    private static final int MESSAGE_UPDATE_QUEUE = 12;
    private static final int MESSAGE_SHOW_NEW_FPO = 30;
    private static final int MESSAGE_SHOW_FPO_AVAILABILITY = 31;
    private static final int MESSAGE_UPDATE_BALANCE = 13;
    private static final int MESSAGE_UPDATE_DRIVER_FINANCE_INFO = 14;
    private static final int MESSAGE_UPDATE_DRIVER_BALANCE_INFO = 15;
    private static final int MESSAGE_UPDATE_DRIVER_TRANSACTION_HISTORY = 16;

    public static final String ACTION_DRV_REG = "ACTION_DRV_REG";

    private static final int REQUEST_ENABLE_BT = 30;

    // GPS absence notification timing, in milliseconds
    private static final int GPS_ABSENCE_NOTIFICATION_DELAY = 300000;
    private static final int GPS_ABSENCE_NOTIFICATION_INTERVAL = 300000;
    /**
     * Action string for the alarm broadcast; the receiver's filter must use exactly this value or
     * the alarm is never delivered.
     */
    private static final String GPS_ABSENCE_NOTIFY_ACTION = "dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION";

    /**
     * 60000 ms, a 60 second limit for an order.
     */
    private static final int ORDER_TIMEOUT = 60000;

    /**
     * Times within 1000 ms of each other are treated as equal, so jitter under a second does not
     * count as a difference.
     */
    private static final long DESTINATION_APPROACH_EPSILON = 1000L;//1 second difference accepted as zero

    public static final String ACTION_STOP_COMMS = "ACTION_STOP_COMMS";
    /**
     * Alarm manager and pending intent are kept so the repeating GPS-absence alarm can be
     * cancelled with the same intent.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;
    private TextProgressBar progressQueue;
    private Button btnGetReady;
    private Button btnMin1;
    private Button btnMin2;
    private Button btnMin3;
    private Button btnMin4;
    private ConstraintLayout layoutReady;
    private ConstraintLayout layoutNotReady;

    private LinearLayout layoutCallback;
    private LinearLayout layoutArrivalTime;
    private LinearLayout layoutWaitClient;
    private LinearLayout layoutWithClient;
    private LinearLayout layoutClientDelivered;
    private LinearLayout layoutAcceptedOrder;
    private TextView txtAvlIndicator;
    private TextView txtGpsIndicator;
    private TextView txtBtIndicator;
    private TextView txtXtaximeterIndicator;
    private Button btnStaxStartTrip1;
    private Button btnStaxStartTrip2;
    private Button btnStaxStartTrip3;
    private Button btnStaxCheckout;
    private Button btnStaxEndTrip;
    private TextView txtOrderTime;
    private TextView txtChosenTime;
    private TextView txtDecision;
    private ChatSynchronizator chat;

    private XMap xmapView;
    private ShiftDetailsTabLayout tabShift;
    private HorizontalScrollView scrollTabs;
    private LinearLayout tabStatus;
    private ChatLayout tabChat;
    private RideSharingOrderLayout tabRso;
    private MegaChatLayout tabMegaChat;
    SoftTaximeterLayout layoutSoftTax;
    private SoftTaximeterLayout tabSoftTax;

    private OrderDetailsLayout orderDetails;//layout to display order details over the top of the screen

    private int mCurrentScreenOrientation;
    private int mCurrentTheme;
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * Final with no initializer, so every constructor must assign it before returning.
     */
    private final String TAG;
    private final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION;

    private boolean wasCleanExit;
    private boolean isOnShift;



    private TextView tabCurrentSelected;
    private TextView tabSelectorMap;
    private TextView tabSelectorStatus;
    private TextView tabSelectorChat;
    private TextView tabSelectorShift;
    private TextView tabSelectorFpo;
    private TextView tabSelectorSoftTax;
    private TextView tabSelectorRso;

    private View imgStatusIndicator;


    private Dialog dialogXtaximeterDisconnected;
    private Dialog mSuccessDialog;
    /**
     * True until the first status update after launch has been handled.
     */
    private boolean firstStatusSync;//is it a first status update question after program launch

    private OrderDataCheck orderDataCheck;
    /**
     * Guards against starting the GPS-absence notifier twice.
     */
    private boolean gpsNotificatorStarted;

    /**
     * Receivers registered by the activity must be unregistered with these same references.
     */
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver gpsStatusReceiver;
    private BroadcastReceiver drvRegReceiver;
    private CountDownTimer arrivalCountdownTimer;
    private CountDownTimer arrivalSelectionCountdownTimer;

    /**
     * Final with no initializer; assigned once in the constructor.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT;
    private final int MSG_BUTTON_TRIGGER;
    private WazeIntegrator wazeIntegrator;

    private Intent taxiManagerServiceIntent;
    private Intent navigationServiceIntent;
    private Handler navigationHandler;
    private boolean checkForTaxStateToGetReady;
    private Intent btServiceIntent;
    private Handler btServiceHandler;
    private boolean isRequestingBluetooth;
    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver dateTimeChangeReceiver;
    private BroadcastReceiver xtaximeterStateReceiver;
    /**
     * Final, so one handler receives every MESSAGE_* id for the life of the activity.
     */
    private final Handler taxiUI_handler;
    /**
     * Counts failed get-ready attempts for the automatic retry.
     */
    private int mFailedGetReadyCounter;
    private Runnable mAutoGetReadyRunnable;

    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;

}
