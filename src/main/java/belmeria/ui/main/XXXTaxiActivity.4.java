package belmeria.ui.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.softtaximeter.ui.SoftTaximeterLayout;
import lorbetro.integration.XBT_Integration;
import lorbetro.integration.XBT_Interface;
import lorbetro.media.XbtAudioManager;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.xbt.XbtService;
import belmeria.map.XMap;
import belmeria.map.mapsforge.XMapMapsforgeLayout;
import belmeria.map.webmap.WebMapLayout;
import belmeria.megachat.MegaChatLayout;
import belmeria.network.TaxiManagerService;
import belmeria.network.Taxi_UI_UpdateListener;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.ui.ChatLayout;
import belmeria.ui.FreeOrderActivity;
import belmeria.ui.TextProgressBar;
import belmeria.ui.shift.ShiftDetailsTabLayout;
import belmeria.utils.CustomExceptionHandler;
import belmeria.utils.QueuePosition;
import belmeria.utils.XLogger;

/**
 * Main driver screen. It wires the status layouts, tabs, drawer and indicators, and routes
 * TaxiManagerService callbacks and XBT service events onto the UI thread through handlers.
 */
@SuppressWarnings("deprecation")
public class XXXTaxiActivity extends XbtBaseActivity implements View.OnClickListener, XBT_Interface, SoftTaximeterInterface, 
				NavigationView.OnNavigationItemSelectedListener {

	private View imgStatusIndicator;
	private TextView txtAvlIndicator;
	private TextView txtBtIndicator;
	private TextView txtXtaximeterIndicator;
	private TextView txtGpsIndicator;	

	private ChatLayout tabChat;
	private MegaChatLayout tabMegaChat;
	private ShiftDetailsTabLayout tabShift;
	private LinearLayout tabStatus;
	private RideSharingOrderLayout tabRso;
	private SoftTaximeterLayout tabSoftTax;
	
	private TextView tabSelectorStatus;
	private TextView tabSelectorMap;
	private TextView tabSelectorShift;
	private TextView tabSelectorFpo;
	private TextView tabSelectorChat;	
	private TextView tabSelectorRso;	
	private TextView tabSelectorSoftTax;
	
	private HorizontalScrollView scrollTabs;
	private XMap xmapView;

	private int mCurrentScreenOrientation;
	private int mCurrentTheme;

	private AlarmManager alarmManager;
	private PendingIntent alarmPendingIntent;

	private Button btnGetReady;
	private Button btnStaxCheckout;
	private Button btnStaxEndTrip;
	private Button btnStaxStartTrip1;
	private Button btnStaxStartTrip2;
	private Button btnStaxStartTrip3;

	private LinearLayout layoutAcceptedOrder;
	private LinearLayout layoutArrivalTime;
	private LinearLayout layoutCallback;
	private LinearLayout layoutClientDelivered;
	private ConstraintLayout layoutNotReady;
	private ConstraintLayout layoutReady;
	private LinearLayout layoutWaitClient;
	private LinearLayout layoutWithClient;

	private DrawerLayout mDrawer;
	private NavigationView mNavigationView;

	private OrderDetailsLayout orderDetails;
	private TextProgressBar progressQueue;
	private TextView txtChosenTime;
	private TextView txtDecision;
	private TextView txtOrderTime;

	private BroadcastReceiver alarmReceiver;
	private BroadcastReceiver drvRegReceiver;
	private Handler btServiceHandler;
	private BroadcastReceiver bluetoothStateReceiver;
	private BroadcastReceiver dateTimeChangeReceiver;
	private BroadcastReceiver gpsStatusReceiver;
	private final Handler taxiUI_handler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		XLogger.getInstance().i("XTAXI", "---===| LAUNCHING XTAXI - onCreate() |===---",true);
		XLogger.getInstance().i("XTAXI", "TASK ROOT = " + this.isTaskRoot(),true);
		// Installed first so that a crash anywhere later in startup, including layout inflation,
		// goes through CustomExceptionHandler with the app data directory.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(AppPaths.getAppDataDir(), null));
		//Remember screen orientation
		mCurrentScreenOrientation = PrefsActivity.getScreenOrientation(getApplicationContext());
		// The orientation is read from preferences and kept in a field so later code can compare
		// it with the saved setting.
		setRequestedOrientation(mCurrentScreenOrientation);
		//Remember theme
		mCurrentTheme = PrefsActivity.getThemeNoActionBar(getApplicationContext());
		// setTheme must run before super.onCreate and setContentView, or the stored theme would
		// not apply to the inflated views.
		setTheme(mCurrentTheme);

		super.onCreate(savedInstanceState);

		// Every step below dereferences CompanyInfo.getCompany(), so a null company stops the
		// screen before any view or receiver is set up.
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
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action. The action
		// string must stay identical to the receiver filter registered below, or the alarm never
		// reaches alarmReceiver.
		alarmPendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION"), PendingIntent.FLAG_CANCEL_CURRENT);
		//GPS absence detector receiver
		registerReceiver(alarmReceiver, new IntentFilter("dalrotro.xmain.belmeria.GPS_ABSENCE_NOTIFY_ACTION"));
		// Started only after alarmReceiver is registered, so the first absence alarm has a
		// receiver.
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
		
		// Map type 1 selects the Mapsforge layout and 3 selects the web map. Any other value
		// leaves xmapView null, so code that uses it must allow for that.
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

		// Only the exact value "SOFT" shows the soft taximeter tab. The comparison is case
		// sensitive.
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
		// With this permission the button is hidden and gets no click listener, so the driver
		// cannot leave the ready state from here.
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
				// The callbacks in this listener may run off the UI thread. Each one only posts a
				// message to taxiUI_handler, and the "what" codes (12 queue, 13 balance, 10 state,
				// 5 info, 6 notification, 20 districts, 7 AVL, 30/31 FPO, 41 location, 42 chat, 43
				// cancel, 45 refresh) must stay in step with that handler.
				taxiUI_handler.obtainMessage(12, qpos).sendToTarget();
			}

			@Override
			public void setCarNumber(String carNo) {
				// NOT USED 
			}

			@Override
			public void setBalance(String balance) {
				// Matches the exact text received, spelling included. Any other wording is stored
				// and shown unchanged.
				if (balance.equals("Not Avaliable")) {
					balance = getString(R.string.text_no_balance);  // replace "Not Available" string with correct message
				}
				SharedPreferences sp = getSharedPreferences("XSETTINGS", MODE_PRIVATE);		        	
	        	SharedPreferences.Editor et = sp.edit();
	        	et.putString("XSETTINGS_BALLANCE", balance);	        	
	        	// commit() writes synchronously, so the balance is already persisted when the
	        	// handler shows it.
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
				// arg1 carries the newMessage flag as 1 or 0, and obj carries the text.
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
				// Card check status 1 shows the full card details and 6 shows only the client
				// name. Statuses 3, 2, 0 and 5 show fixed texts, and any other status shows
				// nothing.
				switch (((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardStatus) {
				case 1:
					StringBuffer infoBuffer = new StringBuffer();
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCard).append(" - ").append(getString(R.string.txt_ok)).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardClientName).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardTypeName).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardNotes).append("\n");
					infoBuffer.append(((StateTaxi)XConfiguration.getInstance().getState()).currentCheckCardWorkTime);
					// This obtainMessage overload leaves arg1 at 0, so card info reaches the
					// handler as if newMessage were false.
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
                // Only the sequence is saved here. State and iteration keep their last stored
                // values.
                SharedPreferences sp = getSharedPreferences("XSETTINGS", MODE_PRIVATE);
                SharedPreferences.Editor et = sp.edit();
                et.putInt("XSETTINGS_SEQUENCE", XConfiguration.getInstance().getState().getCurrentSeq());
                et.commit();				
			}

			@Override
			public void showFreeOrder(String fpo_id) {
				Intent intent = new Intent(XXXTaxiActivity.this, FreeOrderActivity.class);
				Bundle bundle = new Bundle();
				// The "$fpo_id" key is the contract with FreeOrderActivity, which reads the order
				// id from the extras under this name.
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
				taxiUI_handler.obtainMessage(31, msgShow).sendToTarget();
			}

			@Override
			public void locationAdjustment(String filename, int type, int limit) {
				// Packs the type into arg1, the limit into arg2 and the file name into obj, so no
				// Bundle is needed.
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

		// -1 marks no tab as active. The first real selection comes later from user or state
		// handling.
		rightPanelSetActive(-1); //Set all tabs inactive
		// Start navigation service
		startNavigationService();
		
		// The run is marked as not cleanly exited from here on. Only an explicit clean exit flips
		// this back, which lets the next launch detect a crash.
		saveCleanExit(false);

		XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE",true);
		// Reset on every launch so a prolonging flag left over from an earlier run does not carry
		// into this shift.
		XBTConfig.isProlongingShift = false;

		// Start XBT service
		if (CompanyInfo.getCompany().hasPermissionBluebox()) {
			// If Bluetooth is not ready, the XBT service, its handler and the Bluetooth state
			// receiver are all skipped.
			if (checkBluetoothState()) {
				XBT_Integration.setInterface(this);
				startXBTService();
				// The handler must be attached before the state message is posted below, or the
				// service could report to no handler.
				XbtService.setHandler(btServiceHandler);
				// Posts the service's current state (arg1, with arg2 unused as -1) so the BT
				// indicator starts correct instead of waiting for the first change.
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
			// This applies even after the branches above, so the app package setting has the final
			// say on this indicator.
			txtXtaximeterIndicator.setVisibility(View.GONE);
			txtXtaximeterIndicator.setEnabled(false);
		}
		//Get driver shift info
		Bundle data = getIntent().getExtras();
		// Shift info is mandatory. Without the "$shiftinfo" extra the screen shuts down with an
		// error instead of running with no driver shift.
		if (data != null && data.containsKey("$shiftinfo")) {
			//Get serialized driver shift info
			processDriverShiftInfo((DriverShiftInfo) data.getSerializable("$shiftinfo"));
			//Register broadcast receiver for action
			registerReceiver(drvRegReceiver, new IntentFilter("ACTION_DRV_REG_EXIT"));
			//Register broadcast receiver for STOP comms
			registerReceiver(drvRegReceiver, new IntentFilter("ACTION_STOP_COMMS"));
			// If have active RS order then restore RSO trip
			if (((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
				// A ride-share order still active in the saved state resumes its trip after a
				// restart.
				RideSharingManager.setActiveTrip(true);
			}
		} else {
			shutDownWithError("No driver shift info");
		}

	}
}
